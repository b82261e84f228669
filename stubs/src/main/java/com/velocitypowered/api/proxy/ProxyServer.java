/* Stand-in for the Velocity API: the proxy as its plugins see it. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

/**
 * Lists only a small part of Velocity's ProxyServer methods, though its Audience supertype matches
 * the real interface.
 */
public interface ProxyServer extends Audience {
    Optional<Player> getPlayer(String username);
    Optional<Player> getPlayer(UUID uuid);
    int getPlayerCount();
    Collection<RegisteredServer> getAllServers();
    ChannelRegistrar getChannelRegistrar();
    EventManager getEventManager();
    CommandManager getCommandManager();
    PluginManager getPluginManager();
    Scheduler getScheduler();
    ProxyConfig getConfiguration();
    ProxyVersion getVersion();
}
