// Stand-in for the host platform: the host runner. It reads a scenario (context, settings, records, steps), makes each
// call as the platform would, prints each step's return value, then the records added, changed or removed and the
// journal (messages sent, operations logged, requests the replacement servers received).
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.EventStep;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;

public final class HostRunner {

    /** The form views passed as arguments in the current step. */
    private static Forms.StepViews stepViews = new Forms.StepViews();
    /** The return values of the steps run so far: a {"step": n} argument passes step n's value. */
    private static List<Object> stepResults = new ArrayList<>();

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(JSON.parseObject(text, Feature.OrderedField), System.out);
    }

    /** Runs a scenario and returns each step's return value. */
    public static List<Object> run(JSONObject scenario, PrintStream out) throws Exception {
        Host.load(scenario);
        Map<String, String> before = snapshot();
        List<Object> results = new ArrayList<>();
        stepResults = results;
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Object result;
            stepViews = new Forms.StepViews();
            try {
                result = step(step);
            } catch (InvocationTargetException e) {
                result = "exception: " + e.getCause();
            }
            results.add(result);
            out.println("step " + (i + 1) + " " + step.getString("type") + " " + describe(step) + " -> " + show(result));
            for (Object view : stepViews.finish()) {
                out.println("  view " + show(view));
            }
        }
        report(before, snapshot(), out);
        return results;
    }

    private static String describe(JSONObject step) {
        String target = step.getString("class");
        return step.containsKey("method") ? target + "." + step.getString("method") : target;
    }

    private static Object step(JSONObject step) throws Exception {
        String type = step.getString("type");
        Class<?> cls = Class.forName(step.getString("class"));
        switch (type) {
            case "call":
                return call(cls, step.getString("method"), step.getJSONArray("args"));
            case "task":
                Object task = cls.getDeclaredConstructor().newInstance();
                Map<String, Object> params = step.getJSONObject("params") == null ? new LinkedHashMap<>()
                        : new LinkedHashMap<>(step.getJSONObject("params"));
                for (Method m : cls.getMethods()) {
                    if ("execute".equals(m.getName()) && m.getParameterCount() == 2) {
                        return m.invoke(task, RequestContext.get(), params);
                    }
                }
                throw new IllegalArgumentException("no execute(RequestContext, Map) on " + cls.getName());
            case "event":
                return EventStep.run(cls, step);
            case "operation":
                return Operations.step(cls, step);
            case "list":
                return Forms.clickList(cls, step);
            default:
                throw new IllegalArgumentException("unknown step type " + type);
        }
    }

    /** Calls a public method by name with the JSON arguments converted to its parameter types. */
    public static Object call(Class<?> cls, String name, JSONArray args) throws Exception {
        int n = args == null ? 0 : args.size();
        IllegalArgumentException last = null;
        Method[] methods = cls.getMethods();
        // an overload taking Object is tried last, after those whose parameter types can refuse the argument
        Arrays.sort(methods, Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(Object.class::equals).count()));
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getParameterCount() != n) {
                continue;
            }
            Object[] values = new Object[n];
            try {
                for (int i = 0; i < n; i++) {
                    values[i] = arg(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                last = new IllegalArgumentException("arguments do not fit " + m, e);
                continue;
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
            return m.invoke(target, values);
        }
        throw last != null ? last : new IllegalArgumentException("no method " + name + " with " + n + " arguments on " + cls.getName());
    }

    /** {"entity": e, "id": n} passes the stored record (in an ExtendedDataEntity where one is asked for); {"entity": e,
     * "new": {...}} a new unsaved one; with "field", that record's entry or multi-base-data rows, and with "row": i too,
     * the row i of them. {"step": n, "get": key} passes the return value of step n (with "get", its value of key). */
    private static Object arg(Object json, Class<?> type, Type generic) {
        if (json == null) {
            return type.isPrimitive() ? TypeUtils.cast(0, type, ParserConfig.getGlobalInstance()) : null;
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("view")) {
            return stepViews.argument(((JSONObject) json).getJSONObject("view"), type);
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("step")) {
            JSONObject ref = (JSONObject) json;
            Object v = stepResults.get(ref.getIntValue("step") - 1);
            v = ref.containsKey("get") ? ((Map<?, ?>) v).get(ref.getString("get")) : v;
            v = type == String.class && v != null ? v.toString() : v;
            if (v != null && !type.isPrimitive() && !type.isInstance(v)) {
                throw new IllegalArgumentException("step value " + ref + " is not a " + type.getName());
            }
            return v;
        }
        if (type == DynamicObjectCollection.class || type == DynamicObject.class && ((JSONObject) json).containsKey("row")) {
            JSONObject ref = new JSONObject((JSONObject) json);
            Object row = ref.remove("row");
            DynamicObjectCollection rows = ((DynamicObject) arg(ref, DynamicObject.class, DynamicObject.class))
                    .getDynamicObjectCollection(ref.getString("field"));
            return type == DynamicObject.class ? rows.get(Conv.toInt(row)) : rows;
        }
        if (type == ExtendedDataEntity.class) {
            return new ExtendedDataEntity((DynamicObject) arg(json, DynamicObject.class, DynamicObject.class));
        }
        if (type == DynamicObject.class) {
            JSONObject ref = (JSONObject) json;
            if (ref.containsKey("new")) {
                return Records.build(ref.getString("entity"), ref.getJSONObject("new"));
            }
            DynamicObject obj = Store.load(ref.getString("entity"), ref.get("id"));
            if (obj == null) {
                throw new IllegalArgumentException("no record " + ref);
            }
            return obj;
        }
        if (type.isArray() && json instanceof JSONArray) {
            JSONArray items = (JSONArray) json;
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, arg(items.get(i), type.getComponentType(), type.getComponentType()));
            }
            return array;
        }
        if (type == Date.class) {
            return Conv.toDate(json);
        }
        if (type == Object.class) {
            return untyped(json);
        }
        if (json instanceof JSONArray && Collection.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
            // a collection class of its own (e.g. ListSelectedRowCollection), which the cast below does not build
            return JSON.parseObject(((JSONArray) json).toJSONString(), generic);
        }
        return TypeUtils.cast(json, generic, ParserConfig.getGlobalInstance());
    }

    /** An untyped (Object or type variable) argument: record references become records, JSON integers Long (as ids
     * are), lists and objects are walked. */
    private static Object untyped(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("entity")) {
            return arg(json, DynamicObject.class, DynamicObject.class);
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(x -> list.add(untyped(x)));
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((k, x) -> map.put(k, untyped(x)));
            return map;
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    /** A return value as JSON text. */
    public static String show(Object v) {
        return JSON.toJSONString(plain(v), SerializerFeature.WriteDateUseDateFormat);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                l.add(plain(x));
            }
            return l;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(plain(Array.get(v, i)));
            }
            return l;
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof QFilter) {
            return v.toString();
        }
        return Records.plain(v);
    }

    private static Map<String, String> snapshot() {
        Map<String, String> all = new LinkedHashMap<>();
        Store.dump().forEach((entity, rows) -> {
            for (DynamicObject row : rows) {
                all.put(entity + "#" + row.getPkValue(), show(row));
            }
        });
        return all;
    }

    private static void report(Map<String, String> before, Map<String, String> after, PrintStream out) {
        out.println("records:");
        after.forEach((key, text) -> {
            String old = before.get(key);
            if (old == null) {
                out.println("  added   " + key + " " + text);
            } else if (!old.equals(text)) {
                out.println("  changed " + key + " " + text);
            }
        });
        before.keySet().stream().filter(k -> !after.containsKey(k)).forEach(k -> out.println("  removed " + k));
        Journal.all().forEach((channel, entries) -> {
            out.println(channel + ":");
            for (Object e : entries) {
                out.println("  " + show(e));
            }
        });
    }
}
