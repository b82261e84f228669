/* Stand-in for the Velocity API: the proxy's configuration. */
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    boolean isOnlineMode();
}
