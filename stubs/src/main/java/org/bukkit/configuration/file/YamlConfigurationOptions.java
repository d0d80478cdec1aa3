// Stand-in for the Paper API, not the real one.
package org.bukkit.configuration.file;

/**
 * Keeps only a header and the copyDefaults flag, unlike Bukkit's options, which also hold indent,
 * width and the configuration they belong to.
 */
public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() { return header; }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }
}
