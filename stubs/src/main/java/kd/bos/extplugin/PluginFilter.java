// Stand-in for the host platform: a filter of extension plug-ins (the code passes none).
package kd.bos.extplugin;

public interface PluginFilter {
}
