/* Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile, which no registry here serves: only the members MailboxGUI, the shaded bStats Metrics and the stand-in server call. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml says about it: name, main class, version, commands, permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    /** Reads plugin.yml; fails when name, main or version is missing, as the real loader does. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException error) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML: " + error.getMessage());
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is empty or not a mapping");
        }
        // The name is taken as written in this stub, whereas Bukkit rejects a name with characters
        // outside letters, digits, spaces, underscores, dots and hyphens, and replaces spaces with
        // underscores.
        this.name = required(map, "name");
        // Any main class is accepted here, whereas Bukkit refuses a main class within the
        // org.bukkit package namespace.
        this.main = required(map, "main");
        this.version = required(map, "version");
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(String.valueOf(map.get("author")));
        }
        authorList.addAll(strings(map.get("authors")));
        this.authors = List.copyOf(authorList);
        this.commands = readCommands(map.get("commands"));
        this.permissions = readPermissions(map.get("permissions"));
    }

    /** For the stand-ins of optional plug-ins, which have no plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.authors = List.of();
        this.commands = Map.of();
        this.permissions = List.of();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    /** Command name to its plugin.yml settings (aliases, usage, description...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined in plugin.yml");
        }
        return String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable<?> values) {
            for (Object entry : values) {
                result.add(String.valueOf(entry));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return List.copyOf(result);
    }

    private static Map<String, Map<String, Object>> readCommands(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, setting) -> settings.put(String.valueOf(key), setting));
                }
                result.put(String.valueOf(entry.getKey()), settings);
            }
        }
        return result;
    }

    /** Children may be a map of node to true/false, or a plain list (all true). */
    private static List<Permission> readPermissions(Object value) throws InvalidDescriptionException {
        List<Permission> result = new ArrayList<>();
        if (!(value instanceof Map<?, ?> map)) {
            return result;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String node = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            // Every permission without its own default gets OP in this stub, whereas Bukkit takes
            // that fallback from the top-level default-permission key of plugin.yml when it is
            // set.
            PermissionDefault defaultValue = PermissionDefault.OP;
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> settings) {
                Object rawDefault = settings.get("default");
                if (rawDefault != null) {
                    defaultValue = PermissionDefault.getByName(String.valueOf(rawDefault));
                    if (defaultValue == null) {
                        throw new InvalidDescriptionException("'default' of permission " + node + " is not valid: " + rawDefault);
                    }
                }
                Object rawChildren = settings.get("children");
                if (rawChildren instanceof Map<?, ?> childMap) {
                    childMap.forEach((child, granted) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT),
                            Boolean.parseBoolean(String.valueOf(granted))));
                } else {
                    for (String child : strings(rawChildren)) {
                        children.put(child.toLowerCase(Locale.ROOT), true);
                    }
                }
            }
            result.add(new Permission(node, defaultValue, children));
        }
        return result;
    }
}
