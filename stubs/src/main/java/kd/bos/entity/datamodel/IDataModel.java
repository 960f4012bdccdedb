// Stand-in for the host platform: the data model of a form (the record it edits).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** Values set until endInit() raise no change events. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    /** The record; with true its entries are included (the stand-in always keeps them). */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value);
}
