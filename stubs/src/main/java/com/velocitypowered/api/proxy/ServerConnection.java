/* Stand-in for the Velocity API: a player's connection to one backend server. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public interface ServerConnection extends ChannelMessageSource, ChannelMessageSink {}
