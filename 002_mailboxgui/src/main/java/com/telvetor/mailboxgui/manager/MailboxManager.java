/*
 * Keeps every non-NPC player's mailbox data in memory, keyed by owner UUID, loads and saves it
 * through MailDataManager, and answers which registered chest or sign belongs to whom. It also
 * tracks per-player click modes: self-register, self-unregister, admin register (with a target)
 * and admin unregister. Each start method clears the other modes, so a player's next block click
 * belongs to one flow. Register and unregister first run their checks, then change the data and
 * save it. After that they rewrite signs and notify the visual notification, session, Dynmap,
 * change-broadcaster and network-bridge helpers, and fire a MailboxRegistryChangedEvent. A repair
 * pass re-finds the block and sign of saved entries whose physical status is not loaded, then
 * renumbers their signs.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxRegistryChangedEvent;
import com.telvetor.mailboxgui.api.model.MailboxLocation;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MailboxManager {

    private final MailboxGUIPlugin plugin;
    private final MailDataManager mailDataManager;

    /**
     * One MailboxData per owner UUID and the only in-memory copy this class reads. It is filled by
     * loadAllMailboxes, getOrCreateData and cacheMailboxData, and emptied per player by
     * forgetPlayerData.
     */
    private final Map<UUID, MailboxData> mailboxDataMap = new HashMap<>();
    /**
     * The three mode sets below and adminRegisterModeTargets are kept disjoint per player by the
     * start methods. The stop methods only clear their own set.
     */
    private final Set<UUID> registrationModePlayers = new HashSet<>();
    private final Set<UUID> unregisterModePlayers = new HashSet<>();
    private final Set<UUID> adminUnregisterModePlayers = new HashSet<>();
    /**
     * One-shot flag set after a successful register, read and cleared by
     * consumeSuppressNextMailboxOpen. Adding the same UUID twice still yields only one
     * suppression.
     */
    private final Set<UUID> suppressNextMailboxOpenPlayers = new HashSet<>();

    /**
     * Maps admin player UUID -> target player UUID for admin registration mode.
     * When a player is in this map, their next right-click registers a chest
     * on behalf of the target player.
     */
    private final Map<UUID, UUID> adminRegisterModeTargets = new HashMap<>();

    public MailboxManager(MailboxGUIPlugin plugin, MailDataManager mailDataManager) {
        this.plugin         = plugin;
        this.mailDataManager = mailDataManager;
    }

    // === Data Loading / Saving ===

    public void loadAllMailboxes() {
        // Clearing first means any cached entry that is not reloaded from storage is dropped,
        // including one added by cacheMailboxData.
        mailboxDataMap.clear();

        int failedMailboxLoads = 0;
        int repairedMailboxRegistrations = 0;

        // NPC UUIDs are skipped here, so they never get a map entry from the loader.
        for (UUID uuid : mailDataManager.getKnownPlayerUuids()) {
            if (PlayerIdentityManager.isNpc(plugin, uuid)) {
                continue;
            }

            MailboxLoadResult result = mailDataManager.loadMailboxData(uuid);
            MailboxData data = result.getMailboxData();
            mailboxDataMap.put(uuid, data);
            // Summed across players for the single warning below. The count covers entries kept
            // despite a missing or unloaded world.
            failedMailboxLoads += result.getFailedMailboxCount();

            // Repair runs right after each load, and a changed player is saved at once so
            // corrected coordinates persist. The counter is per player, not per mailbox: one
            // player with two fixed mailboxes adds 1.
            if (repairSavedMailboxRegistrations(data)) {
                repairedMailboxRegistrations++;
                mailDataManager.saveMailboxData(data);
            }
        }

        // The plural is built by hand: 1 gives "entry" and 3 gives "entries". Nothing is logged
        // when the count is 0.
        if (failedMailboxLoads > 0) {
            plugin.getLogger().warning(
                    "Loaded " + failedMailboxLoads + " mailbox entr"
                            + (failedMailboxLoads == 1 ? "y" : "ies")
                            + " with missing or unloaded worlds. They were preserved and will work again when their worlds are loaded."
            );
        }

        if (repairedMailboxRegistrations > 0) {
            plugin.getLogger().info(
                    "Repaired saved physical mailbox registration data for "
                            + repairedMailboxRegistrations + " player entr"
                            + (repairedMailboxRegistrations == 1 ? "y." : "ies.")
            );
        }
    }

    public void saveAllMailboxes() {
        // Saves every cached player without checking for changes. The NPC check is repeated at
        // save time.
        for (MailboxData data : mailboxDataMap.values()) {
            if (PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) {
                continue;
            }
            mailDataManager.saveMailboxData(data);
        }
    }

    public Collection<MailboxData> getAllMailboxData() {
        // Returns a new unmodifiable list, so callers can't change the map through it. NPC owners
        // are filtered out.
        return mailboxDataMap.values().stream()
                .filter(data -> !PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid()))
                .toList();
    }

    public void cacheMailboxData(MailboxData data) {
        // Null data and NPC owners are ignored silently. Otherwise any existing entry for the same
        // owner is replaced.
        if (data == null || PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) {
            return;
        }

        mailboxDataMap.put(data.getOwnerUuid(), data);
    }

    /**
     * Loads from storage only on the first request for a UUID and then serves the cached object.
     * The name is refreshed on every call. Nothing is saved here, and NPC UUIDs throw instead of
     * getting data.
     */
    public MailboxData getOrCreateData(UUID uuid, String playerName) {
        if (PlayerIdentityManager.isNpc(plugin, uuid)) {
            throw new IllegalArgumentException("Citizens NPCs cannot own player mailbox data.");
        }

        MailboxData data = mailboxDataMap.computeIfAbsent(uuid,
                key -> mailDataManager.loadMailboxData(key).getMailboxData());
        data.setLastKnownName(playerName);
        return data;
    }

    public void suppressNextMailboxOpen(UUID uuid) {
        suppressNextMailboxOpenPlayers.add(uuid);
    }

    public boolean consumeSuppressNextMailboxOpen(UUID uuid) {
        // Returns true at most once per suppress call, because the remove also clears the flag.
        return suppressNextMailboxOpenPlayers.remove(uuid);
    }

    // === Registration Mode (player self-service) ===

    public boolean isInRegistrationMode(UUID uuid) {
        return registrationModePlayers.contains(uuid);
    }

    /**
     * Entering self-register mode leaves the player in no other mode.
     */
    public void startRegistrationMode(Player player) {
        UUID uuid = player.getUniqueId();
        registrationModePlayers.add(uuid);
        unregisterModePlayers.remove(uuid);
        adminUnregisterModePlayers.remove(uuid);
        adminRegisterModeTargets.remove(uuid);
    }

    public void stopRegistrationMode(UUID uuid) {
        registrationModePlayers.remove(uuid);
    }

    // === Admin Registration Mode (admin registers chest on behalf of a player) ===

    /**
     * Returns true if this player is currently in admin-register mode.
     */
    public boolean isInAdminRegisterMode(UUID uuid) {
        return adminRegisterModeTargets.containsKey(uuid);
    }

    /**
     * Returns the UUID of the target player whose mailbox the admin is registering,
     * or null if not in admin register mode.
     */
    public UUID getAdminRegisterTarget(UUID uuid) {
        return adminRegisterModeTargets.get(uuid);
    }

    /**
     * Starts admin-register mode: the next chest the admin right-clicks will be
     * registered as a mailbox for the given target player.
     */
    public void startAdminRegisterMode(Player admin, UUID targetUuid) {
        UUID uuid = admin.getUniqueId();
        // A second call for the same admin replaces the earlier target.
        adminRegisterModeTargets.put(uuid, targetUuid);
        // Stop any other modes the admin may be in; they shouldn't coexist
        registrationModePlayers.remove(uuid);
        unregisterModePlayers.remove(uuid);
        adminUnregisterModePlayers.remove(uuid);
    }

    /**
     * Stops admin-register mode for the given admin.
     */
    public void stopAdminRegisterMode(UUID uuid) {
        adminRegisterModeTargets.remove(uuid);
    }

    // === Unregister Mode (player self-service) ===

    public boolean isInUnregisterMode(UUID uuid) {
        return unregisterModePlayers.contains(uuid);
    }

    /**
     * Entering self-unregister mode clears the other three modes for this player.
     */
    public void startUnregisterMode(Player player) {
        UUID uuid = player.getUniqueId();
        unregisterModePlayers.add(uuid);
        registrationModePlayers.remove(uuid);
        adminUnregisterModePlayers.remove(uuid);
        adminRegisterModeTargets.remove(uuid);
    }

    public void stopUnregisterMode(UUID uuid) {
        unregisterModePlayers.remove(uuid);
    }

    // === Admin Unregister Mode ===

    public boolean isInAdminUnregisterMode(UUID uuid) {
        return adminUnregisterModePlayers.contains(uuid);
    }

    /**
     * Entering admin-unregister mode clears the other three modes for this player.
     */
    public void startAdminUnregisterMode(Player player) {
        UUID uuid = player.getUniqueId();
        adminUnregisterModePlayers.add(uuid);
        registrationModePlayers.remove(uuid);
        unregisterModePlayers.remove(uuid);
        adminRegisterModeTargets.remove(uuid);
    }

    public void stopAdminUnregisterMode(UUID uuid) {
        adminUnregisterModePlayers.remove(uuid);
    }

    // === Mailbox Count Rules ===

    public int getMaxMailboxesPerPlayer() {
        // The configured value is floored at 1: 0 or -3 both give 1, and a missing key gives 5.
        return Math.max(1, plugin.getConfig().getInt("mailbox.max-mailboxes-per-player", 5));
    }

    public boolean hasRegisteredMailbox(UUID uuid) {
        MailboxData data = mailboxDataMap.get(uuid);
        return data != null && data.isRegistered();
    }

    /**
     * A player with no cached data is allowed, since no mailboxes are counted for them. With max
     * 5, a count of 4 returns true and a count of 5 returns false.
     */
    public boolean canRegisterAnotherMailbox(UUID uuid) {
        MailboxData data = mailboxDataMap.get(uuid);
        if (data == null) {
            return true;
        }

        return data.getMailboxCount() < getMaxMailboxesPerPlayer();
    }

    // === Membership / Ownership ===

    public boolean isMailboxChest(Location location) {
        // Linear scan over every cached player; data that is not registered is skipped.
        return mailboxDataMap.values().stream()
                .filter(MailboxData::isRegistered)
                .anyMatch(data -> data.hasMailboxChest(location));
    }

    public boolean isMailboxSign(Location location) {
        return mailboxDataMap.values().stream()
                .filter(MailboxData::isRegistered)
                .anyMatch(data -> data.hasMailboxSign(location));
    }

    /**
     * Returns the first match in HashMap iteration order, or null when no registered data holds
     * that chest.
     */
    public UUID getOwnerByChest(Location location) {
        for (Map.Entry<UUID, MailboxData> entry : mailboxDataMap.entrySet()) {
            if (entry.getValue().isRegistered() && entry.getValue().hasMailboxChest(location)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Same scan as getOwnerByChest but by sign location; null when nothing matches.
     */
    public UUID getOwnerBySign(Location location) {
        for (Map.Entry<UUID, MailboxData> entry : mailboxDataMap.entrySet()) {
            if (entry.getValue().isRegistered() && entry.getValue().hasMailboxSign(location)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // === Registration (player self-service) ===

    public boolean registerMailbox(Player player, Block chestBlock) {
        UUID uuid = player.getUniqueId();
        // Data is fetched or created before any check. A player with no data therefore gets a
        // cached entry even when registration then fails.
        MailboxData data = getOrCreateData(uuid, player.getName());

        // Checks run in this order: limit, container block, chest already claimed, fence post,
        // attached sign, sign already claimed, then post office chest and sign. Each failure sends
        // one message and returns false before any data changes, and the player stays in
        // registration mode.
        if (!canRegisterAnotherMailbox(uuid)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-limit-reached")
                    .replace("%max%", String.valueOf(getMaxMailboxesPerPlayer())));
            return false;
        }

        if (!isValidSingleChest(chestBlock)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "invalid-mailbox-block"));
            return false;
        }

        if (isMailboxChest(chestBlock.getLocation())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-claimed"));
            return false;
        }

        // The fence post is required only for materials SignUtils treats as mailbox containers;
        // other valid containers skip this check.
        if (SignUtils.isMailboxContainerMaterial(chestBlock.getType()) && !SignUtils.hasFencePostBelow(chestBlock)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-fence-required"));
            return false;
        }

        Block signBlock = SignUtils.findAssociatedMailboxSign(chestBlock);
        if (signBlock == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "attached-sign-required"));
            return false;
        }

        if (isMailboxSign(signBlock.getLocation())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-sign-claimed"));
            return false;
        }

        // Prevent registering over an existing Post Office mailbox chest or sign
        if (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(chestBlock.getLocation())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-claimed"));
            return false;
        }
        if (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxSign(signBlock.getLocation())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-sign-claimed"));
            return false;
        }

        // The code takes the new entry as the last one in the list. It stamps that entry with the
        // current server id and display name, or "local" and "Local" when network mode is off.
        data.addMailbox(chestBlock.getLocation(), signBlock.getLocation());
        applyCurrentNetworkOwner(data.getMailboxes().get(data.getMailboxCount() - 1));
        data.setLastKnownName(player.getName());

        // The sign shows the player's name and the new count as its 1-based number, so a third
        // mailbox is labelled 3. The data is saved only after the sign is written.
        SignUtils.updateMailboxSign(plugin, signBlock, player.getName(), data.getMailboxCount());
        mailDataManager.saveMailboxData(data);

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(uuid);
        }

        // The next mailbox open for this player is skipped once, and registration mode ends only
        // here, on success.
        suppressNextMailboxOpen(uuid);
        stopRegistrationMode(uuid);
        refreshDynmapAfterRegister();
        publishMailboxDataChanged("player_register", uuid);
        fireRegistryEvent(MailboxRegistryChangedEvent.Action.REGISTERED, uuid, player.getName(),
                data.getMailboxCount(), chestBlock.getLocation());
        // With count 2 and max 5, the placeholders become 2 and 5.
        player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-registered")
                .replace("%count%", String.valueOf(data.getMailboxCount()))
                .replace("%max%", String.valueOf(getMaxMailboxesPerPlayer())));
        return true;
    }

    /**
     * Admin registration: register a chest as a mailbox for another player.
     *
     * @param admin       the admin performing the action
     * @param targetUuid  UUID of the player who will own this mailbox
     * @param chestBlock  the chest block to register
     * @return true if registration succeeded
     */
    public boolean adminRegisterMailbox(Player admin, UUID targetUuid, Block chestBlock) {
        // Unlike the self-service path, the target's data is never created here. An uncached
        // target returns false without any message to the admin.
        MailboxData targetData = mailboxDataMap.get(targetUuid);
        if (targetData == null) {
            return false;
        }

        // Falls back to the UUID string when no name is known; this name goes on the sign, the
        // event and the admin message.
        String targetName = targetData.getLastKnownName() != null
                ? targetData.getLastKnownName() : targetUuid.toString();

        // Same checks in the same order as registerMailbox, with every message sent to the admin.
        // On failure the admin stays in admin-register mode.
        if (!canRegisterAnotherMailbox(targetUuid)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-limit-reached")
                    .replace("%max%", String.valueOf(getMaxMailboxesPerPlayer())));
            return false;
        }

        if (!isValidSingleChest(chestBlock)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "invalid-mailbox-block"));
            return false;
        }

        if (isMailboxChest(chestBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-claimed"));
            return false;
        }

        if (SignUtils.isMailboxContainerMaterial(chestBlock.getType()) && !SignUtils.hasFencePostBelow(chestBlock)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-fence-required"));
            return false;
        }

        Block signBlock = SignUtils.findAssociatedMailboxSign(chestBlock);
        if (signBlock == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "attached-sign-required"));
            return false;
        }

        if (isMailboxSign(signBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-sign-claimed"));
            return false;
        }

        // Prevent registering on top of an existing Post Office mailbox chest or sign
        if (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(chestBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-claimed"));
            return false;
        }
        if (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxSign(signBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-sign-claimed"));
            return false;
        }

        // Register on the TARGET player's data
        targetData.addMailbox(chestBlock.getLocation(), signBlock.getLocation());
        applyCurrentNetworkOwner(targetData.getMailboxes().get(targetData.getMailboxCount() - 1));
        // The target player's lastKnownName is left unchanged

        SignUtils.updateMailboxSign(plugin, signBlock, targetName, targetData.getMailboxCount());
        mailDataManager.saveMailboxData(targetData);

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(targetUuid);
        }

        // Prevent the admin's own mailbox GUI from opening
        suppressNextMailboxOpen(admin.getUniqueId());
        // Admin-register mode ends only after a successful registration.
        stopAdminRegisterMode(admin.getUniqueId());
        refreshDynmapAfterRegister();
        publishMailboxDataChanged("admin_register", targetUuid);
        fireRegistryEvent(MailboxRegistryChangedEvent.Action.REGISTERED, targetUuid, targetName,
                targetData.getMailboxCount(), chestBlock.getLocation());

        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-mailbox-registered")
                .replace("%player%", targetName)
                .replace("%count%", String.valueOf(targetData.getMailboxCount()))
                .replace("%max%", String.valueOf(getMaxMailboxesPerPlayer())));
        return true;
    }

    // === Unregistration (player self-service) ===

    public boolean unregisterMailboxAtIndex(Player player, int mailboxIndex) {
        // mailboxIndex is 0-based. It is bounds-checked before removal, so -1 or a value equal to
        // the list size gives the invalid-index message.
        UUID uuid = player.getUniqueId();
        MailboxData data = mailboxDataMap.get(uuid);

        if (data == null || !data.isRegistered()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-mailbox"));
            return false;
        }

        if (mailboxIndex < 0 || mailboxIndex >= data.getMailboxes().size()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-unregister-invalid"));
            return false;
        }

        // The entry and its locations are captured before removal because they are still needed
        // afterwards. They are used to clear notifications, close sessions, clear the sign and
        // publish the removal.
        MailboxData.PhysicalMailbox mailbox = data.getMailboxes().get(mailboxIndex);
        Location signLocation = mailbox.getSignLocation();
        Location chestLocation = mailbox.getChestLocation();

        boolean removed = data.removeMailboxAtIndex(mailboxIndex);
        if (!removed) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-unregister-invalid"));
            return false;
        }

        // Each cleanup needs a stored chest location; with a null location the notification and
        // session steps are skipped.
        if (plugin.getVisualNotificationManager() != null && chestLocation != null) {
            plugin.getVisualNotificationManager().removeNotificationsForMailbox(chestLocation);
        }
        if (plugin.getPhysicalMailboxSessionManager() != null && chestLocation != null) {
            plugin.getPhysicalMailboxSessionManager().closeSessionsAt(chestLocation, true, true);
        }

        // The old sign is cleared only when its world is loaded and the block there is still a
        // sign.
        if (signLocation != null && signLocation.getWorld() != null) {
            Block signBlock = signLocation.getBlock();
            if (SignUtils.isAnySign(signBlock)) {
                SignUtils.clearSign(signBlock);
            }
        }

        // Rewrites the remaining loaded signs by their current list position. Removing index 0 of
        // three relabels the former 2 and 3 as 1 and 2.
        refreshRegisteredMailboxSigns(data);
        data.setLastKnownName(player.getName());
        mailDataManager.saveMailboxData(data);
        stopUnregisterMode(player.getUniqueId());
        // Uses the captured entry, so the event and network message describe the mailbox that was
        // just removed.
        publishRegisteredMailboxRemoved("player_unregister_gui", uuid, mailbox);

        player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-unregistered")
                .replace("%count%", String.valueOf(data.getMailboxCount())));

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(uuid);
        }

        refreshDynmapAfterUnregister();
        publishMailboxDataChanged("player_unregister_gui", uuid);
        return true;
    }

    public boolean unregisterMailbox(Player player, Block clickedBlock) {
        UUID uuid = player.getUniqueId();
        MailboxData data = mailboxDataMap.get(uuid);

        // Self-service only touches the player's own data. A block that belongs to another player
        // falls through to the silent false below.
        if (data == null || !data.isRegistered()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-mailbox"));
            return false;
        }

        Location clickedLocation = clickedBlock.getLocation();
        boolean isChest = data.hasMailboxChest(clickedLocation);
        boolean isSign = data.hasMailboxSign(clickedLocation);

        if (!isChest && !isSign) {
            return false;
        }

        return unregisterMailboxInternal(player, uuid, data, clickedBlock, false);
    }

    // === Admin Unregistration ===

    /**
     * Admin unregisters any player's mailbox by clicking on it.
     * Finds the owner by looking up the chest/sign location.
     */
    public boolean adminUnregisterMailbox(Player admin, Block clickedBlock) {
        // Find the owner of this mailbox
        UUID ownerUuid = null;
        // Chest lookup is tried first. A sign lookup also requires the clicked block to still be a
        // sign.
        if (isMailboxChest(clickedBlock.getLocation())) {
            ownerUuid = getOwnerByChest(clickedBlock.getLocation());
        } else if (SignUtils.isAnySign(clickedBlock) && isMailboxSign(clickedBlock.getLocation())) {
            ownerUuid = getOwnerBySign(clickedBlock.getLocation());
        }

        // Null means the block is not a registered mailbox chest or sign; the call returns false
        // without a message and the mode stays on.
        if (ownerUuid == null) {
            return false;
        }

        MailboxData data = mailboxDataMap.get(ownerUuid);
        if (data == null || !data.isRegistered()) {
            return false;
        }

        return unregisterMailboxInternal(admin, ownerUuid, data, clickedBlock, true);
    }

    /**
     * Internal unregister logic shared between player self-service and admin unregister.
     */
    private boolean unregisterMailboxInternal(Player actor, UUID ownerUuid, MailboxData data,
                                               Block clickedBlock, boolean adminMode) {
        Location clickedLocation = clickedBlock.getLocation();

        // Checked again here so both public callers share the same guard.
        boolean isChest = data.hasMailboxChest(clickedLocation);
        boolean isSign = data.hasMailboxSign(clickedLocation);

        if (!isChest && !isSign) {
            return false;
        }

        Block signBlockToClear = null;
        Location notificationChestLocation = null;
        MailboxData.PhysicalMailbox removedMailbox = null;

        // For a sign click, the clicked block is the sign to clear. The loop only captures the
        // matching entry and its chest location; the actual removal is done by
        // removeMailboxBySign.
        if (isSign) {
            signBlockToClear = clickedBlock;
            for (MailboxData.PhysicalMailbox raw : data.getMailboxes()) {
                if (sameBlock(raw.getSignLocation(), clickedLocation)) {
                    removedMailbox = raw;
                    notificationChestLocation = raw.getChestLocation();
                    break;
                }
            }
            data.removeMailboxBySign(clickedLocation);
        } else {
            // For a chest click, the entry's sign is looked up so it can be cleared, but only when
            // that sign's world is loaded. The clicked location itself is used as the chest for
            // notification cleanup.
            for (MailboxData.PhysicalMailbox raw : data.getMailboxes()) {
                if (sameBlock(raw.getChestLocation(), clickedLocation)) {
                    removedMailbox = raw;
                    if (raw.getSignLocation() != null && raw.getSignLocation().getWorld() != null) {
                        signBlockToClear = raw.getSignLocation().getBlock();
                    }
                    break;
                }
            }

            notificationChestLocation = clickedLocation;
            data.removeMailboxByChest(clickedLocation);
        }

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().removeNotificationsForMailbox(notificationChestLocation);
        }
        if (plugin.getPhysicalMailboxSessionManager() != null && notificationChestLocation != null) {
            plugin.getPhysicalMailboxSessionManager().closeSessionsAt(notificationChestLocation, true, true);
        }

        // The sign is cleared only if the block is still a sign at this point.
        if (signBlockToClear != null && SignUtils.isAnySign(signBlockToClear)) {
            SignUtils.clearSign(signBlockToClear);
        }

        // Renumbers the owner's remaining loaded signs after the removal.
        refreshRegisteredMailboxSigns(data);

        // In admin mode the owner's last known name is left as it was. In self mode it is
        // refreshed from the actor, and in both modes the data is saved before the removal is
        // published.
        if (adminMode) {
            stopAdminUnregisterMode(actor.getUniqueId());
            mailDataManager.saveMailboxData(data);
            publishRegisteredMailboxRemoved("admin_unregister", ownerUuid, removedMailbox);

            // Falls back to the owner's UUID string when no name is stored.
            String ownerName = data.getLastKnownName() != null ? data.getLastKnownName() : ownerUuid.toString();
            actor.sendMessage(plugin.getMessageManager().getMessage(actor, "admin-mailbox-unregistered")
                    .replace("%player%", ownerName)
                    .replace("%count%", String.valueOf(data.getMailboxCount())));
        } else {
            data.setLastKnownName(actor.getName());
            mailDataManager.saveMailboxData(data);
            stopUnregisterMode(actor.getUniqueId());
            publishRegisteredMailboxRemoved("player_unregister", ownerUuid, removedMailbox);

            actor.sendMessage(plugin.getMessageManager().getMessage(actor, "mailbox-unregistered")
                    .replace("%count%", String.valueOf(data.getMailboxCount())));
        }

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(ownerUuid);
        }

        refreshDynmapAfterUnregister();
        publishMailboxDataChanged(adminMode ? "admin_unregister" : "player_unregister", ownerUuid);
        return true;
    }

    /**
     * A null entry publishes nothing, neither the event nor the network message. The Bukkit event
     * is fired before the bridge check, so local listeners get it even without a network bridge.
     */
    private void publishRegisteredMailboxRemoved(String actionType, UUID ownerUuid,
                                                 MailboxData.PhysicalMailbox mailbox) {
        if (mailbox == null) {
            return;
        }

        MailboxData ownerData = mailboxDataMap.get(ownerUuid);
        // An owner with no cached data is reported with an empty name. The event's mailbox number
        // is always 0 for removals.
        String ownerName = ownerData == null ? "" : ownerData.getLastKnownName();
        Location location = mailbox.getChestLocation();
        fireRegistryEvent(MailboxRegistryChangedEvent.Action.UNREGISTERED, ownerUuid, ownerName, 0, location);
        if (plugin.getNetworkBridge() == null) return;
        plugin.getNetworkBridge().publishRegisteredMailboxRemoved(
                actionType,
                ownerUuid,
                mailbox.getChestWorldName(),
                mailbox.getChestX(),
                mailbox.getChestY(),
                mailbox.getChestZ(),
                mailbox.getSignWorldName(),
                mailbox.getSignX(),
                mailbox.getSignY(),
                mailbox.getSignZ(),
                mailbox.getServerId()
        );
    }

    /**
     * The broadcaster and the network bridge are optional and independent; each is notified only
     * if present.
     */
    private void publishMailboxDataChanged(String reason, UUID ownerUuid) {
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(ownerUuid, reason);
        }
        if (plugin.getNetworkBridge() == null) return;
        plugin.getNetworkBridge().publishMailboxDataChanged(reason, ownerUuid);
    }

    private void refreshDynmapAfterRegister() {
        if (plugin.getDynmapHookManager() != null) {
            plugin.getDynmapHookManager().refreshMarkersAfterRegister();
        }
    }

    private void refreshDynmapAfterUnregister() {
        if (plugin.getDynmapHookManager() != null) {
            plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
        }
    }

    // === Validation ===

    public boolean isValidSingleChest(Block block) {
        return SignUtils.isValidMailboxContainer(block);
    }

    /**
     * Matches by world name and block coordinates, so (10.7, 64.2, 3.9) and (10.0, 64.0, 3.0) are
     * the same block. A null location or a null world never matches.
     */
    private boolean sameBlock(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) {
            return false;
        }

        return a.getWorld().getName().equals(b.getWorld().getName())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    public MailboxData getMailboxData(UUID uuid) {
        // NPC UUIDs get null without any lookup or load.
        if (PlayerIdentityManager.isNpc(plugin, uuid)) {
            return null;
        }

        return mailboxDataMap.get(uuid);
    }

    public void forgetPlayerData(UUID uuid) {
        // Only clears memory and saves nothing. The admin-target cleanup removes entries where
        // this UUID is either the admin or the target, so a target leaving also ends an admin's
        // pending registration for them.
        mailboxDataMap.remove(uuid);
        registrationModePlayers.remove(uuid);
        unregisterModePlayers.remove(uuid);
        adminUnregisterModePlayers.remove(uuid);
        suppressNextMailboxOpenPlayers.remove(uuid);
        adminRegisterModeTargets.entrySet().removeIf(entry ->
                uuid.equals(entry.getKey()) || uuid.equals(entry.getValue()));
    }

    /**
     * The name match ignores case and returns the first hit in HashMap iteration order. NPC owners
     * are skipped.
     */
    public MailboxData getMailboxDataByPlayerName(String playerName) {
        for (MailboxData data : mailboxDataMap.values()) {
            if (data.getLastKnownName() != null && data.getLastKnownName().equalsIgnoreCase(playerName)) {
                if (!PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * These are read-only views that still reflect later changes to the sets.
     */
    public Set<UUID> getRegistrationModePlayers() {
        return Collections.unmodifiableSet(registrationModePlayers);
    }

    public Set<UUID> getUnregisterModePlayers() {
        return Collections.unmodifiableSet(unregisterModePlayers);
    }

    /**
     * Returns an unmodifiable view of players currently in admin unregister mode.
     */
    public Set<UUID> getAdminUnregisterModePlayers() {
        return Collections.unmodifiableSet(adminUnregisterModePlayers);
    }

    /**
     * Returns a new list of the registered, non-NPC entries.
     */
    public List<MailboxData> getRegisteredMailboxes() {
        return getAllMailboxData().stream()
                .filter(MailboxData::isRegistered)
                .collect(Collectors.toList());
    }

    /**
     * Returns true if a player is allowed to send items to their own mailbox.
     */
    public boolean isPlayerSelfSendAllowed() {
        // Defaults to false when the key is absent.
        return plugin.getConfig().getBoolean("mailbox.allow-player-self-send", false);
    }

    private void fireRegistryEvent(MailboxRegistryChangedEvent.Action action, UUID ownerUuid,
                                   String ownerName, int mailboxNumber, Location location) {
        // An unloaded world gives an empty world name and a false loaded flag in the snapshot. A
        // null location gives an all-zero snapshot with empty strings.
        String world = location != null && location.getWorld() != null ? location.getWorld().getName() : "";
        MailboxLocation snapshot = location == null
                ? new MailboxLocation("", 0, 0, 0, false, "")
                : new MailboxLocation(
                        world, location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                        location.getWorld() != null,
                        plugin.getNetworkBridge() == null ? "" : plugin.getNetworkBridge().getServerId());
        plugin.getServer().getPluginManager().callEvent(new MailboxRegistryChangedEvent(
                MailboxRegistryChangedEvent.EntryType.PLAYER_MAILBOX,
                action,
                playerMailboxEntryId(ownerUuid, location),
                ownerUuid,
                ownerName,
                snapshot));
    }

    /**
     * The id format is owner:world:x:y:z, for example "<uuid>:world:10:64:-3". A null location
     * gives just the UUID string, or "" when the UUID is null too.
     */
    private String playerMailboxEntryId(UUID ownerUuid, Location location) {
        if (location == null) return ownerUuid == null ? "" : ownerUuid.toString();
        String world = location.getWorld() == null ? "" : location.getWorld().getName();
        return ownerUuid + ":" + world + ":"
                + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Returns all mailboxes that a player can currently send items to.
     * By default this excludes the viewer's own mailbox.
     */
    public List<MailboxData> getAvailableDeliveryTargets(Player viewer) {
        // Drops entries without a usable name and does not check isRegistered. The viewer's own
        // entry is removed unless self-send is allowed or the viewer is null, and the result is
        // sorted by name ignoring case.
        return getAllMailboxData().stream()
                .filter(data -> data.getLastKnownName() != null && !data.getLastKnownName().isBlank())
                .filter(data -> isPlayerSelfSendAllowed() || viewer == null || !data.getOwnerUuid().equals(viewer.getUniqueId()))
                .sorted(Comparator.comparing(MailboxData::getLastKnownName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Returns all mailboxes that an admin can send items to.
     * Unlike regular delivery targets, this includes the admin's own mailbox.
     */
    public List<MailboxData> getAvailableAdminDeliveryTargets(Player admin) {
        // Same filtering and ordering as the no-argument getAvailableDeliveryTargets; no owner is
        // excluded.
        return getAllMailboxData().stream()
                .filter(data -> data.getLastKnownName() != null && !data.getLastKnownName().isBlank())
                .sorted(Comparator.comparing(MailboxData::getLastKnownName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public List<MailboxData> getAvailableDeliveryTargets() {
        return getAllMailboxData().stream()
                .filter(data -> data.getLastKnownName() != null && !data.getLastKnownName().isBlank())
                .sorted(Comparator.comparing(MailboxData::getLastKnownName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Counts every cached entry, registered or not.
     */
    public int getPlayerDataCount() {
        return mailboxDataMap.size();
    }

    /**
     * Counts stacks rather than item amounts: a stack of 64 counts as 1, and empty or air slots
     * are skipped.
     */
    public int getStoredMailItemCount() {
        int total = 0;
        for (MailboxData data : mailboxDataMap.values()) {
            for (ItemStack item : data.getInboxContents()) {
                if (item != null && !item.getType().isAir()) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Sums the physical mailbox entries over all cached players.
     */
    public int getRegisteredMailboxEntryCount() {
        int total = 0;
        for (MailboxData data : mailboxDataMap.values()) {
            total += data.getMailboxCount();
        }
        return total;
    }

    /**
     * A null entry reports a missing location. Remote-server entries return before the detector
     * runs, so they are never probed in this world.
     */
    public MailboxPhysicalStatus getPhysicalStatus(MailboxData.PhysicalMailbox mailbox) {
        if (mailbox == null) {
            return MailboxPhysicalStatus.MISSING_STORED_LOCATION;
        }

        if (isRemoteNetworkMailbox(mailbox.getServerId())) {
            return MailboxPhysicalStatus.REMOTE_SERVER;
        }

        return MailboxPhysicalStatusDetector.check(mailbox);
    }

    public boolean isPhysicalMailboxLoaded(MailboxData.PhysicalMailbox mailbox) {
        return getPhysicalStatus(mailbox).isLoaded();
    }

    /**
     * Returns how many players changed, not how many mailboxes. Each changed player is saved and
     * then reconciled with visual notifications.
     */
    public int repairAllSavedMailboxRegistrations() {
        int repairedEntries = 0;

        for (MailboxData data : mailboxDataMap.values()) {
            if (!repairSavedMailboxRegistrations(data)) {
                continue;
            }

            repairedEntries++;
            mailDataManager.saveMailboxData(data);

            if (plugin.getVisualNotificationManager() != null) {
                plugin.getVisualNotificationManager().reconcileMailboxData(data);
            }
        }

        return repairedEntries;
    }

    /**
     * Skips null, remote and already-loaded entries. A repaired entry's sign is rewritten with its
     * 1-based position, but only when the owner has a non-blank name. Returns true if any entry
     * was repaired.
     */
    private boolean repairSavedMailboxRegistrations(MailboxData data) {
        if (data == null || data.getMailboxes().isEmpty()) {
            return false;
        }

        boolean changed = false;
        List<MailboxData.PhysicalMailbox> mailboxes = data.getMailboxes();

        for (int i = 0; i < mailboxes.size(); i++) {
            MailboxData.PhysicalMailbox mailbox = mailboxes.get(i);
            if (mailbox == null) {
                continue;
            }

            if (isRemoteNetworkMailbox(mailbox.getServerId())) {
                continue;
            }

            MailboxPhysicalStatus status = getPhysicalStatus(mailbox);
            if (status.isLoaded()) {
                continue;
            }

            RepairResult repairResult = repairSavedMailbox(mailbox);
            if (!repairResult.repaired()) {
                continue;
            }

            changed = true;
            Block signBlock = repairResult.signBlock();
            if (signBlock != null && data.getLastKnownName() != null && !data.getLastKnownName().isBlank()) {
                SignUtils.updateMailboxSign(plugin, signBlock, data.getLastKnownName(), i + 1);
            }
        }

        return changed;
    }

    /**
     * Tries the saved body first. If it is still a valid body, the code looks for its associated
     * mailbox sign, then any attached sign, then the saved sign if that is still a sign. Failing
     * that, it starts from the saved sign and looks for its associated or attached body. A success
     * overwrites both stored locations in place, while a failure leaves the entry untouched.
     */
    private RepairResult repairSavedMailbox(MailboxData.PhysicalMailbox mailbox) {
        Block bodyBlock = getSavedBlock(
                mailbox.getChestWorldName(),
                mailbox.getChestX(),
                mailbox.getChestY(),
                mailbox.getChestZ()
        );
        Block signBlock = getSavedBlock(
                mailbox.getSignWorldName(),
                mailbox.getSignX(),
                mailbox.getSignY(),
                mailbox.getSignZ()
        );

        if (isValidSavedMailboxBody(bodyBlock)) {
            Block associatedSign = SignUtils.findAssociatedMailboxSign(bodyBlock);
            if (associatedSign == null) {
                associatedSign = SignUtils.findAttachedSign(bodyBlock);
            }

            if (associatedSign != null && SignUtils.isAnySign(associatedSign)) {
                mailbox.setChestLocation(bodyBlock.getLocation());
                mailbox.setSignLocation(associatedSign.getLocation());
                return new RepairResult(true, associatedSign);
            }

            if (SignUtils.isAnySign(signBlock)) {
                mailbox.setChestLocation(bodyBlock.getLocation());
                mailbox.setSignLocation(signBlock.getLocation());
                return new RepairResult(true, signBlock);
            }
        }

        if (SignUtils.isAnySign(signBlock)) {
            Block associatedBody = SignUtils.findMailboxBodyFromAssociatedSign(signBlock);
            if (associatedBody == null) {
                associatedBody = SignUtils.findChestAttachedToSign(signBlock);
            }

            if (isValidSavedMailboxBody(associatedBody)) {
                mailbox.setChestLocation(associatedBody.getLocation());
                mailbox.setSignLocation(signBlock.getLocation());
                return new RepairResult(true, signBlock);
            }
        }

        return new RepairResult(false, null);
    }

    /**
     * Returns null for a blank or null world name, or for a world that is not loaded. The chunk
     * index is the block coordinate shifted right by 4, so x = -17 gives chunk -2.
     */
    private Block getSavedBlock(String worldName, int x, int y, int z) {
        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // An unloaded chunk is loaded with generate set to false, so a chunk that was never
        // generated returns null instead of being created.
        if (!world.isChunkLoaded(chunkX, chunkZ) && !world.loadChunk(chunkX, chunkZ, false)) {
            return null;
        }

        return world.getBlockAt(x, y, z);
    }

    /**
     * The block must pass both SignUtils checks: body material and valid container.
     */
    private boolean isValidSavedMailboxBody(Block block) {
        return block != null
                && SignUtils.isMailboxBodyMaterial(block.getType())
                && SignUtils.isValidMailboxContainer(block);
    }

    private void applyCurrentNetworkOwner(MailboxData.PhysicalMailbox mailbox) {
        if (mailbox == null) {
            return;
        }

        // Records which server owns the entry, so isRemoteNetworkMailbox can tell later whether it
        // lives elsewhere.
        mailbox.setNetworkOwner(getCurrentServerId(), getCurrentServerDisplayName());
    }

    /**
     * With network mode off nothing is remote. With it on, a null or blank id counts as remote,
     * and ids are compared ignoring case.
     */
    private boolean isRemoteNetworkMailbox(String serverId) {
        return isNetworkModeEnabled()
                && (serverId == null
                || serverId.isBlank()
                || !serverId.equalsIgnoreCase(plugin.getNetworkBridge().getServerId()));
    }

    private boolean isNetworkModeEnabled() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * Falls back to "local" whenever the bridge is missing or disabled.
     */
    private String getCurrentServerId() {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled()) {
            return plugin.getNetworkBridge().getServerId();
        }
        return "local";
    }

    private String getCurrentServerDisplayName() {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled()) {
            return plugin.getNetworkBridge().getServerDisplayName();
        }
        return "Local";
    }

    /**
     * Carries whether an entry was repaired, and the sign block to rewrite when it was.
     */
    private record RepairResult(boolean repaired, Block signBlock) {
    }

    public void refreshRegisteredMailboxSigns(MailboxData data) {
        // Does nothing for unregistered data or data without a usable name, since the sign text
        // needs the name.
        if (data == null || !data.isRegistered() || data.getLastKnownName() == null || data.getLastKnownName().isBlank()) {
            return;
        }

        List<MailboxData.PhysicalMailbox> mailboxes = data.getMailboxes();
        for (int i = 0; i < mailboxes.size(); i++) {
            MailboxData.PhysicalMailbox mailbox = mailboxes.get(i);
            // Only entries whose status is loaded are touched, which also skips entries on remote
            // servers.
            MailboxPhysicalStatus status = getPhysicalStatus(mailbox);
            if (!status.isLoaded()) {
                continue;
            }

            World signWorld = Bukkit.getWorld(mailbox.getSignWorldName());
            if (signWorld == null) {
                continue;
            }

            Block signBlock = signWorld.getBlockAt(mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ());
            if (!SignUtils.isAnySign(signBlock)) {
                continue;
            }

            // The sign number is the entry's 1-based list position, so signs stay sequential after
            // a removal.
            SignUtils.updateMailboxSign(plugin, signBlock, data.getLastKnownName(), i + 1);
        }
    }

    public void refreshAllRegisteredMailboxSigns() {
        // Defaults to true when the key is absent.
        if (!plugin.getConfig().getBoolean("mailbox.detection.refresh-signs-on-load", true)) {
            return;
        }

        // Repairs run before the refresh, so signs are rewritten at the corrected locations.
        repairAllSavedMailboxRegistrations();

        for (MailboxData data : mailboxDataMap.values()) {
            refreshRegisteredMailboxSigns(data);
        }
    }
}
