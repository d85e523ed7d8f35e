/* Stand-in for the Bukkit API type org.bukkit.permissions.Permission, which no registry here serves: only the members MailboxGUI and the stand-in server use. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A permission a plug-in declared in plugin.yml: its default holders and the child nodes it grants
 * (true) or denies (false) along with itself.
 */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        this.children = new LinkedHashMap<>(children == null ? Map.of() : children);
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
