// Stand-in for the host platform: a business-event plug-in; the host calls the hook it overrides.
package kd.bos.bec.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }

    /** The users to send the event's message to. */
    default List<Long> calcUserIds(KDBizEvent evt) {
        return new ArrayList<>();
    }

    /** Business key -> link of the bill for the event's message. */
    default Map<String, String> buildBillUrl(KDBizEvent evt) {
        return new LinkedHashMap<>();
    }
}
