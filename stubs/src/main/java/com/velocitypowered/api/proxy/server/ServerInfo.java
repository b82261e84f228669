/* Stand-in for the Velocity API: a backend server's name and address. */
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {
    private final String name;
    private final InetSocketAddress address;

    public ServerInfo(String name, InetSocketAddress address) { this.name = name; this.address = address; }

    public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
}
