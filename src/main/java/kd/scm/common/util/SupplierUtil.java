/*
 * Creates suppliers in an external ERP one at a time from registration data. Each request sends
 * the name, credit code and organization number as JSON and reads back succed, message and number.
 * The loop stops at the first failure. The returned map holds the last reply's status and message,
 * plus the number from the first successful reply.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import outside.erp.ExternalErp;

/**
 * 外部ERP供应商工具
 */
public class SupplierUtil {

    private SupplierUtil() {
    }

    /**
     * 按供应商注册资料（srm_supplier）在外部ERP新增供应商，编码由外部ERP按其编码规则生成。
     *
     * @param regSuppliers 供应商注册资料
     * @return succed (Boolean，不为空)，number (外部ERP的供应商编码)，message (失败原因)
     */
    public static Map<String, Object> synCreateEasSupplier(List<DynamicObject> regSuppliers) {
        Map<String, Object> resultMap = new HashMap<>(4);
        // These defaults describe an empty input list, which returns failure with the no-supplier
        // message.
        resultMap.put("succed", Boolean.FALSE);
        resultMap.put("message", ResManager.loadKDString("没有需要同步的供应商。", "SupplierUtil_0", "scm-common"));
        for (DynamicObject regSupplier : regSuppliers) {
            // The true argument keeps the request's fields in insertion order.
            JSONObject request = new JSONObject(true);
            request.put("name", regSupplier.getString("name"));
            request.put("societycreditcode", regSupplier.getString("societycreditcode"));
            DynamicObject org = regSupplier.getDynamicObject("org");
            request.put("org", org == null ? null : org.getString("number"));
            JSONObject reply = JSON.parseObject(ExternalErp.createSupplier(request.toJSONString()));
            boolean succed = reply.getBooleanValue("succed");
            resultMap.put("succed", succed);
            resultMap.put("message", reply.getString("message"));
            if (!succed) {
                // A failed reply drops any number from earlier successes, so callers see no number
                // on failure.
                resultMap.remove("number");
                return resultMap;
            }
            // Only the first supplier's code is kept; later successes overwrite only succed and
            // message.
            if (!resultMap.containsKey("number")) {
                resultMap.put("number", reply.getString("number"));
            }
        }
        return resultMap;
    }
}
