/* Stand-in for the Velocity API: something plugin messages come from. */
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {}
