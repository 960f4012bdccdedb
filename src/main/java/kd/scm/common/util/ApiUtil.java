/*
 * Sends supplier status changes to the external ERP as JSON and logs whether the reply reports
 * full success. A failed reply is never turned into an exception.
 */
package kd.scm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import outside.erp.ExternalErp;

/**
 * 外部ERP供应商接口
 */
public class ApiUtil {

    private static final Log log = LogFactory.getLog(ApiUtil.class);

    private ApiUtil() {
    }

    /**
     * 同步供应商状态到外部ERP。
     * 参数为 {"code":"200","data":{numbers, quit, org, operate:"enable"}} 或 {"code":"200","data":{cardnumber, operate:"blacklist"}}。
     * 外部ERP未处理成功时只记录日志，不抛出异常。
     *
     * @param param 请求参数
     */
    public static void srmSupplierOperateEasSupplier(Map<String, Object> param) {
        String reply = ExternalErp.operateSupplier(JSON.toJSONString(param));
        // This method catches nothing: a parse exception, or a null result hitting the lookup
        // below, reaches the caller.
        JSONObject result = JSON.parseObject(reply);
        // Success needs code "200" and a message equal to the empty text. A missing message reads
        // as null and counts as a failure.
        if (!"200".equals(result.getString("code")) || !"".equals(result.getString("message"))) {
            log.error("外部ERP供应商状态同步未全部成功：" + reply);
        } else {
            log.info("外部ERP供应商状态同步成功：" + reply);
        }
    }
}
