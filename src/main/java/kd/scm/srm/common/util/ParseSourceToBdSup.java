/*
 * Resolves message recipients for supplier-related bill events against the bd_supplier master data
 * and bos_org organizations. Single-bill parsing passes both objects' field names to
 * getResultByMap. Batch parsing collects business partners per business key, then narrows their
 * enabled admin users by bill permission using the bill-to-form map.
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

public class ParseSourceToBdSup implements IParseEvtSource {

    private static final Log log = LogFactory.getLog(ParseSourceToBdSup.class);

    /**
     * 以单据标识为key，formId为value
     */
    private static final Map<String, String> BILL_FORM_ID = new HashMap<String, String>(32);

    /**
     * The map is static but filled here, so every construction puts the same five pairs into the
     * shared map again.
     */
    public ParseSourceToBdSup() {
        BILL_FORM_ID.put("srm_scorerpt", "adm_score");
        BILL_FORM_ID.put("srm_improve", "adm_improve");
        BILL_FORM_ID.put("srm_examine", "adm_examine");
        BILL_FORM_ID.put("srm_samplenotify", "adm_samplenotify");  //送样通知
        BILL_FORM_ID.put("srm_supapprove", "adm_approve");
    }

    /**
     * 设置主数据对象编码
     */
    @Override
    public String setBasedataName() {
        return "bd_supplier";
    }

    /**
     * 设置主数据内对象编码
     */
    @Override
    public String setOrgDataName() {
        return "bos_org";
    }

    @Override
    public Set<Long> parseSourceToOthers(String billKey, String source) {
        log.info("billKey={},source={}", billKey, source);
        String bdSupplier = parseFieldNameByBillKey(source, billKey, setBasedataName());
        String bosOrg = parseFieldNameByBillKey(source, billKey, setOrgDataName());
        log.info("bdSupplier={}", bdSupplier);
        return getResultByMap(billKey, source, bdSupplier, bosOrg);
    }

    /**
     * 此方法针对子工作流中的多人执行
     */
    @Override
    public Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField) {
        // Appending .bizpartner and splitting on dots turns a field such as supplier into
        // [supplier, bizpartner], the path handed to parseUserIds.
        String bdSupplier = field + ".bizpartner";
        String[] supplierKeys = bdSupplier.split("\\.");
        Map<String, Set<Long>> ids = parseUserIds(source, supplierKeys);
        Set<Long> userIds;
        // Each business key's partner ids are replaced in place by the permitted user ids for that
        // key's organization.
        for (Map.Entry<String, Set<Long>> entry : ids.entrySet()) {
            Long orgId = getOrgId(source, orgField, entry.getKey());
            List<Long> adminSupUserIdsByBizPartner = BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(entry.getValue());
            userIds = UserPermissionByBillKey.parseSourceToUserIds(billKey, orgId, adminSupUserIdsByBizPartner, BILL_FORM_ID);
            ids.put(entry.getKey(), userIds);
        }
        return ids;
    }
}
