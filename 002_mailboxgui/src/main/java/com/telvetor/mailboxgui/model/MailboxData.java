/*
 * Holds one player's mailbox state: the physical chest-and-sign mailboxes they have placed, a
 * fixed 144-slot inbox with an overflow queue, pending-delivery counters and notification
 * settings. Registration is derived, so it reads true only while the flag is set and at least one
 * mailbox exists, and removing the last mailbox clears the flag. Every write through
 * setInboxContents passes through compactAndNormalizeInboxSize. That step drops empty slots, packs
 * items to the front and moves anything past 144 into the queue, so the array always has 144
 * slots. flushQueuedInboxItems later moves queued items back into free slots from the queue head.
 */
package com.telvetor.mailboxgui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class MailboxData {

    public static final int INBOX_PAGE_SIZE = 36;
    public static final int MAX_INBOX_PAGES = 4;
    /**
     * 36 slots times 4 pages gives 144; every inbox array this class builds has exactly this
     * length.
     */
    public static final int MAX_INBOX_ITEMS = INBOX_PAGE_SIZE * MAX_INBOX_PAGES;

    private final UUID ownerUuid;
    /**
     * Starts at 0 and can only be set to a non-negative value.
     */
    private long storageRevision;
    private String lastKnownName;
    /**
     * Raw flag only; isRegistered also requires a non-empty mailbox list, so this alone does not
     * mean the player is registered.
     */
    private boolean registered;

    /**
     * Index 0 is the primary mailbox that the single-location getters and setters read and write.
     */
    private final List<PhysicalMailbox> mailboxes;

    /**
     * Always MAX_INBOX_ITEMS long, and packed from slot 0 with no gaps after each write through
     * setInboxContents.
     */
    private ItemStack[] inboxContents;
    /**
     * Holds only non-null, non-air clones; flushQueuedInboxItems takes items from the head of this
     * list.
     */
    private final List<ItemStack> queuedInboxItems;

    /**
     * Per-kind delivery counters, kept separately for player and admin deliveries; they rise one
     * at a time with no upper bound and are all zeroed by clearPendingNotifications, which leaves
     * visualNotificationPending untouched.
     */
    private int pendingLetters;
    private int pendingPackages;
    private int pendingMoney;
    private int pendingAdminLetters;
    private int pendingAdminPackages;
    private int pendingAdminMoney;
    private boolean visualNotificationPending;
    /**
     * Never null: both the constructor and the setter substitute SIMPLE for null.
     */
    private NotificationOfflineMode offlineNotificationMode;
    private boolean onlineNotificationsEnabled;
    private boolean onlineNotificationSoundEnabled;
    private boolean sharedAdminInboxNotificationsEnabled;
    private boolean mailboxKitNotificationsEnabled;
    private int mailboxKitUses;

    /**
     * New data starts unregistered with no mailboxes, an empty 144-slot inbox and zero counters.
     * Offline mode is SIMPLE, online notifications and their sound are on, shared-admin-inbox
     * notifications are off and kit notifications are on.
     */
    public MailboxData(UUID ownerUuid, String lastKnownName) {
        this.ownerUuid = ownerUuid;
        this.lastKnownName = lastKnownName;
        this.registered = false;

        this.mailboxes = new ArrayList<>();

        this.inboxContents = new ItemStack[MAX_INBOX_ITEMS];
        this.queuedInboxItems = new ArrayList<>();

        this.pendingLetters = 0;
        this.pendingPackages = 0;
        this.pendingMoney = 0;
        this.pendingAdminLetters = 0;
        this.pendingAdminPackages = 0;
        this.pendingAdminMoney = 0;
        this.visualNotificationPending = false;
        this.offlineNotificationMode = NotificationOfflineMode.SIMPLE;
        this.onlineNotificationsEnabled = true;
        this.onlineNotificationSoundEnabled = true;
        this.sharedAdminInboxNotificationsEnabled = false;
        this.mailboxKitNotificationsEnabled = true;
        this.mailboxKitUses = 0;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public long getStorageRevision() {
        return storageRevision;
    }

    /**
     * A negative value throws IllegalArgumentException and the old revision stays in place.
     */
    public void setStorageRevision(long storageRevision) {
        if (storageRevision < 0L) {
            throw new IllegalArgumentException("Storage revision cannot be negative.");
        }
        this.storageRevision = storageRevision;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public boolean isRegistered() {
        // A true flag with no mailboxes still reports unregistered, e.g. after setRegistered(true)
        // on fresh data.
        return registered && !mailboxes.isEmpty();
    }

    /**
     * Setting false also drops every mailbox; setting true keeps the list as is, so the player
     * stays unregistered until one is added.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
        if (!registered) {
            mailboxes.clear();
        }
    }

    public List<PhysicalMailbox> getMailboxes() {
        // Read-only view backed by the live list, so later adds and removals show through it.
        return Collections.unmodifiableList(mailboxes);
    }

    public int getMailboxCount() {
        return mailboxes.size();
    }

    public void addMailbox(Location chestLocation, Location signLocation) {
        // Adding any mailbox marks the player registered; a block already in use is added as a
        // further entry, since no lookup is done first.
        mailboxes.add(new PhysicalMailbox(chestLocation, signLocation));
        this.registered = true;
    }

    public void addMailbox(
            String chestWorldName,
            int chestX,
            int chestY,
            int chestZ,
            String signWorldName,
            int signX,
            int signY,
            int signZ
    ) {
        // Delegates with no server id or display name.
        addMailbox(chestWorldName, chestX, chestY, chestZ, signWorldName, signX, signY, signZ, null, null);
    }

    public void addMailbox(
            String chestWorldName,
            int chestX,
            int chestY,
            int chestZ,
            String signWorldName,
            int signX,
            int signY,
            int signZ,
            String serverId,
            String serverDisplayName
    ) {
        // Built from world names and block coordinates, so the worlds need not be loaded yet;
        // PhysicalMailbox turns them into Location objects when first asked.
        mailboxes.add(new PhysicalMailbox(
                chestWorldName,
                chestX,
                chestY,
                chestZ,
                signWorldName,
                signX,
                signY,
                signZ,
                serverId,
                serverDisplayName
        ));
        this.registered = true;
    }

    public boolean hasMailboxChest(Location location) {
        for (PhysicalMailbox mailbox : mailboxes) {
            // Matches by world name and block coordinates through sameBlock, so a null location or
            // one without a world never matches.
            if (sameBlock(mailbox.getChestLocation(), location)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMailboxSign(Location location) {
        for (PhysicalMailbox mailbox : mailboxes) {
            if (sameBlock(mailbox.getSignLocation(), location)) {
                return true;
            }
        }
        return false;
    }

    public boolean removeMailboxByChest(Location location) {
        // removeIf drops every mailbox whose chest is on that block, not only the first.
        boolean removed = mailboxes.removeIf(mailbox -> sameBlock(mailbox.getChestLocation(), location));
        // Runs even when nothing was removed, so calling this on empty data also clears the flag.
        if (mailboxes.isEmpty()) {
            this.registered = false;
        }
        return removed;
    }

    public boolean removeMailboxBySign(Location location) {
        // Same rule as removeMailboxByChest, keyed on the sign block.
        boolean removed = mailboxes.removeIf(mailbox -> sameBlock(mailbox.getSignLocation(), location));
        if (mailboxes.isEmpty()) {
            this.registered = false;
        }
        return removed;
    }

    public boolean removeMailboxAtIndex(int index) {
        // An out-of-range index, including any index on an empty list, returns false without
        // touching the registration flag.
        if (index < 0 || index >= mailboxes.size()) {
            return false;
        }

        mailboxes.remove(index);
        if (mailboxes.isEmpty()) {
            this.registered = false;
        }
        return true;
    }

    public Location getChestLocation() {
        // Primary mailbox is index 0; null when the player has none or when its world is not
        // loaded.
        return mailboxes.isEmpty() ? null : mailboxes.get(0).getChestLocation();
    }

    public void setChestLocation(Location chestLocation) {
        // Adds an empty placeholder first if the list is empty so that index 0 exists; that
        // placeholder's sign stays unset until setSignLocation is called.
        ensurePrimaryMailbox();
        mailboxes.get(0).setChestLocation(chestLocation);
        this.registered = true;
    }

    public Location getSignLocation() {
        return mailboxes.isEmpty() ? null : mailboxes.get(0).getSignLocation();
    }

    public void setSignLocation(Location signLocation) {
        ensurePrimaryMailbox();
        mailboxes.get(0).setSignLocation(signLocation);
        this.registered = true;
    }

    public ItemStack[] getInboxContents() {
        // Returns the live array, not a copy, so a caller writing into it changes the inbox
        // directly; addInboxItem relies on this before it re-packs. A null or empty array is
        // replaced by a blank 144-slot one.
        if (inboxContents == null || inboxContents.length == 0) {
            inboxContents = new ItemStack[MAX_INBOX_ITEMS];
        }

        return inboxContents;
    }

    public void setInboxContents(ItemStack[] inboxContents) {
        // Null or empty input wipes the inbox to 144 empty slots and leaves the overflow queue
        // untouched.
        if (inboxContents == null || inboxContents.length == 0) {
            this.inboxContents = new ItemStack[MAX_INBOX_ITEMS];
            return;
        }

        // Example: a 200-slot array holding 150 real items becomes 144 items in slots 0 to 143,
        // and the last 6 move to the queue.
        this.inboxContents = compactAndNormalizeInboxSize(inboxContents);
    }

    public void compactInboxContents() {
        // Re-packs the current inbox so that gaps left by removed items close up while the items
        // keep their relative order.
        this.inboxContents = compactAndNormalizeInboxSize(getInboxContents());
    }

    public int getPendingLetters() {
        return pendingLetters;
    }

    public void setPendingLetters(int pendingLetters) {
        this.pendingLetters = pendingLetters;
    }

    public int getPendingPackages() {
        return pendingPackages;
    }

    public void setPendingPackages(int pendingPackages) {
        this.pendingPackages = pendingPackages;
    }

    public int getPendingMoney() {
        return pendingMoney;
    }

    public void setPendingMoney(int pendingMoney) {
        this.pendingMoney = pendingMoney;
    }

    public int getPendingAdminLetters() {
        return pendingAdminLetters;
    }

    public void setPendingAdminLetters(int pendingAdminLetters) {
        this.pendingAdminLetters = pendingAdminLetters;
    }

    public int getPendingAdminPackages() {
        return pendingAdminPackages;
    }

    public void setPendingAdminPackages(int pendingAdminPackages) {
        this.pendingAdminPackages = pendingAdminPackages;
    }

    public int getPendingAdminMoney() {
        return pendingAdminMoney;
    }

    public void setPendingAdminMoney(int pendingAdminMoney) {
        this.pendingAdminMoney = pendingAdminMoney;
    }

    public void incrementPendingLetters() {
        pendingLetters++;
    }

    public void incrementPendingPackages() {
        pendingPackages++;
    }

    public void incrementPendingMoney() {
        pendingMoney++;
    }

    public void incrementPendingAdminLetters() {
        pendingAdminLetters++;
    }

    public void incrementPendingAdminPackages() {
        pendingAdminPackages++;
    }

    public void incrementPendingAdminMoney() {
        pendingAdminMoney++;
    }

    public void clearPendingNotifications() {
        pendingLetters = 0;
        pendingPackages = 0;
        pendingMoney = 0;
        pendingAdminLetters = 0;
        pendingAdminPackages = 0;
        pendingAdminMoney = 0;
    }

    public boolean hasVisualNotificationPending() {
        return visualNotificationPending;
    }

    public void setVisualNotificationPending(boolean visualNotificationPending) {
        this.visualNotificationPending = visualNotificationPending;
    }

    public NotificationOfflineMode getOfflineNotificationMode() {
        return offlineNotificationMode == null ? NotificationOfflineMode.SIMPLE : offlineNotificationMode;
    }

    public void setOfflineNotificationMode(NotificationOfflineMode offlineNotificationMode) {
        this.offlineNotificationMode = offlineNotificationMode == null
                ? NotificationOfflineMode.SIMPLE
                : offlineNotificationMode;
    }

    public boolean isOnlineNotificationsEnabled() {
        return onlineNotificationsEnabled;
    }

    public void setOnlineNotificationsEnabled(boolean onlineNotificationsEnabled) {
        this.onlineNotificationsEnabled = onlineNotificationsEnabled;
    }

    public boolean isOnlineNotificationSoundEnabled() {
        return onlineNotificationSoundEnabled;
    }

    public void setOnlineNotificationSoundEnabled(boolean onlineNotificationSoundEnabled) {
        this.onlineNotificationSoundEnabled = onlineNotificationSoundEnabled;
    }

    public boolean isSharedAdminInboxNotificationsEnabled() {
        return sharedAdminInboxNotificationsEnabled;
    }

    public void setSharedAdminInboxNotificationsEnabled(boolean sharedAdminInboxNotificationsEnabled) {
        this.sharedAdminInboxNotificationsEnabled = sharedAdminInboxNotificationsEnabled;
    }

    public boolean isMailboxKitNotificationsEnabled() {
        return mailboxKitNotificationsEnabled;
    }

    public void setMailboxKitNotificationsEnabled(boolean mailboxKitNotificationsEnabled) {
        this.mailboxKitNotificationsEnabled = mailboxKitNotificationsEnabled;
    }

    public int getMailboxKitUses() {
        return mailboxKitUses;
    }

    public void setMailboxKitUses(int mailboxKitUses) {
        // Negative counts are clamped, so setMailboxKitUses(-3) stores 0.
        this.mailboxKitUses = Math.max(0, mailboxKitUses);
    }

    public void clearMailbox() {
        // Same effect as setRegistered(false); the inbox, queue and counters are kept.
        this.registered = false;
        this.mailboxes.clear();
    }

    public int getInboxPageCount() {
        // Ceiling of the slot count over 36, at least 1; every assignment makes the array 144
        // long, so this gives 144 / 36 = 4.
        return Math.max(1, (int) Math.ceil(getInboxContents().length / (double) INBOX_PAGE_SIZE));
    }

    public List<ItemStack> getQueuedInboxItems() {
        // Returns clones in queue order, skipping null or air, in a list callers cannot modify, so
        // editing the result never alters the queue.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : queuedInboxItems) {
            if (item != null && !item.getType().isAir()) {
                copy.add(item.clone());
            }
        }

        return Collections.unmodifiableList(copy);
    }

    public int getQueuedInboxCount() {
        // Counts only non-null, non-air entries, matching what getQueuedInboxItems returns.
        int count = 0;
        for (ItemStack item : queuedInboxItems) {
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }

        return count;
    }

    public void setQueuedInboxItems(List<ItemStack> items) {
        // Replaces the whole queue, and null leaves it empty; each accepted item is cloned, so
        // later edits to the caller's stacks do not reach the queue.
        queuedInboxItems.clear();
        if (items == null) {
            return;
        }

        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                queuedInboxItems.add(item.clone());
            }
        }
    }

    public boolean flushQueuedInboxItems() {
        // Returns false at once when there is nothing to move.
        if (queuedInboxItems.isEmpty()) {
            return false;
        }

        // Works on a copy of the array, so the live inbox changes only through setInboxContents.
        ItemStack[] contents = getInboxContents().clone();
        boolean changed = false;
        // Fills free slots front to back with items taken from the queue head, stopping when
        // either the slots or the queue run out. Example: 140 items in slots 0 to 139 and 6 queued
        // puts the first 4 in slots 140 to 143 and leaves 2 queued.
        for (int slot = 0; slot < contents.length && !queuedInboxItems.isEmpty(); slot++) {
            if (contents[slot] == null || contents[slot].getType().isAir()) {
                contents[slot] = queuedInboxItems.remove(0);
                changed = true;
            }
        }

        // With no free slot nothing moves, the queue stays intact and false is returned.
        if (changed) {
            setInboxContents(contents);
        }

        return changed;
    }

    public boolean addInboxItem(ItemStack item) {
        // Null or air is refused with false; any real item returns true, whether it lands in the
        // inbox or in the queue.
        if (item == null || item.getType().isAir()) {
            return false;
        }

        ItemStack[] contents = getInboxContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null || contents[i].getType().isAir()) {
                // The first empty slot receives the caller's stack itself; setInboxContents then
                // re-packs the array and clones every item into a new one.
                contents[i] = item;
                setInboxContents(contents);
                return true;
            }
        }

        // A full inbox sends a clone to the end of the queue, to be moved in later by
        // flushQueuedInboxItems.
        queuedInboxItems.add(item.clone());
        return true;
    }

    private void ensurePrimaryMailbox() {
        if (mailboxes.isEmpty()) {
            // Placeholder with no locations, so setChestLocation and setSignLocation have an index
            // 0 to write to.
            mailboxes.add(new PhysicalMailbox(null, null));
        }
    }

    private ItemStack[] compactAndNormalizeInboxSize(ItemStack[] source) {
        List<ItemStack> compactedItems = new ArrayList<>();
        // Keeps only non-null, non-air items, cloned and in their original order, which closes the
        // gaps between them.
        for (ItemStack item : source) {
            if (item != null && !item.getType().isAir()) {
                compactedItems.add(item.clone());
            }
        }
        // Overflow is taken from the end, so the queue receives the last items in reverse: with
        // 146 items, item 146 is queued and then item 145.
        while (compactedItems.size() > MAX_INBOX_ITEMS) {
            queuedInboxItems.add(compactedItems.remove(compactedItems.size() - 1));
        }

        // Fresh 144-slot array with the kept items at the front and nulls after them.
        ItemStack[] normalized = new ItemStack[MAX_INBOX_ITEMS];
        for (int i = 0; i < compactedItems.size(); i++) {
            normalized[i] = compactedItems.get(i);
        }

        return normalized;
    }

    private boolean sameBlock(Location a, Location b) {
        // A null location or a missing world on either side gives false instead of an exception.
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) {
            return false;
        }

        // Compares world names rather than World objects, plus block coordinates, so x values of
        // 10.2 and 10.9 fall in the same block.
        return a.getWorld().getName().equals(b.getWorld().getName())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * One placed mailbox, made of a chest block and a sign block. Each is kept both as a cached
     * Location and as a world name with block coordinates, alongside an optional server id and
     * display name. The stored form lets a mailbox exist before its world is loaded; the getters
     * build a Location from it when first asked and cache it.
     */
    public static class PhysicalMailbox {
        private Location chestLocation;
        private Location signLocation;
        private String chestWorldName;
        private int chestX;
        private int chestY;
        private int chestZ;
        private String signWorldName;
        private int signX;
        private int signY;
        private int signZ;
        private String serverId;
        private String serverDisplayName;

        public PhysicalMailbox(Location chestLocation, Location signLocation) {
            // Goes through the setters, so the world name and coordinates are filled from each
            // Location that has a world.
            setChestLocation(chestLocation);
            setSignLocation(signLocation);
        }

        public PhysicalMailbox(
                String chestWorldName,
                int chestX,
                int chestY,
                int chestZ,
                String signWorldName,
                int signX,
                int signY,
                int signZ
        ) {
            // No server owner; both server fields end up null.
            this(chestWorldName, chestX, chestY, chestZ, signWorldName, signX, signY, signZ, null, null);
        }

        public PhysicalMailbox(
                String chestWorldName,
                int chestX,
                int chestY,
                int chestZ,
                String signWorldName,
                int signX,
                int signY,
                int signZ,
                String serverId,
                String serverDisplayName
        ) {
            this.chestWorldName = chestWorldName;
            this.chestX = chestX;
            this.chestY = chestY;
            this.chestZ = chestZ;
            this.signWorldName = signWorldName;
            this.signX = signX;
            this.signY = signY;
            this.signZ = signZ;
            // Server values are trimmed by setNetworkOwner; the chest and sign Location fields
            // stay null until a getter resolves them.
            setNetworkOwner(serverId, serverDisplayName);
        }

        public Location getChestLocation() {
            // A cached Location is returned as is, even if its world has since unloaded.
            if (chestLocation != null) {
                return chestLocation;
            }

            // A null or blank world name, as in the placeholder mailbox, gives null.
            if (chestWorldName == null || chestWorldName.isBlank()) {
                return null;
            }

            // Bukkit.getWorld returns null for a world that is not loaded; nothing is cached then,
            // so a later call tries again.
            World world = Bukkit.getWorld(chestWorldName);
            if (world == null) {
                return null;
            }

            // Block coordinates become a Location at the block's corner, cached for later calls.
            this.chestLocation = new Location(world, chestX, chestY, chestZ);
            return chestLocation;
        }

        public void setChestLocation(Location chestLocation) {
            // A null Location, or one with no world, clears the cache but keeps the stored name
            // and coordinates, so the getter can rebuild the earlier position from them.
            this.chestLocation = chestLocation;
            if (chestLocation != null && chestLocation.getWorld() != null) {
                this.chestWorldName = chestLocation.getWorld().getName();
                // Block coordinates are floored, e.g. an x of -0.5 is stored as -1.
                this.chestX = chestLocation.getBlockX();
                this.chestY = chestLocation.getBlockY();
                this.chestZ = chestLocation.getBlockZ();
            }
        }

        public Location getSignLocation() {
            // Same lazy resolution and caching as getChestLocation, for the sign.
            if (signLocation != null) {
                return signLocation;
            }

            if (signWorldName == null || signWorldName.isBlank()) {
                return null;
            }

            World world = Bukkit.getWorld(signWorldName);
            if (world == null) {
                return null;
            }

            this.signLocation = new Location(world, signX, signY, signZ);
            return signLocation;
        }

        public void setSignLocation(Location signLocation) {
            // Same rule as setChestLocation: null or world-less input keeps the stored sign name
            // and coordinates.
            this.signLocation = signLocation;
            if (signLocation != null && signLocation.getWorld() != null) {
                this.signWorldName = signLocation.getWorld().getName();
                this.signX = signLocation.getBlockX();
                this.signY = signLocation.getBlockY();
                this.signZ = signLocation.getBlockZ();
            }
        }

        public String getChestWorldName() {
            // The stored world name, which can be set even while getChestLocation returns null
            // because that world is not loaded.
            return chestWorldName;
        }

        public int getChestX() {
            return chestX;
        }

        public int getChestY() {
            return chestY;
        }

        public int getChestZ() {
            return chestZ;
        }

        public String getSignWorldName() {
            return signWorldName;
        }

        public int getSignX() {
            return signX;
        }

        public int getSignY() {
            return signY;
        }

        public int getSignZ() {
            return signZ;
        }

        public String getServerId() {
            return serverId;
        }

        public String getServerDisplayName() {
            return serverDisplayName;
        }

        public void setNetworkOwner(String serverId, String serverDisplayName) {
            // Null stays null and other values are trimmed, so a blank string becomes an empty
            // string rather than null.
            this.serverId = serverId == null ? null : serverId.trim();
            this.serverDisplayName = serverDisplayName == null ? null : serverDisplayName.trim();
        }
    }
}
