// Stand-in for the host platform: what the platform and the replacement servers were asked to do, per channel
// ("messages" sent, "operations" logged, "requests" that the replacement servers received), for the host's report.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Journal {

    private static final Map<String, List<Object>> CHANNELS = new LinkedHashMap<>();

    private Journal() {
    }

    public static synchronized void record(String channel, Object entry) {
        CHANNELS.computeIfAbsent(channel, k -> new ArrayList<>()).add(entry);
    }

    public static synchronized List<Object> entries(String channel) {
        return new ArrayList<>(CHANNELS.getOrDefault(channel, new ArrayList<>()));
    }

    public static synchronized Map<String, List<Object>> all() {
        return new LinkedHashMap<>(CHANNELS);
    }

    static synchronized void reset() {
        CHANNELS.clear();
    }
}
