/*
 * Checks whether a registration email may be sent again and returns the result as a map with the
 * keys succed and message.
 */
package kd.scm.srm.common;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class SrmIssueRfiUtil {
    private static Log log = LogFactory.getLog("SrmIssueRfiUtil");

    /**
     * @description: 校验重发邮件状态
     * @param issuerfiBill
     * @return: java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> verifyResendEmail(DynamicObject issuerfiBill) {
        // The checks run in order and each is guarded by canResend, so message holds the reason
        // from the first failure only; succed holds the String "true" or "false", not a Boolean.
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("succed", "true");
        boolean canResend = true;
        String errorInfo = null;
        Date mailvalidity = issuerfiBill.getDate("mailvalidity");
        String haveconfirm = issuerfiBill.getString("haveconfirm");
        String billstatus = issuerfiBill.getString("billstatus");
        if (canResend && !billstatus.equals("C")){
            canResend= false;
            errorInfo = ResManager.loadKDString("单据状态不符合，无法重发邮件。", "SrmIssueRfiUtil_0", "scm-srm-common", new Object[0]);
        }
        if (canResend && haveconfirm.equals("Y")){
            canResend= false;
            errorInfo = ResManager.loadKDString("供应商已提交注册资料，无需重发邮件。", "SrmIssueRfiUtil_1", "scm-srm-common", new Object[0]);
        }
        // A null validity counts as expired. For example, billstatus C, haveconfirm N and a
        // validity later than now give succed false with the still-valid message.
        if (canResend && Objects.nonNull(mailvalidity) && TimeServiceHelper.now().before(mailvalidity)) {
            canResend= false;
            errorInfo = ResManager.loadKDString("邮件仍在有效期内，请联系供应商进行注册。", "SrmIssueRfiUtil_2", "scm-srm-common", new Object[0]);
        }
        returnMap.put("succed", String.valueOf(canResend));
        returnMap.put("message", errorInfo);
        return returnMap;
    }

}
