// Stand-in for the host platform: extension plugins of an extension point. No extension plugins are
// registered in the stand-in, so a proxy holds only the default implementation, if one is given.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
