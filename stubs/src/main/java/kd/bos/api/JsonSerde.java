// Stand-in for the host platform: a JSON serialiser.
package kd.bos.api;

public interface JsonSerde {

    String toJson(Object value, Class<?> type);
}
