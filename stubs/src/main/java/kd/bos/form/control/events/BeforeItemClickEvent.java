// Stand-in for the host platform: a click on a toolbar item, before it is handled.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeItemClickEvent(Object source) {
        super(source);
    }
}
