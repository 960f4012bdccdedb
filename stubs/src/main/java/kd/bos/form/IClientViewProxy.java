// Stand-in for the host platform: the link to the client of a form (state the client posted, actions sent to it).
package kd.bos.form;

public interface IClientViewProxy {

    /** Queues an action for the client. */
    void addAction(String name, Object param);

    /** The state the client posted for a control, or null. */
    Object getViewState(String key);
}
