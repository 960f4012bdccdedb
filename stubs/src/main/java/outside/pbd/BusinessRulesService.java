// Replacement of the purchase base-data app's business-rules service: it answers from the host's company register.
package outside.pbd;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Conv;
import kd.bos.host.Records;
import kd.bos.host.Settings;

/**
 * The company register that the host fills: the settings "pbd.company.<company name>" -> {field:
 * value, entry: [rows]} (the company's business information as fields of the registration form).
 */
public class BusinessRulesService {

    /** The display rules of the form: the company's registered information, {"success", "data": {field: value}}. */
    public Map<String, Object> load(Long orgId, String entity, String operateKey, DynamicObject dataEntity) {
        return loadBusinessInfos(orgId, null, operateKey, dataEntity);
    }

    /** The form completed from the register: {"success": true, "data": a record of the form's entity}. */
    public Map<String, Object> input(Long orgId, String entity, String operateKey, DynamicObject dataEntity) {
        JSONObject company = company(dataEntity);
        if (company == null) {
            return notFound(dataEntity);
        }
        DynamicObject data = registered(dataEntity, company);
        for (IDataEntityProperty ip : dataEntity.getDataEntityType().getProperties()) {
            Kind kind = ((DynamicProperty) ip).getKind();
            String name = ip.getName();
            if (!company.containsKey(name) && kind != Kind.ENTRY && kind != Kind.MULREF) {
                data.set(name, dataEntity.get(name));
            }
        }
        return answer(data);
    }

    /**
     * The company's registered information, {"success", "data": {field: value}}: values typed as the form's fields,
     * a field the form lacks as given (one whose name ends in "date" as a date).
     */
    public Map<String, Object> loadBusinessInfos(Long orgId, List<String> entities, String operateKey,
            DynamicObject dataEntity) {
        JSONObject company = company(dataEntity);
        if (company == null) {
            return notFound(dataEntity);
        }
        DynamicObject typed = registered(dataEntity, company);
        Map<String, Object> data = new LinkedHashMap<>();
        company.forEach((key, value) -> data.put(key, typed.containsProperty(key) ? typed.get(key)
                : key.endsWith("date") ? Conv.toDate(value) : value));
        return answer(data);
    }

    private static String name(DynamicObject dataEntity) {
        return dataEntity.containsProperty("name") ? Conv.toText(dataEntity.get("name")) : null;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject company(DynamicObject dataEntity) {
        String name = name(dataEntity);
        Object company = name == null ? null : Settings.get("pbd.company." + name);
        return company instanceof Map ? new JSONObject((Map<String, Object>) company) : null;
    }

    /** A new record of the form's entity with the register's values of the fields the form has. */
    private static DynamicObject registered(DynamicObject dataEntity, JSONObject company) {
        JSONObject known = new JSONObject(true);
        company.forEach((key, value) -> {
            if (dataEntity.containsProperty(key)) {
                known.put(key, value);
            }
        });
        return Records.build(dataEntity.getDataEntityType().getName(), known);
    }

    private static Map<String, Object> answer(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> notFound(DynamicObject dataEntity) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("message", "企业工商信息中没有“" + name(dataEntity) + "”。");
        return reply;
    }
}
