/* Stand-in for the Velocity API: the client settings a player sent. */
package com.velocitypowered.api.proxy.player;

import java.util.Locale;

public interface PlayerSettings {
    Locale getLocale();
}
