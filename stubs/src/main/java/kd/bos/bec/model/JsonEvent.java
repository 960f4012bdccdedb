// Stand-in for the host platform: a business event whose source is JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {

    public JsonEvent(long eventId, String source) {
        super(eventId, source);
    }
}
