// Stand-in for the host platform: the operation pipeline (validation, plug-in hooks, the standard operations' effect
// on the status fields, the save) and the runner's "operation" step.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * The standard operations change the status field (billstatus, else status): save gives a new record "A" (a stored one
 * keeps its status), submit A->B, unsubmit B->A, audit B->C, unaudit C->A, delete only from A (then removes);
 * enable/disable set enable "1"/"0". Option ignoreValidation=true skips the status checks. Any other operation key
 * changes nothing by itself and is kept in the journal's "operations" channel. Hook order: onPreparePropertys,
 * validation, beforeExecuteOperationTransaction (may cancel: nothing changes), beginOperationTransaction, the effect
 * and the save of the records, endOperationTransaction.
 */
public final class Operations {

    private static final List<String> STANDARD = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "enable", "disable", "delete");

    private Operations() {
    }

    /** Runs the operation on stored records; an id with no record is an error. */
    public static OperationResult executeByIds(String opKey, String entity, Object[] ids, OperateOption option,
            IOperationServicePlugIn plugin) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject obj = Store.load(entity, id);
            if (obj == null) {
                missing.add(entity + " " + id + ": no such record");
            } else {
                objs.add(obj);
            }
        }
        OperationResult result = execute(opKey, entity, objs.toArray(new DynamicObject[0]), option, plugin);
        for (String m : missing) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(m));
        }
        return result;
    }

    /** Runs the operation on the given records (they are changed in place and saved). */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option,
            IOperationServicePlugIn plugin) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        if (plugin instanceof AbstractOperationServicePlugIn) {
            ((AbstractOperationServicePlugIn) plugin).setBillEntityType(type);
        }
        if (plugin != null) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
        }
        boolean check = option == null || !"true".equalsIgnoreCase(option.getVariableValue("ignoreValidation"));
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String error = check ? validate(opKey, obj) : null;
            if (error == null) {
                valid.add(obj);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entity + " " + obj.getPkValue() + ": " + error));
            }
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        if (plugin != null) {
            List<ExtendedDataEntity> ext = new ArrayList<>();
            for (DynamicObject obj : data) {
                ext.add(new ExtendedDataEntity(obj));
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, ext);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String message = before.getCancelMessage();
                result.setCancelMessage(message == null || message.isEmpty() ? opKey + " cancelled" : message);
                return result;
            }
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
        }
        for (DynamicObject obj : data) {
            apply(opKey, obj);
            if ("delete".equals(opKey)) {
                Store.delete(entity, obj.getPkValue());
            } else if (plugin != null || STANDARD.contains(opKey)) {
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!STANDARD.contains(opKey)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("operation", opKey);
            entry.put("entity", entity);
            entry.put("ids", new ArrayList<>(result.getSuccessPkIds()));
            if (option != null && !option.getVariables().isEmpty()) {
                entry.put("option", option.getVariables());
            }
            Journal.record("operations", entry);
        }
        if (plugin != null) {
            plugin.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
        }
        return result;
    }

    private static String statusField(DynamicObjectType type) {
        return type.getProperties().containsKey("billstatus") ? "billstatus"
                : type.getProperties().containsKey("status") ? "status" : null;
    }

    /** Why the record's status does not allow the operation, or null. */
    private static String validate(String opKey, DynamicObject obj) {
        String field = statusField(obj.getDataEntityType());
        if (field == null) {
            return null;
        }
        String status = obj.getString(field);
        String from;
        switch (opKey) {
            case "submit":
            case "delete":
                from = "A";
                break;
            case "unsubmit":
            case "audit":
                from = "B";
                break;
            case "unaudit":
                from = "C";
                break;
            default:
                return null;
        }
        boolean ok = from.equals(status) || "A".equals(from) && (status == null || status.isEmpty());
        return ok ? null : field + " is " + status + ", " + opKey + " needs " + from;
    }

    private static void apply(String opKey, DynamicObject obj) {
        String field = statusField(obj.getDataEntityType());
        if (("enable".equals(opKey) || "disable".equals(opKey)) && obj.containsProperty("enable")) {
            obj.set("enable", "enable".equals(opKey) ? "1" : "0");
        }
        if (field == null) {
            return;
        }
        switch (opKey) {
            case "save":
                DynamicObject stored = Store.load(obj.getDataEntityType().getName(), obj.getPkValue());
                String status = stored != null ? stored.getString(field) : obj.getString(field);
                obj.set(field, status == null || status.isEmpty() ? "A" : status);
                linkOwnRecord(obj);
                break;
            case "submit":
                obj.set(field, "B");
                break;
            case "audit":
                obj.set(field, "C");
                break;
            case "unsubmit":
            case "unaudit":
                obj.set(field, "A");
                break;
            default:
        }
    }

    /**
     * The platform's own save of a supplier gives it a business partner (bd_bizpartner, its number and name), and the
     * save of a supplier user gives it a system user (bos_user, its name, login name, phone and email), when it has none.
     */
    private static void linkOwnRecord(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        boolean supplier = "bd_supplier".equals(entity) && obj.getLong("bizpartner") == 0;
        if (!supplier && !("pur_supuser".equals(entity) && obj.getLong("user") == 0)) {
            return;
        }
        DynamicObject own = new DynamicObject(EntityMetadataCache.getDataEntityType(supplier ? "bd_bizpartner" : "bos_user"));
        own.set("name", obj.getString("name"));
        own.set("enable", "1");
        if (supplier) {
            own.set("number", obj.getString("number"));
            own.set("status", "C");
        } else {
            String login = obj.getString("userfullname");
            own.set("username", login == null || login.isEmpty() ? obj.getString("username") : login);
            own.set("phone", obj.getString("phone"));
            own.set("email", obj.getString("email"));
        }
        obj.set(supplier ? "bizpartner" : "user", Store.save(own));
    }

    /**
     * The runner's step {"type": "operation", "class": plug-in, "entity", "operation", "ids": [...], "option": {...}}:
     * returns {"success", "ids"} or {"success": false, "message"}.
     */
    static Object step(Class<?> cls, JSONObject step) throws Exception {
        IOperationServicePlugIn plugin = (IOperationServicePlugIn) cls.getDeclaredConstructor().newInstance();
        OperateOption option = OperateOption.create();
        JSONObject vars = step.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONArray ids = step.getJSONArray("ids");
        OperationResult result;
        try {
            result = executeByIds(step.getString("operation"), step.getString("entity"),
                    ids == null ? new Object[0] : ids.toArray(), option, plugin);
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e);
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("success", result.isSuccess());
        if (result.isSuccess()) {
            shown.put("ids", result.getSuccessPkIds());
        } else {
            shown.put("message", result.getMessage());
        }
        return shown;
    }
}
