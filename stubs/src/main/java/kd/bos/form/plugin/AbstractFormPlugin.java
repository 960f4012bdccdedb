// Stand-in for the host platform: the base of form plug-ins (the view it is bound to, and the hooks the form calls).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;

    /** Binds the plug-in to its form (the platform does this before any hook). */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Called once the form is built: the plug-in adds its listeners. */
    public void registerListener(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /** Called when a form this plug-in opened with a close callback is closed. */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
