/* Stand-in for the Velocity API: a loaded plugin, its description and instance. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginContainer {
    PluginDescription getDescription();
    Optional<?> getInstance();
}
