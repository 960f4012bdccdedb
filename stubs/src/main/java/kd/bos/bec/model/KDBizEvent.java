// Stand-in for the host platform: a business event that the host builds (its id and its source text).
package kd.bos.bec.model;

public class KDBizEvent {

    private final long eventId;
    private final String source;

    public KDBizEvent(long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}
