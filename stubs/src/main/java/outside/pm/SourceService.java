// Replacement of the purchase app's source-list service: it keeps the source-list entries (pm_sourcelist).
package outside.pm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Conv;
import kd.bos.host.Store;

/**
 * The source-list entries are kept in pm_sourcelist (one per supplier category: supplier, org, material or material
 * group, validity, enabled); it answers in the reply shapes its callers parse.
 */
public class SourceService {

    private static final String ENTRY = "pm_sourcelist";
    private static final String[] FIELDS = {"supplier", "org", "material", "materialsort", "type", "effectdate",
        "expirydate", "modifier", "modifytime"};

    /** Adds an entry per category row; JSON {"success", "data": [{"id", "success", "sourcelistentryid" | "reason"}]}. */
    public String batchAddSourceList(List<Map<String, Object>> rows) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String missing = missing(row);
            data.add(missing != null ? failed(row.get("id"), null, missing)
                    : written(row, new DynamicObject(EntityMetadataCache.getDataEntityType(ENTRY))));
        }
        return reply(data);
    }

    /** Updates the entry of each row (by "sourcelistentryid", else by the category "id"); reply as batchAddSourceList. */
    public String batchUpdateSourceList(List<Map<String, Object>> rows) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject entry = Conv.toLong(row.get("sourcelistentryid")) != null
                    ? Store.load(ENTRY, row.get("sourcelistentryid")) : byCategory(row.get("id"));
            String missing = entry == null ? "货源清单中没有该分类的分录。" : missing(row);
            data.add(missing != null ? failed(row.get("id"), null, missing) : written(row, entry));
        }
        return reply(data);
    }

    /** entry id -> {modifier, modifytime, id, effectdate, expirydate}; a list of {"sourcelistentryid", "id", "success"}. */
    public List<Map<String, Object>> updateSourceListTermOfValidity(Map<Long, Map<String, Object>> entries) {
        return change(entries, false);
    }

    /** entry id -> {modifier, modifytime, id}: the entries are disabled; answers as updateSourceListTermOfValidity. */
    public List<Map<String, Object>> expirationSourceList(Map<Long, Map<String, Object>> entries) {
        return change(entries, true);
    }

    private List<Map<String, Object>> change(Map<Long, Map<String, Object>> entries, boolean expire) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : entries.entrySet()) {
            DynamicObject entry = Store.load(ENTRY, e.getKey());
            Object category = e.getValue().get("id");
            if (entry == null) {
                result.add(failed(category, e.getKey(), "货源清单分录不存在。"));
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>(e.getValue());
            values.remove("id");
            if (expire) {
                values.put("enable", false);
            }
            result.add(written(values, entry));
            result.get(result.size() - 1).put("id", category);
        }
        return result;
    }

    /** What a new or changed entry lacks, or null. */
    private static String missing(Map<String, Object> row) {
        if (Conv.toLong(row.get("supplier")) == null || Conv.toLong(row.get("supplier")) == 0) {
            return "供应商为空。";
        }
        if (isEmpty(row.get("material")) && isEmpty(row.get("materialsort"))) {
            return "物料和物料分类均为空。";
        }
        return null;
    }

    private static boolean isEmpty(Object v) {
        Long id = v instanceof String && ((String) v).trim().isEmpty() ? null : Conv.toLong(v);
        return id == null || id == 0;
    }

    private static DynamicObject byCategory(Object categoryId) {
        for (DynamicObject entry : Store.rows(ENTRY)) {
            if (Conv.same(entry.getLong("category"), categoryId) && entry.getBoolean("enable")) {
                return Store.load(ENTRY, entry.getPkValue());
            }
        }
        return null;
    }

    /** Writes the row's values into the entry (dates of a new entry may come from its first "entryentity" row). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> written(Map<String, Object> row, DynamicObject entry) {
        boolean created = entry.getLong("id") == 0;
        Map<String, Object> values = new LinkedHashMap<>(row);
        Object rows = row.get("entryentity");
        if (rows instanceof List && !((List<?>) rows).isEmpty() && ((List<?>) rows).get(0) instanceof Map) {
            ((Map<String, Object>) ((List<?>) rows).get(0)).forEach(values::putIfAbsent);
        }
        for (String field : FIELDS) {
            if (values.get(field) != null) {
                entry.set(field, values.get(field));
            }
        }
        if (created) {
            entry.set("category", row.get("id"));
            entry.set("enable", true);
        }
        if (values.containsKey("enable")) {
            entry.set("enable", values.get("enable"));
        }
        Object entryId = Store.save(entry);
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("id", row.get("id"));
        done.put("success", true);
        done.put("sourcelistentryid", String.valueOf(entryId));
        return done;
    }

    private static Map<String, Object> failed(Object categoryId, Long entryId, String reason) {
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("id", categoryId);
        done.put("success", false);
        if (entryId != null) {
            done.put("sourcelistentryid", String.valueOf(entryId));
        }
        done.put("reason", reason);
        return done;
    }

    private static String reply(List<Map<String, Object>> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("data", data);
        return JSON.toJSONString(reply);
    }
}
