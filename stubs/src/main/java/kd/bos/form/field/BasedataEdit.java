// Stand-in for the host platform: the control of a base-data field (its property, mandatory flag, and F7 picker listeners).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final IDataEntityProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private Boolean mustInput;

    public BasedataEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** True or false once set, else null. */
    public Boolean getMustInput() {
        return mustInput;
    }

    public int getListenerCount() {
        return listeners.size();
    }

    /** The user opens the picker: calls each listener in turn; true when none cancelled it (it opens). */
    public boolean openF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return !event.isCancel();
    }
}
