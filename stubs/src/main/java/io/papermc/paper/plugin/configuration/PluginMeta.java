// Stand-in for the Paper API, not the real one.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
