/* Stand-in for the Bukkit API type org.bukkit.permissions.PermissionAttachmentInfo, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.permissions;

/** One effective permission of a sender, as listed by CommandSender.getEffectivePermissions(). */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
