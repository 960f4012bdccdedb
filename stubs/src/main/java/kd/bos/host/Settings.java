// Stand-in for the host platform: the settings table that the host fills (app parameters, URLs, connections).
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Settings {

    private static final Map<String, Object> VALUES = new LinkedHashMap<>();

    private Settings() {
    }

    public static synchronized Object get(String key) {
        return VALUES.get(key);
    }

    public static synchronized String getString(String key, String defaultValue) {
        Object v = VALUES.get(key);
        return v == null ? defaultValue : v.toString();
    }

    public static synchronized void put(String key, Object value) {
        VALUES.put(key, value);
    }

    /** The keys that start with the prefix, without it. */
    public static synchronized Map<String, Object> withPrefix(String prefix) {
        Map<String, Object> found = new LinkedHashMap<>();
        VALUES.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                found.put(k.substring(prefix.length()), v);
            }
        });
        return found;
    }

    static synchronized void reset() {
        VALUES.clear();
    }
}
