/* Host side of the stand-ins: carries one plugin message for a player between the proxy and a backend. */
package com.belrezo.stub;

import java.util.UUID;

@FunctionalInterface
public interface Link {
    void deliver(UUID player, String channel, byte[] data);
}
