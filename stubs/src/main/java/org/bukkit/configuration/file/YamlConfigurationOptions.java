/* Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of one YamlConfiguration: whether defaults are written out, the header and footer
 * comment lines, and whether comments are read when loading.
 */
public class YamlConfigurationOptions {
    /**
     * Bukkit's indent, width and path-separator settings do not exist in this stub.
     */
    private boolean copyDefaults;
    private boolean parseComments = true;
    private List<String> header = List.of();
    private List<String> footer = List.of();

    YamlConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }

    /** Header lines: a null entry is a blank line, "" an empty comment line. */
    public List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? List.of() : new ArrayList<>(value);
        return this;
    }

    /** The older single-string header form, one comment line per text line. */
    public YamlConfigurationOptions header(String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\r?\n")));
    }

    public List<String> getFooter() {
        return Collections.unmodifiableList(footer);
    }

    public YamlConfigurationOptions setFooter(List<String> value) {
        this.footer = value == null ? List.of() : new ArrayList<>(value);
        return this;
    }
}
