/* Stand-in for the Velocity API: what velocity-plugin.json says of a plugin. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
