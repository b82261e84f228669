/* Stand-in for the Vault plugin (host side): present so that plugins hook into it; providers go to the services manager. */
package com.belrezo.stub.paper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    public static PluginDescriptionFile description() {
        return new PluginDescriptionFile(new ByteArrayInputStream(
                ("name: Vault\nversion: 1.7.3\nmain: " + VaultPlugin.class.getName()).getBytes(StandardCharsets.UTF_8)));
    }
}
