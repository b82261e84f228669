/* Stand-in for the Velocity API: a namespace:name channel identifier. */
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) { this.namespace = namespace; this.name = name; }

    /**
     * This stub takes namespace and name as given, while Velocity rejects an empty or invalid
     * namespace or name.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("Identifier must be namespace:name: " + identifier);
        return create(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    @Override public String getId() { return namespace + ":" + name; }
    @Override public boolean equals(Object o) { return o instanceof MinecraftChannelIdentifier m && m.getId().equals(getId()); }
    @Override public int hashCode() { return Objects.hash(namespace, name); }
    @Override public String toString() { return getId(); }
}
