/* Stand-in for the Bukkit API type org.bukkit.permissions.PermissionDefault, which no registry here serves: only the members MailboxGUI and the stand-in server use. */
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a declared permission when nobody set it explicitly (plugin.yml "default:"). */
public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads the plugin.yml spellings (true, false, op, not op, !op...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null) {
            return null;
        }
        String normal = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (normal) {
            case "t", "true" -> TRUE;
            case "f", "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
