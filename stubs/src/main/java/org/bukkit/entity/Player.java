/* Stand-in for the Paper API: an online player. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends OfflinePlayer, CommandSender, PluginMessageRecipient {
    @Override
    String getName();
    String getLocale();
}
