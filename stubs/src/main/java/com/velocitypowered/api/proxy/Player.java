/* Stand-in for the Velocity API: a connected player. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.player.PlayerSettings;

import java.util.Optional;
import java.util.UUID;

/**
 * Declares only a few of Velocity's Player methods.
 */
public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {
    String getUsername();
    UUID getUniqueId();
    PlayerSettings getPlayerSettings();
    Optional<ServerConnection> getCurrentServer();
}
