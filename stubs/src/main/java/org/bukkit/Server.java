/* Stand-in for the Paper API: the server as its plugins see it. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only some of Paper's Server methods and, unlike Paper, does not extend
 * ForwardingAudience.
 */
public interface Server extends PluginMessageRecipient {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    PluginManager getPluginManager();
    PluginCommand getPluginCommand(String name);
    CommandMap getCommandMap();
    Messenger getMessenger();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
}
