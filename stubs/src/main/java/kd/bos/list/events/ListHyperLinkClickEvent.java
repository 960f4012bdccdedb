// Stand-in for the host platform: a click on a hyperlink cell of a list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListHyperLinkClickEvent(Object source) {
        super(source);
    }
}
