// Stand-in for the host platform: an extension point (the default plug-in, or the extensions the host registered).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Settings;

/**
 * An extension point; it calls the default plug-in or the extensions that the host registered for the point in the
 * setting "extension.<point>" (a class name or a list of class names).
 */
public class PluginProxy<T> {

    private final T defaultPlugin;
    private final List<T> extensions;

    private PluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, PluginFilter filter) {
        Object names = Settings.get("extension." + extPointName);
        Collection<?> classNames = names instanceof Collection ? (Collection<?>) names
                : names == null ? Collections.emptyList() : Collections.singletonList(names);
        List<T> extensions = new ArrayList<>();
        for (Object name : classNames) {
            try {
                extensions.add(type.cast(Class.forName(name.toString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create extension " + name + " of " + extPointName, e);
            }
        }
        return new PluginProxy<>(defaultPlugin, extensions);
    }

    /** Calls the extensions when there are any, else the default plug-in. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> targets = extensions.isEmpty() ? Collections.singletonList(defaultPlugin) : extensions;
        List<R> results = new ArrayList<>();
        for (T target : targets) {
            results.add(call.apply(target));
        }
        return results;
    }

    /** Calls the default plug-in, then every extension. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        for (T target : extensions) {
            results.add(call.apply(target));
        }
        return results;
    }
}
