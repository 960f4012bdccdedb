// Stand-in for the host platform: one field of an entity type with its kind (text, number, reference, entry...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    /** RAW holds any value as given (the columns of a query row). */
    public enum Kind { TEXT, LONG, INT, DECIMAL, BOOLEAN, DATE, LOCALE, REF, MULREF, ENTRY, RAW }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final LocaleString displayName;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String refEntity, String caption) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Kind getKind() {
        return kind;
    }

    /** The referenced entity of a REF or MULREF field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an ENTRY or MULREF field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
