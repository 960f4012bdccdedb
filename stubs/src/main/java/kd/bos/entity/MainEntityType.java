// Stand-in for the host platform: metadata of a bill or base-data form, read from the entity schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private final LocaleString displayName;
    /** The entity whose records this form shows (schema "$table"), else its own name. */
    private String table;

    public MainEntityType(String name, String caption) {
        super(name);
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    /** The table of the store that keeps the records: forms over one table share ids and records. */
    public String getTable() {
        return table == null ? getName() : table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The main type under its own name and every entry under its key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == DynamicProperty.Kind.ENTRY) {
                all.put(dp.getName(), (EntityType) dp.getItemType());
                collectEntries(dp.getItemType(), all);
            }
        }
    }

    /** Header and entry fields by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (((DynamicProperty) p).getKind() != DynamicProperty.Kind.ENTRY) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }
}
