/*
 * Returns the ids of purchasing organizations on which the current user holds the given permission
 * item for an entity, ordered by organization number.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description：组织工具类
 */
public class SrmOrgUtil {

    public static List<Long> getAllPurPermissionOrgs(String entityKey, String premItemId) {
        QFilter qFilter = new QFilter("fispurchase", "=", "1");
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), null, entityKey, premItemId);
        // With all-organization permission no id filter is added, so every organization with
        // fispurchase 1 is returned.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and("id", "in", hasPermOrgResult.getHasPermOrgs());
        }
        List<Long> purOrgs = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("orgUtil", "bos_org", "id", new QFilter[]{qFilter}, "number");) {
            dataSet.forEach(row -> {
                // Column 0 is id, the only selected field; the try block closes the DataSet.
                purOrgs.add(row.getLong(0));
            });
        }
        return purOrgs;
    }

}
