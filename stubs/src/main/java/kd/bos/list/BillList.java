// Stand-in for the host platform: the list control of a list form (the entity it lists and the focused row).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final String entity;
    private Object focused;

    public BillList(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** The user puts the focus on the row of that record. */
    public void focus(Object pk) {
        focused = pk;
    }

    /** The focused row, or null when no row has the focus. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focused == null) {
            return null;
        }
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(focused);
        return row;
    }
}
