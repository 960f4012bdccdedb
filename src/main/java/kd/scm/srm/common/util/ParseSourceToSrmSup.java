/*
 * Resolves message recipients for bill events against the srm_supplier data and bos_org
 * organizations. Single-bill parsing passes both field names to getResultByMap. Batch parsing
 * turns each business key's business partners into their enabled admin users and filters those by
 * bill permission using the bill-to-form map.
 */
package kd.scm.srm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.IParseEvtSource;
import kd.scm.common.util.UserPermissionByBillKey;

public class ParseSourceToSrmSup implements IParseEvtSource {

    private static final Log log = LogFactory.getLog(ParseSourceToSrmSup.class);

    /**
     * 以单据标识为key，formId为value
     */
    private static final Map<String, String> BILL_FORM_ID = new HashMap<String, String>(32);

    /**
     * Every construction fills the static map with the same two pairs, which map srm_samplenotify
     * and srm_supapprove to their _in forms.
     */
    public ParseSourceToSrmSup() {
        BILL_FORM_ID.put("srm_samplenotify", "adm_samplenotify_in");
        BILL_FORM_ID.put("srm_supapprove", "adm_approve_in");
    }

    /**
     * 设置主数据对象编码
     */
    @Override
    public String setBasedataName() {
        return "srm_supplier";
    }

    @Override
    public String setOrgDataName() {
        return "bos_org";
    }

    @Override
    public Set<Long> parseSourceToOthers(String billKey, String source) {
        log.info("billKey={},source={}", billKey, source);
        String srmSupplier = parseFieldNameByBillKey(source, billKey, setBasedataName());
        String bosOrg = parseFieldNameByBillKey(source, billKey, setOrgDataName());
        return getResultByMap(billKey, source, srmSupplier, bosOrg);
    }

    /**
     * 此方法针对子工作流中的多人执行
     */
    @Override
    public Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField) {
        // A field such as supplier becomes the path [supplier, bizpartner].
        String bdSupplier = field + ".bizpartner";
        String[] supplierKeys = bdSupplier.split("\\.");
        Map<String, Set<Long>> ids = parseUserIds(source, supplierKeys);
        Set<Long> userIds;
        // Each key's partner ids are overwritten with the user ids permitted for that key's
        // organization.
        for (Map.Entry<String, Set<Long>> entry : ids.entrySet()) {
            Long orgId = getOrgId(source, orgField, entry.getKey());
            List<Long> adminSupUserIdsByBizPartner = BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(entry.getValue());
            userIds = UserPermissionByBillKey.parseSourceToUserIds(billKey, orgId, adminSupUserIdsByBizPartner, BILL_FORM_ID);
            ids.put(entry.getKey(), userIds);
        }
        return ids;
    }
}
