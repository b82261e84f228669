/*
 * Handles /pfadmin. A sender with pifu.admin can run reload, which re-reads config and language,
 * clears the balance cache and rebuilds the RPC client through BridgePlugin.reloadSettings();
 * anything else gets the usage line.
 */
package com.belrezo.bridge;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** {@code /pfadmin reload}. */
public final class BridgeAdminCommand implements CommandExecutor {

    private final BridgePlugin plugin;

    public BridgeAdminCommand(BridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pifu.admin")) {
            sender.sendMessage(plugin.messages().message(sender, "admin.no-permission"));
            return true;
        }
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            plugin.reloadSettings();
            // Read after the reload, so the reply is already in the new language.
            sender.sendMessage(plugin.messages().message(sender, "admin.reload-ok"));
            return true;
        }
        sender.sendMessage(plugin.messages().message(sender, "admin.usage-pfadmin"));
        return true;
    }
}
