/* Stand-in for the Paper API: the server's table of commands by label. */
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Map<String, Command> getKnownCommands();
}
