// Stand-in for the host platform: calls of other apps' services, routed to the service objects registered by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * Calls of other apps' services, routed to the service objects registered by cloud, app and service name (Host.reset
 * registers the replacements); a name not registered fails.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers (or replaces) the object that serves cloudId/appId/serviceName. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    /** Forgets every registered service. */
    public static void reset() {
        SERVICES.clear();
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        String key = key(cloudId, appId, serviceName);
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new KDException("service not registered: " + key);
        }
        Object[] values = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), values)) {
                try {
                    return (T) m.invoke(service, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                            : new KDException(key + "." + methodName + " failed", cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("no method " + methodName + " taking " + values.length + " arguments on service " + key);
    }

    /** The replacements take object types only, so a null fits every parameter. */
    private static boolean fits(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !types[i].isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }
}
