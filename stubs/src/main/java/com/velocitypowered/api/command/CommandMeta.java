/* Stand-in for the Velocity API: the aliases a command is registered under. */
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);
        CommandMeta build();
    }
}
