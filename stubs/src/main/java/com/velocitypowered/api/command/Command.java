/* Stand-in for the Velocity API: the root of every command type. */
package com.velocitypowered.api.command;

public interface Command {}
