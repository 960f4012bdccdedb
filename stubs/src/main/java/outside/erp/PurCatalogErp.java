// Replacement of the purchase-catalogue ERP (its catalogue API behind the integration service): keeps the catalogue entries put into effect and their status.
package outside.erp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

/**
 * Requests are {"data":{rowId:{"entry":{entryId:{material, supplier, datefrom, dateto}}, "purorg"}}}; the reply is
 * keyed by rowId: {"status_Catalog":"200"} or {"status_Catalog":"400"|"404", "error_Catalog": reason}. Entries are kept
 * by entryId. Every request is recorded in the journal channel "requests".
 */
public final class PurCatalogErp {

    private static final Map<String, JSONObject> ENTRIES = new LinkedHashMap<>();

    private PurCatalogErp() {
    }

    public static synchronized void reset() {
        ENTRIES.clear();
    }

    /** Answers the API doEffectPurCatalog or doDisEffectPurCatalog; another API name is refused. */
    public static synchronized String invoke(String apiName, String request) {
        JSONObject req = JSON.parseObject(request);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("server", "purchase-catalogue ERP");
        entry.put("api", apiName);
        entry.put("request", req);
        Journal.record("requests", entry);
        boolean effect = "doEffectPurCatalog".equals(apiName);
        if (!effect && !"doDisEffectPurCatalog".equals(apiName)) {
            throw new IllegalArgumentException("the purchase-catalogue ERP has no API " + apiName);
        }
        JSONObject data = req == null ? null : req.getJSONObject("data");
        JSONObject reply = new JSONObject(true);
        for (String rowId : data == null ? new JSONObject().keySet() : data.keySet()) {
            JSONObject row = data.getJSONObject(rowId);
            JSONObject rows = row == null ? null : row.getJSONObject("entry");
            JSONObject failure = rows == null || rows.isEmpty() ? status("400", "没有目录行。") : null;
            for (String entryId : rows == null ? new JSONObject().keySet() : rows.keySet()) {
                JSONObject item = rows.getJSONObject(entryId);
                JSONObject result = effect ? effect(entryId, item, row.getString("purorg")) : disEffect(entryId);
                failure = failure == null ? result : failure;
            }
            reply.put(rowId, failure == null ? status("200", null) : failure);
        }
        return reply.toJSONString();
    }

    private static JSONObject status(String code, String error) {
        JSONObject result = new JSONObject(true);
        result.put("status_Catalog", code);
        if (error != null) {
            result.put("error_Catalog", error);
        }
        return result;
    }

    /** Keeps the entry in effect; a failure status, or null. */
    private static JSONObject effect(String entryId, JSONObject item, String purorg) {
        String material = item == null ? null : item.getString("material");
        String supplier = item == null ? null : item.getString("supplier");
        String from = item == null ? null : item.getString("datefrom");
        String to = item == null ? null : item.getString("dateto");
        if (blank(material)) {
            return status("400", "物料编码不能为空。");
        }
        if (blank(supplier)) {
            return status("400", "供应商编码不能为空。");
        }
        if (blank(purorg)) {
            return status("400", "采购组织不能为空。");
        }
        if (!blank(from) && !blank(to) && to.compareTo(from) < 0) {
            return status("400", "失效日期早于生效日期。");
        }
        JSONObject kept = new JSONObject(true);
        kept.put("purorg", purorg);
        kept.put("material", material);
        kept.put("supplier", supplier);
        kept.put("datefrom", from);
        kept.put("dateto", to);
        kept.put("status", "effective");
        ENTRIES.put(entryId, kept);
        return null;
    }

    /** Takes the entry out of effect; a failure status, or null. */
    private static JSONObject disEffect(String entryId) {
        JSONObject kept = ENTRIES.get(entryId);
        if (kept == null) {
            return status("404", "采购目录中没有该行：" + entryId);
        }
        kept.put("status", "invalid");
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
