/* Stand-in for the Velocity API: who ran a command and with which arguments. */
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {
    CommandSource source();
    T arguments();
}
