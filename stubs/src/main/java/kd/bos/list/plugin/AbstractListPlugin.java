// Stand-in for the host platform: the base of list plug-ins (the hooks the list calls).
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /** Called when a hyperlink cell of the list is clicked, before the list's own handling. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
