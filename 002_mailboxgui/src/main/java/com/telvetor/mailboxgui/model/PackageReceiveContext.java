/*
 * Carries what a receive-confirm step needs: page, mail id, package item, source inbox,
 * admin-inbox route and whether entry claims apply. The shorter constructors chain to the full
 * one, which fills in defaults: a null source becomes PLAYER_INBOX and a null route becomes
 * ADMIN_TOOLS. The item is cloned in and out, and withPackageItem returns a new instance with
 * every other field unchanged.
 */
package com.telvetor.mailboxgui.model;

import org.bukkit.inventory.ItemStack;

public class PackageReceiveContext {

    /**
     * Distinguishes receive-confirm flows originating from a player's own inbox
     * versus the shared admin inbox.
     */
    public enum Source {
        PLAYER_INBOX,
        SHARED_ADMIN_INBOX
    }

    private final int page;
    private final String mailId;
    private final ItemStack packageItem;
    private final Source source;
    private final AdminInboxOpenRoute adminInboxRoute;
    private final boolean entryClaims;

    public PackageReceiveContext(int page, String mailId, ItemStack packageItem) {
        // With no source or route given, the context resolves to the player inbox, the ADMIN_TOOLS
        // route and no entry claims.
        this(page, mailId, packageItem, Source.PLAYER_INBOX, null);
    }

    public PackageReceiveContext(int page, String mailId, ItemStack packageItem, Source source) {
        this(page, mailId, packageItem, source, null);
    }

    public PackageReceiveContext(int page, String mailId, ItemStack packageItem, Source source,
        AdminInboxOpenRoute adminInboxRoute) {
        // Entry claims default to true exactly when the source is SHARED_ADMIN_INBOX; a null
        // source gives false here and becomes PLAYER_INBOX below.
        this(page, mailId, packageItem, source, adminInboxRoute, source == Source.SHARED_ADMIN_INBOX);
    }

    public PackageReceiveContext(int page, String mailId, ItemStack packageItem, Source source,
        AdminInboxOpenRoute adminInboxRoute, boolean entryClaims) {
        this.page = page;
        this.mailId = mailId;
        this.packageItem = packageItem == null ? null : packageItem.clone();
        this.source = source == null ? Source.PLAYER_INBOX : source;
        this.adminInboxRoute = adminInboxRoute == null ? AdminInboxOpenRoute.ADMIN_TOOLS : adminInboxRoute;
        this.entryClaims = entryClaims;
    }

    public boolean usesEntryClaims() {
        return entryClaims;
    }

    public PackageReceiveContext withPackageItem(ItemStack item) {
        // Carries the already-normalised source, route and claim flag into the copy, so only the
        // item changes.
        return new PackageReceiveContext(page, mailId, item, source, adminInboxRoute, entryClaims);
    }

    public int getPage() {
        return page;
    }

    public String getMailId() {
        return mailId;
    }

    public ItemStack getPackageItem() {
        return packageItem == null ? null : packageItem.clone();
    }

    public Source getSource() {
        return source;
    }

    public AdminInboxOpenRoute getAdminInboxRoute() {
        return adminInboxRoute;
    }

}
