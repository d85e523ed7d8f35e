/* Stand-in for the Bukkit API type org.bukkit.configuration.ConfigurationSection, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A node of a configuration tree addressed by dotted paths ("a.b.c"). Values set by a caller are
 * kept as given; maps read from a file become nested sections.
 */
public interface ConfigurationSection {

    /** Keys of this section in insertion order; with deep, nested section keys as dotted paths too. */
    Set<String> getKeys(boolean deep);

    /** Key (or dotted path when deep) to value, in insertion order. */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    /** With ignoreDefault false a value that exists only in the defaults counts too. */
    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    /** Last path element of this section; "" for the root. */
    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the path together with its comments. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    /** Nested maps become nested sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    boolean isList(String path);

    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    boolean isItemStack(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** The section at this path in the root's defaults, or null. */
    ConfigurationSection getDefaultSection();

    void addDefault(String path, Object value);

    /** Comment lines above the key: a null entry is a blank line, "" an empty comment line. */
    List<String> getComments(String path);

    /** Comment lines after the value on the key's line. */
    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
