// Replacement of the SRM app's blacklist-release service: it releases the enterprise blacklist entries whose deadline has passed and keeps each request (journal "requests").
package outside.srm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmReleaseCompanyBlackService {

    /**
     * Enabled srm_blackenterprise entries still in the blacklist whose blacklistdeadline is not after now leave it
     * (isblacklist false); entries without a deadline stay. The request is kept with the ids released.
     */
    public void release() {
        QFilter filter = new QFilter("enable", "=", "1").and("isblacklist", "=", true);
        Date now = TimeServiceHelper.now();
        List<DynamicObject> due = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject entry : BusinessDataServiceHelper.load("srm_blackenterprise", "id,isblacklist,blacklistdeadline",
                new QFilter[] {filter})) {
            Date deadline = entry.getDate("blacklistdeadline");
            if (deadline != null && !deadline.after(now)) {
                entry.set("isblacklist", false);
                due.add(entry);
                ids.add(entry.getPkValue());
            }
        }
        SaveServiceHelper.save(due.toArray(new DynamicObject[0]));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("service", "scm/srm/SrmReleaseCompanyBlackService");
        request.put("method", "release");
        request.put("released", ids);
        Journal.record("requests", request);
    }
}
