/*
 * Static permission and claim checks for administrative inbox and package actions. Each permission
 * check passes on one of the broad admin nodes or on a more specific node. The claim check
 * combines COD state, backend usability and package compatibility, all read from other managers.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.InternalMailType;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Centralized grants for administrative package/inbox operations. */
public final class AdminPackageAccess {
    private AdminPackageAccess() {}

    /**
     * Any one of the four nodes grants inbox editing; a null actor is denied.
     */
    public static boolean canEditPlayerInbox(Player actor) {
        return actor != null && (actor.hasPermission("mailboxgui.admin") || actor.hasPermission("mailboxgui.admin.tools.*")
                || actor.hasPermission("mailboxgui.admin.tools.inboxcheck.*")
                || actor.hasPermission("mailboxgui.admin.tools.inboxcheck.edit"));
    }

    public static boolean canInspectSharedInbox(Player actor) {
        return sharedPermission(actor, "mailboxgui.admin.admininbox.open");
    }

    public static boolean canClaimSharedInbox(Player actor) {
        return sharedPermission(actor, "mailboxgui.admin.admininbox.claim");
    }

    /**
     * A shared inbox action passes on the admin root, the tools wildcard, the admin inbox node, or
     * the node passed in for that action.
     */
    private static boolean sharedPermission(Player actor, String permission) {
        return actor != null && (actor.hasPermission("mailboxgui.admin") || actor.hasPermission("mailboxgui.admin.tools.*")
                || actor.hasPermission("mailboxgui.admin.admininbox") || actor.hasPermission(permission));
    }

    /**
     * By operator precedence this is true if isCodPackage holds, or if the metadata says
     * COD_PACKAGE and the package is neither accepted nor returned.
     */
    public static boolean pendingCod(MailboxGUIPlugin plugin, ItemStack item) {
        PackageManager packages = plugin.getPackageManager();
        return packages.isCodPackage(item) || plugin.getMailMetadataManager().getMailType(item)
                == InternalMailType.COD_PACKAGE && !packages.isAcceptedCodPackage(item)
                && !packages.isReturnedCodPackage(item);
    }

    /**
     * Pending COD packages and packages unusable on this backend are refused outright. Otherwise a
     * fully claimable package passes, and an unsupported one passes only under the admin or player
     * partial-claim rule.
     */
    public static boolean allowsContentClaim(MailboxGUIPlugin plugin, ItemStack item, boolean administrative) {
        PackageManager packages = plugin.getPackageManager();
        if (pendingCod(plugin, item)) return false;
        if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item)) return false;
        return packages.checkPackageCompatibility(item).claimable() || (administrative
                ? packages.canAdminPartiallyClaimUnsupportedPackage(item)
                : packages.canPartiallyClaimUnsupportedPackage(item));
    }
}
