/* Stand-in for the Velocity API: something plugin messages can be sent to. */
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
