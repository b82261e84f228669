/* Stand-in for the Velocity API: a backend server's name and address. */
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name, InetSocketAddress address) { this.name = name; }

    public String getName() { return name; }
}
