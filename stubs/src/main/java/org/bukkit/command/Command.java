/* Stand-in for the Paper API: a named command with an optional permission. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * This stub gives no suggestions, while Bukkit suggests matching online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
