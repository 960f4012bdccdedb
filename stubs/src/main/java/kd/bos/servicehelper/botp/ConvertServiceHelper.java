// Stand-in for the host platform: converts source records to new target records by copying same-named fields.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/**
 * A field is copied when the target has a field of the same name and kind (a reference: of the same entity); entries
 * of the same name are copied row by row the same way. The ids and the status fields are not copied: a target is a
 * new record with its own id, given at once. A conversion rule (resources botp/<source>.<target>.json, target field ->
 * source field) then maps fields whose names differ.
 */
public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "pkid", "billstatus", "status");

    /** Builds the targets without saving them (ConvertOperationResult.loadTargetDataObjects gives them). */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(args.getSourceEntityNumber() + " "
                        + row.getPrimaryKeyValue() + ": no such record"));
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            copy(source, target);
            mapFields(args, source, target);
            target.set("id", Store.nextId());
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(null));
        }
        return result;
    }

    /** Builds the targets and runs their save operation. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.isSuccess()) {
            OperationResult saved = Operations.execute("save", args.getTargetEntityNumber(),
                    result.getTargets().toArray(new DynamicObject[0]), null, null);
            for (IOperateInfo error : saved.getAllErrorOrValidateInfo()) {
                result.getBillReports().add(new SourceBillReport(error.getMessage()));
            }
        }
        return result;
    }

    private static void mapFields(PushArgs args, DynamicObject source, DynamicObject target) {
        String path = "/botp/" + args.getSourceEntityNumber() + "." + args.getTargetEntityNumber() + ".json";
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream(path)) {
            if (in == null) {
                return;
            }
            JSONObject rule = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (String field : rule.keySet()) {
                if (!field.startsWith("$")) {
                    target.set(field, source.getRaw(rule.getString(field)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty ip : target.getDataEntityType().getProperties()) {
            DynamicProperty t = (DynamicProperty) ip;
            DynamicProperty s = (DynamicProperty) source.getDataEntityType().getProperty(t.getName());
            if (s == null || s.getKind() != t.getKind() || NOT_COPIED.contains(t.getName())
                    || s.getRefEntity() != null && !s.getRefEntity().equals(t.getRefEntity())) {
                continue;
            }
            if (t.getKind() == Kind.ENTRY || t.getKind() == Kind.MULREF) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(t.getName());
                for (DynamicObject from : source.getDynamicObjectCollection(s.getName())) {
                    copy(from, rows.addNew());
                }
            } else if (t.getKind() == Kind.REF) {
                target.set(t.getName(), source.getLong(s.getName()) == 0 ? null : source.getLong(s.getName()));
            } else {
                target.set(t.getName(), source.getRaw(s.getName()));
            }
        }
    }
}
