// Stand-in for the host platform: a multi-language field's texts as rows, one per locale ("localeid" and the field).
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    /** The rows of the field's texts, locale id -> text. */
    public LocaleDynamicObjectCollection(String field, Map<String, String> texts) {
        super(rowType(field), null);
        texts.forEach((localeId, text) -> getOrCreateItemByLocaleId(localeId).set(field, text));
    }

    private static DynamicObjectType rowType(String field) {
        DynamicObjectType type = new DynamicObjectType(field);
        type.addProperty(new DynamicProperty("localeid", Kind.TEXT, null, null));
        type.addProperty(new DynamicProperty(field, Kind.TEXT, null, null));
        return type;
    }

    /** The row of that locale, added (with no text) when missing. */
    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        for (DynamicObject row : this) {
            if (localeId.equals(row.getString("localeid"))) {
                return row;
            }
        }
        DynamicObject row = addNew();
        row.set("localeid", localeId);
        return row;
    }
}
