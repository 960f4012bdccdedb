// Stand-in for the host platform: property paths read on stored records, as the ORM joins references and entries.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Conv;

/**
 * A path is dotted: "supplier.number", "entryentity.material.id", "categoryscope.fbasedataid", "supplier_id". An entry
 * or multi-base-data field on the way is a collection; "bound" gives the row chosen for a collection (keyed by its path
 * from the record, e.g. "entry.subentry"), otherwise every row gives a value. A reference read last gives its id.
 */
public final class RecordPaths {

    private RecordPaths() {
    }

    /** The paths of the entries and multi-base-data fields along a path: "entry.subentry.scorer" -> entry, entry.subentry. */
    public static List<String> collections(DynamicObjectType type, String path) {
        List<String> found = new ArrayList<>();
        String[] segs = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length && type != null; i++) {
            prefix.append(i == 0 ? "" : ".").append(segs[i]);
            DynamicProperty p = (DynamicProperty) type.getProperty(segs[i]);
            if (p == null) {
                break;
            }
            if (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MULREF) {
                found.add(prefix.toString());
                type = p.getItemType();
            } else if (p.getKind() == Kind.REF && i < segs.length - 1) {
                type = EntityMetadataCache.getDataEntityType(p.getRefEntity());
            } else {
                type = null;
            }
        }
        return found;
    }

    /** Every value at the path (null where a reference or a row is missing). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, "", bound, false, out);
        return out;
    }

    /** The first value at the path, or null. */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> all = values(obj, path, bound);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The record or row at the path (a reference read as its record), or null. */
    public static DynamicObject object(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        if (path.isEmpty()) {
            return obj;
        }
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, "", bound, true, out);
        return out.isEmpty() || !(out.get(0) instanceof DynamicObject) ? null : (DynamicObject) out.get(0);
    }

    /**
     * Every choice of one row per collection (a missing or empty collection gives null), parents before children:
     * the rows of a query, as a left join gives them.
     */
    public static List<Map<String, DynamicObject>> combinations(DynamicObject rec, List<String> collections,
            Map<String, DynamicObject> base) {
        List<String> sorted = new ArrayList<>(new java.util.LinkedHashSet<>(collections));
        sorted.removeAll(base.keySet());
        Collections.sort(sorted, (a, b) -> a.length() - b.length());
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(base);
        for (String path : sorted) {
            int dot = path.lastIndexOf('.');
            String owner = dot < 0 ? "" : path.substring(0, dot);
            String key = path.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject parent = object(rec, owner, combo);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(key);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new java.util.HashMap<>(combo);
                    c.put(path, null);
                    next.add(c);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new java.util.HashMap<>(combo);
                    c.put(path, row);
                    next.add(c);
                }
            }
            combos = next;
        }
        return combos;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
            boolean objects, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty p = (DynamicProperty) type.getProperty(seg);
        if (p == null && seg.endsWith("_id") && last) {
            DynamicProperty ref = (DynamicProperty) type.getProperty(seg.substring(0, seg.length() - 3));
            if (ref != null && ref.getKind() == Kind.REF) {
                out.add(obj.getLong(ref.getName()));
                return;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + String.join(".", segs) + " on " + type.getName());
        }
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        switch (p.getKind()) {
            case REF:
                if (last && !objects || !last && "id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                    out.add(obj.getLong(seg));
                } else if (last) {
                    out.add(obj.getDynamicObject(seg));
                } else {
                    walk(obj.getDynamicObject(seg), segs, i + 1, path, bound, objects, out);
                }
                return;
            case ENTRY:
            case MULREF:
                List<DynamicObject> rows;
                if (bound != null && bound.containsKey(path)) {
                    rows = Collections.singletonList(bound.get(path));
                } else {
                    rows = obj.getDynamicObjectCollection(seg);
                    if (rows.isEmpty()) {
                        rows = Collections.singletonList(null);
                    }
                }
                for (DynamicObject row : rows) {
                    if (!last) {
                        walk(row, segs, i + 1, path, bound, objects, out);
                    } else if (row == null || objects) {
                        out.add(row);
                    } else {
                        out.add(p.getKind() == Kind.MULREF ? row.getLong("fbasedataid") : row.getPkValue());
                    }
                }
                return;
            default:
                if (!last) {
                    throw new IllegalArgumentException("not a reference or entry: " + path + " on " + type.getName());
                }
                Object v = obj.get(seg);
                out.add(p.getKind() == Kind.LOCALE ? Conv.toText(v) : v);
        }
    }
}
