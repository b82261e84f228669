/* Stand-in for the Velocity API: a loaded plugin, its description and instance. */
package com.velocitypowered.api.plugin;

public interface PluginContainer {
    PluginDescription getDescription();
}
