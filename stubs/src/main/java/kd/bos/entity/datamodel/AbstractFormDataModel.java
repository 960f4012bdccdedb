// Stand-in for the host platform: the data model of a form over one record (field values, entry rows, change events).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Conv;
import kd.bos.host.Records;
import kd.bos.host.Store;

/**
 * setValue sets a header field: a base-data field given an id holds the loaded record (null when no record has that
 * id). The primary key and the entries are not fields: setValue leaves them, and entry rows change through
 * deleteEntryData and batchCreateNewEntryRow. Outside beginInit/endInit a change of value raises a change event,
 * kept by field key.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private DynamicObject record;
    private int init;
    private final List<String> changeEvents = new ArrayList<>();

    protected AbstractFormDataModel(DynamicObject record) {
        this.record = record;
    }

    protected void setDataEntity(DynamicObject record) {
        this.record = record;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return record;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return record;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) record.getDataEntityType();
    }

    /** The value of a field (a base-data field as its record), or null when the form has no such field. */
    @Override
    public Object getValue(String key) {
        return record.containsProperty(key) ? record.get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = (DynamicProperty) record.getDataEntityType().getProperty(key);
        if (p != null && (p.getKind() == Kind.ENTRY || "id".equals(key))) {
            return;
        }
        Object before = p == null ? null : shown(p);
        assign(record, key, value);
        if (init == 0 && (p == null || !Objects.equals(before, shown(p)))) {
            changeEvents.add(key);
        }
    }

    private Object shown(DynamicProperty p) {
        return p.getKind() == Kind.REF ? record.getLong(p.getName()) : Records.plain(record.get(p.getName()));
    }

    /** The fields whose change raised a change event, in order. */
    public List<String> getChangeEvents() {
        return changeEvents;
    }

    /** Appends one row per row of the setter; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> cell : setter.getRows().get(i).entrySet()) {
                assign(row, cell.getKey(), cell.getValue());
            }
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /** Removes every row of the entry. */
    public void deleteEntryData(String entryKey) {
        record.getDynamicObjectCollection(entryKey).clear();
    }

    private static void assign(DynamicObject target, String key, Object value) {
        DynamicProperty p = (DynamicProperty) target.getDataEntityType().getProperty(key);
        if (p != null && p.getKind() == Kind.REF && value != null && !(value instanceof DynamicObject)) {
            Long id = Conv.toLong(value);
            value = id == null || id == 0 ? null : Store.load(p.getRefEntity(), id);
        }
        target.set(key, value);
    }
}
