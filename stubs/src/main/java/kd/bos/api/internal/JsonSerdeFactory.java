// Stand-in for the host platform: JSON serialisers, one per type (all write plain JSON).
package kd.bos.api.internal;

import kd.bos.api.JsonSerde;
import kd.bos.host.HostRunner;

public class JsonSerdeFactory {

    public static JsonSerde getJsonSerde(Class<?> type) {
        return (value, declared) -> HostRunner.show(value);
    }
}
