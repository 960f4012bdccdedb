// Replacement of the external ERP (its supplier master and its SCM supplier facade): keeps its suppliers with its own numbering, their status and the units they are assigned to.
package outside.erp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

/**
 * Requests and replies are JSON texts, as on the wire. Suppliers are kept by the ERP's own number; a new one gets the
 * next free number "S" + 6 digits. Every request is recorded in the journal channel "requests".
 */
public final class ExternalErp {

    private static final Map<String, JSONObject> SUPPLIERS = new LinkedHashMap<>();
    private static int lastNumber;

    private ExternalErp() {
    }

    public static synchronized void reset() {
        SUPPLIERS.clear();
        lastNumber = 0;
    }

    /** Creates a supplier {name, societycreditcode, org}; one with the same credit code is answered with its number. */
    public static synchronized String createSupplier(String request) {
        JSONObject req = receive("createSupplier", request);
        JSONObject reply = new JSONObject(true);
        String name = req.getString("name");
        if (blank(name)) {
            reply.put("succed", false);
            reply.put("message", "供应商名称不能为空。");
            return reply.toJSONString();
        }
        String creditCode = req.getString("societycreditcode");
        JSONObject supplier = null;
        for (JSONObject s : SUPPLIERS.values()) {
            if (!blank(creditCode) && creditCode.equals(s.getString("creditcode"))) {
                supplier = s;
            }
        }
        if (supplier == null) {
            String number;
            do {
                number = String.format("S%06d", ++lastNumber);
            } while (SUPPLIERS.containsKey(number));
            supplier = newSupplier(number);
            supplier.put("name", name);
            supplier.put("creditcode", creditCode);
            if (!blank(req.getString("org"))) {
                supplier.getJSONArray("units").add(req.getString("org"));
            }
        }
        reply.put("succed", true);
        reply.put("number", supplier.getString("number"));
        reply.put("message", "");
        return reply.toJSONString();
    }

    /**
     * Changes supplier status: {"code":"200","data":{numbers, quit, org, operate:"enable"}} enables the suppliers (quit
     * "1" marks them quit) in the given units; {"code":"200","data":{cardnumber, operate:"blacklist"}} blacklists the
     * suppliers with those credit codes. Replies {code, message, data:{changed, notfound}}.
     */
    public static synchronized String operateSupplier(String request) {
        JSONObject req = receive("operateSupplier", request);
        JSONObject reply = new JSONObject(true);
        JSONObject data = req.getJSONObject("data");
        String operate = data == null ? null : data.getString("operate");
        if (!"200".equals(req.getString("code")) || !("enable".equals(operate) || "blacklist".equals(operate))) {
            reply.put("code", "400");
            reply.put("message", "不支持的请求：" + operate);
            return reply.toJSONString();
        }
        JSONArray changed = new JSONArray();
        JSONArray notFound = new JSONArray();
        if ("enable".equals(operate)) {
            String status = "1".equals(data.getString("quit")) ? "quit" : "enable";
            for (Object number : list(data, "numbers")) {
                JSONObject supplier = SUPPLIERS.get(String.valueOf(number));
                if (supplier == null) {
                    notFound.add(number);
                    continue;
                }
                supplier.put("status", status);
                for (Object unit : list(data, "org")) {
                    if (!supplier.getJSONArray("units").contains(unit)) {
                        supplier.getJSONArray("units").add(unit);
                    }
                }
                changed.add(number);
            }
        } else {
            for (Object code : list(data, "cardnumber")) {
                boolean found = false;
                for (JSONObject supplier : SUPPLIERS.values()) {
                    if (String.valueOf(code).equals(supplier.getString("creditcode"))) {
                        supplier.put("status", "blacklist");
                        changed.add(supplier.getString("number"));
                        found = true;
                    }
                }
                if (!found) {
                    notFound.add(code);
                }
            }
        }
        reply.put("code", "200");
        reply.put("message", notFound.isEmpty() ? "" : "未找到供应商：" + notFound);
        JSONObject result = new JSONObject(true);
        result.put("changed", changed);
        result.put("notfound", notFound);
        reply.put("data", result);
        return reply.toJSONString();
    }

    /**
     * A facade method. SrmSupplierFacade.assign with {supplierCode, currentUnitCode} keeps an unknown supplier under
     * that code and assigns it to the unit: code "000" assigned, "001" already assigned, "002" the supplier is
     * blacklisted or quit, "003" a parameter is missing. Any other facade method answers code "404".
     */
    public static synchronized String invokeFacade(String facadeUrl, String method, String paramName, String request) {
        JSONObject req = receive(facadeUrl + "#" + method, request);
        JSONObject reply = new JSONObject(true);
        if (facadeUrl == null || !facadeUrl.endsWith(".SrmSupplierFacade") || !"assign".equals(method)) {
            reply.put("code", "404");
            reply.put("msg", "没有该接口：" + facadeUrl + "#" + method);
            return reply.toJSONString();
        }
        String code = req.getString("supplierCode");
        String unit = req.getString("currentUnitCode");
        if (blank(code) || blank(unit)) {
            reply.put("code", "003");
            reply.put("msg", "参数" + paramName + "缺少供应商编码或组织编码。");
            return reply.toJSONString();
        }
        JSONObject supplier = SUPPLIERS.get(code);
        if (supplier == null) {
            supplier = newSupplier(code);
        }
        JSONArray units = supplier.getJSONArray("units");
        if (!"enable".equals(supplier.getString("status"))) {
            reply.put("code", "002");
            reply.put("msg", "供应商" + code + "状态为" + supplier.getString("status") + "，不能分配。");
        } else if (units.contains(unit)) {
            reply.put("code", "001");
            reply.put("msg", "供应商" + code + "已分配到" + unit + "。");
        } else {
            units.add(unit);
            reply.put("code", "000");
            reply.put("msg", "供应商" + code + "已分配到" + unit + "。");
        }
        return reply.toJSONString();
    }

    private static JSONObject newSupplier(String number) {
        JSONObject supplier = new JSONObject(true);
        supplier.put("number", number);
        supplier.put("status", "enable");
        supplier.put("units", new JSONArray());
        SUPPLIERS.put(number, supplier);
        return supplier;
    }

    private static JSONObject receive(String api, String request) {
        JSONObject req = JSON.parseObject(request);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("server", "external ERP");
        entry.put("api", api);
        entry.put("request", req);
        Journal.record("requests", entry);
        return req == null ? new JSONObject() : req;
    }

    private static JSONArray list(JSONObject data, String key) {
        JSONArray items = data.getJSONArray(key);
        return items == null ? new JSONArray() : items;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
