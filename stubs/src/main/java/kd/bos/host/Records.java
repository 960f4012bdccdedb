// Stand-in for the host platform: records to and from JSON, as the host seeds the store and reports it.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;

public final class Records {

    private Records() {
    }

    /** Stores the records of {"entity": [{field: value, entry: [{...}], mulfield: [id, ...]}]}. */
    public static void seed(JSONObject records) {
        if (records == null) {
            return;
        }
        for (String entity : records.keySet()) {
            for (Object row : records.getJSONArray(entity)) {
                Store.save(build(entity, (JSONObject) row));
            }
        }
    }

    /** A new record of the entity filled from JSON (references by id, entries as nested rows). */
    public static DynamicObject build(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = (DynamicProperty) obj.getDataEntityType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p != null && (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MULREF)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    if (p.getKind() == Kind.MULREF) {
                        row.set("fbasedataid", item);
                    } else {
                        fill(row, (JSONObject) item);
                    }
                }
            } else if (p != null && p.getKind() == Kind.LOCALE && v instanceof JSONObject) {
                LocaleString text = new LocaleString();
                ((JSONObject) v).forEach((k, t) -> text.put(k, String.valueOf(t)));
                obj.set(e.getKey(), text);
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    /** The record as plain values: references as ids, entries as lists of rows, dates as text. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String key = p.getName();
            switch (p.getKind()) {
                case REF:
                    long id = obj.getLong(key);
                    if (id != 0) {
                        map.put(key, id);
                    }
                    break;
                case ENTRY:
                case MULREF:
                    List<Object> rows = new ArrayList<>();
                    for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
                        rows.add(p.getKind() == Kind.MULREF ? row.getLong("fbasedataid") : toMap(row));
                    }
                    if (!rows.isEmpty()) {
                        map.put(key, rows);
                    }
                    break;
                default:
                    Object v = plain(obj.getRaw(key));
                    if (v != null && !"".equals(v)) {
                        map.put(key, v);
                    }
            }
        }
        return map;
    }

    /** A value as the host prints it. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return toMap((DynamicObject) v);
        }
        if (v instanceof Date || v instanceof LocaleString || v instanceof BigDecimal) {
            return Conv.toText(v);
        }
        return v;
    }
}
