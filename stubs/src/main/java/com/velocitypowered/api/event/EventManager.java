/* Stand-in for the Velocity API: registers listeners for a plugin. */
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
