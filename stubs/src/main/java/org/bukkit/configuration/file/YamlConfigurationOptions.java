/* Stand-in for the Paper API: how a YamlConfiguration is saved. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
    public YamlConfigurationOptions header(String value) { this.header = value; return this; }
}
