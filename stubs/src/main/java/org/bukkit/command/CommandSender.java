/* Stand-in for the Bukkit API type org.bukkit.command.CommandSender, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

import java.util.Set;

import org.bukkit.permissions.PermissionAttachmentInfo;

/** Anyone who can run a command and read the answer: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);

    /** True when the node has an explicit value for this sender (not merely a default). */
    boolean isPermissionSet(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
