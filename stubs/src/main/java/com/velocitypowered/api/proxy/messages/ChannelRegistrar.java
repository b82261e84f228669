/* Stand-in for the Velocity API: the channels the proxy listens on. */
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
}
