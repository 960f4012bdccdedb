// Stand-in for the host platform: entity metadata, read from the entity schema (resources schema/<entity>.json).
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.property.BasedataProp;

/**
 * Schema form: {"$caption": "...", "field": "type", "entry": {nested fields}}. A type is text, long, int, decimal,
 * boolean, date, locale, "mul:entity" (multi-base-data) or the name of a referenced entity; "|caption" may follow.
 * Every type has "id"; every entry row has "id" and "seq"; a multi-base-data row has "pkid" and "fbasedataid".
 * "$table": "other" makes the entity a second form over the other entity's records: it has the other's fields (and
 * its own) and shares its records and ids in the store. "$table": "other.entry.subentry" makes the entity a form over
 * those entry rows of the other's records (it lists its own fields).
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    /** True when the schema describes the entity. */
    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetadataCache.class.getResource(path(entityName)) != null;
    }

    private static String path(String entityName) {
        return "/schema/" + entityName + ".json";
    }

    private static MainEntityType read(String entityName) {
        JSONObject def = definition(entityName);
        MainEntityType type = new MainEntityType(entityName, def.getString("$caption"));
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, null));
        String table = def.getString("$table");
        if (table != null) {
            type.setTable(table);
            if (table.indexOf('.') < 0) {
                fill(type, definition(table));
            }
        }
        fill(type, def);
        return type;
    }

    private static JSONObject definition(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(path(entityName))) {
            if (in == null) {
                throw new IllegalArgumentException("entity not in the schema: " + entityName);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject def) {
        for (Map.Entry<String, Object> e : def.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("$")) {
                continue;
            }
            if (e.getValue() instanceof JSONObject) {
                JSONObject sub = (JSONObject) e.getValue();
                EntryType rowType = new EntryType(key);
                rowType.addProperty(new DynamicProperty("id", Kind.LONG, null, null));
                rowType.addProperty(new DynamicProperty("seq", Kind.INT, null, null));
                fill(rowType, sub);
                DynamicProperty p = new DynamicProperty(key, Kind.ENTRY, null, sub.getString("$caption"));
                p.setItemType(rowType);
                type.addProperty(p);
                continue;
            }
            String spec = String.valueOf(e.getValue());
            String caption = null;
            int bar = spec.indexOf('|');
            if (bar >= 0) {
                caption = spec.substring(bar + 1);
                spec = spec.substring(0, bar);
            }
            type.addProperty(property(key, spec.trim(), caption));
        }
    }

    private static DynamicProperty property(String key, String spec, String caption) {
        switch (spec) {
            case "text":
                return new DynamicProperty(key, Kind.TEXT, null, caption);
            case "long":
                return new DynamicProperty(key, Kind.LONG, null, caption);
            case "int":
                return new DynamicProperty(key, Kind.INT, null, caption);
            case "decimal":
                return new DynamicProperty(key, Kind.DECIMAL, null, caption);
            case "boolean":
                return new DynamicProperty(key, Kind.BOOLEAN, null, caption);
            case "date":
                return new DynamicProperty(key, Kind.DATE, null, caption);
            case "locale":
                return new DynamicProperty(key, Kind.LOCALE, null, caption);
            default:
                if (spec.startsWith("mul:")) {
                    String ref = spec.substring(4);
                    DynamicProperty p = new DynamicProperty(key, Kind.MULREF, ref, caption);
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty("pkid", Kind.LONG, null, null));
                    rowType.addProperty(new DynamicProperty("fbasedataid", Kind.REF, ref, null));
                    p.setItemType(rowType);
                    return p;
                }
                return new BasedataProp(key, spec, caption);
        }
    }
}
