/* Stand-in for the Velocity API: looks up loaded plugins. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> getPlugin(String id);
    Optional<PluginContainer> fromInstance(Object instance);
}
