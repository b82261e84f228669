/* Stand-in for the Velocity API: a command run with an invocation, with suggestions. */
package com.velocitypowered.api.command;

import java.util.List;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {
    void execute(I invocation);
    default List<String> suggest(I invocation) { return List.of(); }
}
