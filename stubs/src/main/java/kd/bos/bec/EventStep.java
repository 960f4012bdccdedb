// Stand-in for the host platform: the runner's "event" step (builds the event and calls the plug-in's hook).
package kd.bos.bec;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.host.Store;

/**
 * The runner's "event" step. It builds the event as the event centre does and calls the plug-in's hook: {"class",
 * "method": "handleEvent"|"calcUserIds"|"buildBillUrl", "entity", "operation", "keys"} for an EntityEvent, or
 * {"class", "method", "source"} for a JsonEvent; "source" is JSON text or a JSON value (an EntityEvent may carry one
 * too) and "eventId" is optional (default: a new id). A message receiver's "batchParseSourceToOthers" gets the entity,
 * the source, "field" and "orgField" and answers per business key.
 */
public final class EventStep {

    private EventStep() {
    }

    public static Object run(Class<?> cls, JSONObject step) throws ReflectiveOperationException {
        IEventServicePlugin plugin = (IEventServicePlugin) cls.getDeclaredConstructor().newInstance();
        KDBizEvent evt = event(step);
        String method = step.getString("method");
        try {
            switch (method == null ? "handleEvent" : method) {
                case "handleEvent":
                    return plugin.handleEvent(evt);
                case "calcUserIds":
                    return plugin.calcUserIds(evt);
                case "buildBillUrl":
                    return plugin.buildBillUrl(evt);
                case "batchParseSourceToOthers":
                    // a message receiver asked per business key (a sub-workflow with several performers)
                    return cls.getMethod(method, String.class, String.class, String.class, String.class).invoke(plugin,
                            step.getString("entity"), evt.getSource(), step.getString("field"), step.getString("orgField"));
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // as a reflective call reports it, so that the runner prints the exception as the step's result
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("no event hook " + method);
    }

    static KDBizEvent event(JSONObject step) {
        long id = step.containsKey("eventId") ? step.getLongValue("eventId") : Store.nextId();
        Object source = step.get("source");
        String text = source == null || source instanceof String ? (String) source : JSON.toJSONString(source);
        if (!step.containsKey("entity")) {
            return new JsonEvent(id, text);
        }
        List<String> keys = null;
        JSONArray given = step.getJSONArray("keys");
        if (given != null) {
            keys = new ArrayList<>();
            for (Object key : given) {
                keys.add(String.valueOf(key));
            }
        }
        return new EntityEvent(id, text, step.getString("entity"), step.getString("operation"), keys);
    }
}
