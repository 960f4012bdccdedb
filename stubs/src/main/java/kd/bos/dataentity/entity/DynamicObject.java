// Stand-in for the host platform: a map-backed record typed by the entity schema (also an entry row or a query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.bos.lang.Lang;

/**
 * A reference holds either the referenced record or only its id; the record is loaded from the store when it is
 * first read. "x_id" reads and writes the id of reference x; a dotted key navigates references and entries.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** A record as the store keeps it: reading a reference does not keep the loaded record in it. */
    private boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return prop("id") == null ? null : get("id");
    }

    public boolean containsProperty(String key) {
        return type.getProperties().containsKey(key);
    }

    private DynamicProperty prop(String key) {
        return (DynamicProperty) type.getProperty(key);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String key) {
        DynamicProperty p = prop(key);
        if (p != null) {
            return value(p);
        }
        if (key.endsWith("_id")) {
            DynamicProperty ref = prop(key.substring(0, key.length() - 3));
            if (ref != null && ref.getKind() == Kind.REF) {
                return refId(ref.getName());
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = prop(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head != null && head.getKind() == Kind.REF) {
                if ("id".equals(rest)) {
                    return refId(head.getName());
                }
                DynamicObject ref = (DynamicObject) value(head);
                return ref == null ? null : ref.get(rest);
            }
            if (head != null && (head.getKind() == Kind.ENTRY || head.getKind() == Kind.MULREF)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value(head);
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
        }
        throw new IllegalArgumentException("no property " + key + " on " + type.getName());
    }

    private Long refId(String key) {
        Object v = values.get(key);
        Long id = v instanceof DynamicObject ? Conv.toLong(((DynamicObject) v).getPkValue()) : Conv.toLong(v);
        return id == null ? 0L : id;
    }

    private Object value(DynamicProperty p) {
        String key = p.getName();
        Object v = values.get(key);
        switch (p.getKind()) {
            case REF:
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                long id = Conv.toLong(v);
                DynamicObject ref = id == 0 ? null : Store.load(p.getRefEntity(), id);
                if (ref != null && !stored) {
                    values.put(key, ref);
                }
                return ref;
            case ENTRY:
            case MULREF:
                if (v == null) {
                    v = p.getKind() == Kind.ENTRY ? new DynamicObjectCollection(p.getItemType(), this)
                            : new MulBasedataDynamicObjectCollection(p.getItemType(), this);
                    values.put(key, v);
                }
                return v;
            case LOCALE:
                if (v == null) {
                    v = new LocaleString();
                    values.put(key, v);
                }
                return v;
            default:
                return v != null || values.containsKey(key) ? v : defaultValue(p.getKind());
        }
    }

    private static Object defaultValue(Kind kind) {
        switch (kind) {
            case TEXT:
                return "";
            case LONG:
                return 0L;
            case INT:
                return 0;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public void set(String key, Object value) {
        DynamicProperty p = prop(key);
        if (p == null && key.endsWith("_id")) {
            DynamicProperty ref = prop(key.substring(0, key.length() - 3));
            if (ref != null && ref.getKind() == Kind.REF) {
                values.put(ref.getName(), value instanceof DynamicObject ? value : Conv.toLong(value));
                return;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + key + " on " + type.getName());
        }
        try {
            values.put(key, coerce(p, value));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot set " + type.getName() + "." + key + " to " + value, e);
        }
    }

    private Object coerce(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case TEXT:
                return v == null || v instanceof String ? v : v instanceof Enum ? ((Enum<?>) v).name() : Conv.toText(v);
            case LONG:
                return Conv.toLong(v);
            case INT:
                return Conv.toInt(v);
            case DECIMAL:
                return Conv.toDecimal(v);
            case BOOLEAN:
                return Conv.toBool(v);
            case DATE:
                return Conv.toDate(v);
            case LOCALE:
                if (v == null || v instanceof LocaleString) {
                    return v;
                }
                return new LocaleString(Lang.get().toString(), Conv.toText(v));
            case REF:
                return v == null || v instanceof DynamicObject ? v : Conv.toLong(v);
            case ENTRY:
            case MULREF:
                DynamicObjectCollection rows = p.getKind() == Kind.ENTRY ? new DynamicObjectCollection(p.getItemType(), this)
                        : new MulBasedataDynamicObjectCollection(p.getItemType(), this);
                if (v != null) {
                    rows.addAll((DynamicObjectCollection) v);
                }
                return rows;
            default:
                return v;
        }
    }

    public String getString(String key) {
        Object v = scalar(key);
        return v instanceof Long && (Long) v == 0 && prop(key) != null && prop(key).getKind() == Kind.REF ? null : Conv.toText(v);
    }

    public long getLong(String key) {
        Long v = Conv.toLong(scalar(key));
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        Integer v = Conv.toInt(scalar(key));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String key) {
        Boolean v = Conv.toBool(scalar(key));
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String key) {
        return Conv.toDecimal(scalar(key));
    }

    public Date getDate(String key) {
        return Conv.toDate(scalar(key));
    }

    /** A reference read as a scalar gives its id, without loading the record. */
    private Object scalar(String key) {
        DynamicProperty p = prop(key);
        return p != null && p.getKind() == Kind.REF ? refId(key) : get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** The value as kept, a reference as its record or its id (stand-in internal). */
    public Object getRaw(String key) {
        return values.get(key);
    }

    /** A deep copy; references are kept as ids (stand-in internal, used by the store). */
    public DynamicObject copy(boolean asStored) {
        DynamicObject c = new DynamicObject(type);
        c.stored = asStored;
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!values.containsKey(p.getName())) {
                continue;
            }
            Object v = values.get(p.getName());
            if (p.getKind() == Kind.REF && v instanceof DynamicObject) {
                v = Conv.toLong(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = p.getKind() == Kind.MULREF
                        ? new MulBasedataDynamicObjectCollection(p.getItemType(), c) : new DynamicObjectCollection(p.getItemType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(asStored));
                }
                v = rows;
            } else if (v instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) v);
                v = text;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(p.getName(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
