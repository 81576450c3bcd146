// Stand-in for the platform class of this name: calls the plug-ins of an extension point, the
// product's default one first, then those registered for the point (the "plugins" of the metadata
// file named by the point, if any), collecting their results.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Meta;

public final class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        for (String className : Meta.plugins(extPoint)) {
            try {
                proxy.plugins.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create extension plug-in " + className, e);
            }
        }
        return proxy;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
