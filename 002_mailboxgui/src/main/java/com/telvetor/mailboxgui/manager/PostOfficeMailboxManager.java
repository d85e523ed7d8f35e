/*
 * Keeps an in-memory registry of public post-office mailboxes, each a chest paired with a sign,
 * keyed by id in insertion order, and persists it as YAML through the plugin's storage provider.
 * Admin players move between three exclusive selection modes (name prompt, set, remove) tracked by
 * UUID; entering one clears the other two here and stops the mailbox manager's four registration
 * modes. Registering resolves a chest from the clicked block, checks it against both this registry
 * and the private mailbox registry, stores it, fires a registry event, writes its number on the
 * sign and saves. Unregistering clears the sign, removes the entry, saves and notifies the
 * network, map, notification and session hooks. Saving is refused until a load has completed, so
 * loadAllPostOfficeMailboxes must run before any save.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxRegistryChangedEvent;
import com.telvetor.mailboxgui.api.model.MailboxLocation;
import com.telvetor.mailboxgui.model.PostOfficeMailbox;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.SignUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All state lives in unsynchronized LinkedHashMap and ArrayList fields.
 */
public class PostOfficeMailboxManager {

    private final MailboxGUIPlugin plugin;
    private final File dataFolder;
    private final File dataFile;

    /**
     * Keyed by mailbox id. LinkedHashMap keeps insertion order, which after a load is file order;
     * mailbox numbering and sign refresh both count positions in this order.
     */
    private final Map<String, PostOfficeMailbox> mailboxesById = new LinkedHashMap<>();
    /**
     * Maps an admin's UUID to the post-office name they are placing mailboxes for; having a key
     * here is what set mode means.
     */
    private final Map<UUID, String> setModePostOfficeNames = new LinkedHashMap<>();
    /**
     * The start methods check contains before adding, so each UUID appears at most once and a
     * single remove call clears it.
     */
    private final List<UUID> removeModePlayers = new ArrayList<>();
    private final List<UUID> namePromptPlayers = new ArrayList<>();
    /**
     * False while a load is running and before the first load, so saveAllPostOfficeMailboxes
     * cannot write a partial or empty registry over stored data.
     */
    private boolean loaded;
    /**
     * Read from the stored data, written back on every save, then re-read from the same config
     * after the provider's save so it follows whatever value the provider leaves there.
     */
    private long storageRevision;

    public PostOfficeMailboxManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        // Falls back to data/postofficedata under the plugin folder when no storage settings
        // exist.
        this.dataFolder = plugin.getStorageSettings() != null
                ? plugin.getStorageSettings().getYamlPostOfficeDataFolder()
                : new File(plugin.getDataFolder(), "data/postofficedata");

        this.dataFile = new File(dataFolder, "mailboxes.yml");

        // The folder is only created for YAML storage; a failed mkdirs is logged and construction
        // carries on.
        if (plugin.getStorageSettings() != null
                && plugin.getStorageSettings().getStorageType() == StorageType.YAML
                && !dataFolder.exists()
                && !dataFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create data/postofficedata folder.");
        }
    }

    public void loadAllPostOfficeMailboxes() {
        // Set false before clearing so a save that runs mid-load is refused instead of writing a
        // half-filled registry.
        loaded = false;
        mailboxesById.clear();

        YamlConfiguration config = plugin.getStorageProvider().loadPostOfficeData();
        // A missing revision key reads as 0.
        storageRevision = config.getLong("mailboxgui.storage-revision", 0L);

        for (String entryKey : getMailboxEntryKeys(config)) {
            String basePath = "mailboxes.items." + entryKey;

            String id = config.getString(basePath + ".id");
            // Numeric keys are the list indexes saveAll writes, so they are never taken as ids; a
            // non-numeric key such as "mainhall" with no id field becomes the id "mainhall", while
            // a numeric key with no id leaves id null for the constructor.
            if ((id == null || id.isBlank()) && !entryKey.matches("\\d+")) {
                id = entryKey;
            }

            String postOfficeName = config.getString(basePath + ".post-office-name");
            String chestPath = basePath + ".chest";
            String signPath = basePath + ".sign";

            String chestWorldName = config.getString(chestPath + ".world");
            String signWorldName = config.getString(signPath + ".world");

            // Entries lacking a name or either world are skipped without a message; missing
            // coordinates read as 0 through getInt.
            if (postOfficeName == null || postOfficeName.isBlank()
                    || chestWorldName == null || chestWorldName.isBlank()
                    || signWorldName == null || signWorldName.isBlank()) {
                continue;
            }

            PostOfficeMailbox mailbox = new PostOfficeMailbox(
                    id,
                    postOfficeName,
                    chestWorldName,
                    config.getInt(chestPath + ".x"),
                    config.getInt(chestPath + ".y"),
                    config.getInt(chestPath + ".z"),
                    signWorldName,
                    config.getInt(signPath + ".x"),
                    config.getInt(signPath + ".y"),
                    config.getInt(signPath + ".z"),
                    config.getString(basePath + ".server.id"),
                    config.getString(basePath + ".server.display-name")
            );

            // A repeated id replaces the earlier mailbox but keeps the earlier entry's position,
            // since put on an existing LinkedHashMap key does not change order.
            mailboxesById.put(mailbox.getId(), mailbox);
        }

        loaded = true;
    }

    public void saveAllPostOfficeMailboxes() {
        if (!loaded) {
            plugin.getLogger().warning("Skipped saving Public Access Mailbox data because the registry has not loaded yet.");
            return;
        }

        // A fresh config is built so removed mailboxes disappear from storage; entries are
        // rewritten under indexes 0 to count-1 in registry order.
        YamlConfiguration config = new YamlConfiguration();
        config.set("mailboxgui.storage-revision", storageRevision);

        List<PostOfficeMailbox> mailboxes = getRegisteredMailboxes();
        // Load reads back exactly indexes 0 to count-1 when this count is positive.
        config.set("mailboxes.count", mailboxes.size());

        for (int i = 0; i < mailboxes.size(); i++) {
            PostOfficeMailbox mailbox = mailboxes.get(i);

            String basePath = "mailboxes.items." + i;

            config.set(basePath + ".id", mailbox.getId());
            config.set(basePath + ".post-office-name", mailbox.getPostOfficeName());

            saveStoredLocation(
                    config,
                    basePath + ".chest",
                    mailbox.getChestWorldName(),
                    mailbox.getChestX(),
                    mailbox.getChestY(),
                    mailbox.getChestZ()
            );

            saveStoredLocation(
                    config,
                    basePath + ".sign",
                    mailbox.getSignWorldName(),
                    mailbox.getSignX(),
                    mailbox.getSignY(),
                    mailbox.getSignZ()
            );

            config.set(basePath + ".server.id", mailbox.getServerId());
            config.set(basePath + ".server.display-name", mailbox.getServerDisplayName());
        }

        plugin.getStorageProvider().savePostOfficeData(config);
        // The stored revision itself is the fallback, which applies only if the provider removes
        // the key from this config.
        storageRevision = config.getLong("mailboxgui.storage-revision", storageRevision);

        // Publishes whenever a bridge object exists, without checking isEnabled.
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishPostOfficeDataChanged("postoffice_save");
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns the keys to read under mailboxes.items. A positive count yields "0" to count-1 even
     * if some sections are absent (those are later skipped for lacking a name). A count of zero or
     * none falls back to the section's own keys, sorted numerically first, then non-numeric keys
     * case-insensitively.
     */
    private List<String> getMailboxEntryKeys(YamlConfiguration config) {
        List<String> keys = new ArrayList<>();
        int count = config.getInt("mailboxes.count", -1);

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                keys.add(String.valueOf(i));
            }

            return keys;
        }

        ConfigurationSection items = config.getConfigurationSection("mailboxes.items");

        if (items == null) {
            return keys;
        }

        keys.addAll(items.getKeys(false));

        // Sorting as numbers avoids string order: keys "10", "2", "b", "A" come out as "2", "10",
        // "A", "b".
        keys.sort((left, right) -> {
            Integer leftNumber = parseInteger(left);
            Integer rightNumber = parseInteger(right);

            if (leftNumber != null && rightNumber != null) {
                return Integer.compare(leftNumber, rightNumber);
            }

            if (leftNumber != null) {
                return -1;
            }

            if (rightNumber != null) {
                return 1;
            }

            return left.compareToIgnoreCase(right);
        });

        return keys;
    }

    /**
     * Returns null for any non-numeric text, including values outside int range, so those keys
     * sort as names; "007" parses to 7.
     */
    private Integer parseInteger(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public boolean isInNamePromptMode(UUID uuid) {
        return namePromptPlayers.contains(uuid);
    }

    /**
     * Adding the player and clearing set and remove mode keeps one selection mode per player; the
     * four mailbox manager stops are skipped when that manager is absent.
     */
    public void startNamePromptMode(Player admin) {
        UUID uuid = admin.getUniqueId();

        if (!namePromptPlayers.contains(uuid)) {
            namePromptPlayers.add(uuid);
        }

        // Leaving set mode here drops any post-office name chosen earlier.
        setModePostOfficeNames.remove(uuid);
        removeModePlayers.remove(uuid);

        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().stopRegistrationMode(uuid);
            plugin.getMailboxManager().stopUnregisterMode(uuid);

            plugin.getMailboxManager().stopAdminRegisterMode(uuid);
            plugin.getMailboxManager().stopAdminUnregisterMode(uuid);
        }
    }

    public void stopNamePromptMode(UUID uuid) {
        namePromptPlayers.remove(uuid);
    }

    public boolean isInSetMode(UUID uuid) {
        return setModePostOfficeNames.containsKey(uuid);
    }

    public boolean isInRemoveMode(UUID uuid) {
        return removeModePlayers.contains(uuid);
    }

    public String getSetModePostOfficeName(UUID uuid) {
        return setModePostOfficeNames.get(uuid);
    }

    /**
     * put replaces any name chosen before, so restarting set mode switches the target post office.
     */
    public void startSetMode(Player admin, String postOfficeName) {
        UUID uuid = admin.getUniqueId();

        setModePostOfficeNames.put(uuid, postOfficeName);
        removeModePlayers.remove(uuid);
        namePromptPlayers.remove(uuid);

        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().stopRegistrationMode(uuid);
            plugin.getMailboxManager().stopUnregisterMode(uuid);

            plugin.getMailboxManager().stopAdminRegisterMode(uuid);
            plugin.getMailboxManager().stopAdminUnregisterMode(uuid);
        }
    }

    public void stopSetMode(UUID uuid) {
        setModePostOfficeNames.remove(uuid);
    }

    /**
     * Same exclusivity as the other start methods: remove mode clears set and name-prompt mode and
     * the mailbox manager's modes.
     */
    public void startRemoveMode(Player admin) {
        UUID uuid = admin.getUniqueId();

        if (!removeModePlayers.contains(uuid)) {
            removeModePlayers.add(uuid);
        }

        setModePostOfficeNames.remove(uuid);
        namePromptPlayers.remove(uuid);

        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().stopRegistrationMode(uuid);
            plugin.getMailboxManager().stopUnregisterMode(uuid);

            plugin.getMailboxManager().stopAdminRegisterMode(uuid);
            plugin.getMailboxManager().stopAdminUnregisterMode(uuid);
        }
    }

    public void stopRemoveMode(UUID uuid) {
        removeModePlayers.remove(uuid);
    }

    /**
     * Only clears this class's three modes; the mailbox manager's registration modes are left as
     * they are.
     */
    public void cancelModes(UUID uuid) {
        stopNamePromptMode(uuid);
        stopSetMode(uuid);
        stopRemoveMode(uuid);
    }

    /**
     * Checks run in order and the first failure sends its message and returns false: feature flags
     * (both default to enabled), the set-mode name, a single chest, an attached sign, no existing
     * post-office use of either block, then no private mailbox claim on chest or sign.
     */
    public boolean registerPostOfficeMailbox(Player admin, Block clickedBlock) {
        if (!plugin.getConfig().getBoolean("public-mailbox.enabled", true)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-disabled"));
            return false;
        }

        if (!plugin.getConfig().getBoolean("public-mailbox.mailboxes.enabled", true)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-mailboxes-disabled"));
            return false;
        }

        String postOfficeName = getSetModePostOfficeName(admin.getUniqueId());

        if (postOfficeName == null || postOfficeName.isBlank()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-name-invalid"));
            return false;
        }

        // Clicking a sign maps to the chest it belongs to; any other block is taken as the chest
        // itself.
        Block chestBlock = resolveChestFromSelection(clickedBlock);

        if (chestBlock == null || !plugin.getMailboxManager().isValidSingleChest(chestBlock)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-invalid-mailbox-block"));
            return false;
        }

        Block signBlock = SignUtils.findAssociatedMailboxSign(chestBlock);

        if (signBlock == null || !SignUtils.isAnySign(signBlock)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-invalid-mailbox-block"));
            return false;
        }

        // Either block already in use blocks the whole registration, so chest and sign each belong
        // to at most one post-office mailbox.
        if (isPostOfficeMailboxChest(chestBlock.getLocation()) || isPostOfficeMailboxSign(signBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-mailbox-already-registered"));
            return false;
        }

        if (plugin.getMailboxManager().isMailboxChest(chestBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-claimed"));
            return false;
        }

        if (plugin.getMailboxManager().isMailboxSign(signBlock.getLocation())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mailbox-sign-claimed"));
            return false;
        }

        PostOfficeMailbox mailbox = new PostOfficeMailbox(
                postOfficeName,
                chestBlock.getLocation(),
                signBlock.getLocation()
        );

        // The owner is the network server id and display name when the bridge is enabled,
        // otherwise "local" and "Local".
        mailbox.setNetworkOwner(getCurrentServerId(), getCurrentServerDisplayName());
        // Stored before numbering so getMailboxNumber can find it; being newest in insertion
        // order, it receives the highest number in its office, e.g. the third "Spawn" mailbox gets
        // 3.
        mailboxesById.put(mailbox.getId(), mailbox);
        fireRegistryEvent(mailbox, MailboxRegistryChangedEvent.Action.REGISTERED);

        int mailboxNumber = getMailboxNumber(mailbox);

        SignUtils.updatePostOfficeMailboxSign(
                plugin,
                signBlock,
                mailbox.getPostOfficeName(),
                mailboxNumber
        );

        // Saved after the sign is written; set mode ends so the admin's next click does not
        // register a second mailbox.
        saveAllPostOfficeMailboxes();
        stopSetMode(admin.getUniqueId());
        refreshDynmapAfterRegister();
        refreshPostOfficeVisualNotifications();

        plugin.getSoundManager().play(admin, "postoffice-mailbox-register");

        // Both placeholders take the same post-office name.
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "postoffice-mailbox-registered")
                .replace("%publicmailboxname%", mailbox.getPostOfficeName())
                .replace("%postofficename%", mailbox.getPostOfficeName())
                .replace("%number%", String.valueOf(mailboxNumber)));

        return true;
    }

    /**
     * Matches the clicked block against every mailbox's chest and sign, then always ends remove
     * mode on success.
     */
    public boolean unregisterPostOfficeMailbox(Player admin, Block clickedBlock) {
        PostOfficeMailbox mailbox = getPostOfficeMailboxByBlock(clickedBlock);

        if (mailbox == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-mailbox-not-found"));
            return false;
        }

        return unregisterPostOfficeMailbox(admin, mailbox.getId(), true);
    }

    /**
     * Order matters: the sign is cleared while the mailbox's coordinates are still known, the
     * entry is removed before saving so storage drops it, and the removal event, network message,
     * map refresh, notification removal and session closing all use the removed mailbox's stored
     * data. Passing false for stopSelectorMode leaves the admin in remove mode.
     */
    public boolean unregisterPostOfficeMailbox(Player admin, String mailboxId, boolean stopSelectorMode) {
        PostOfficeMailbox mailbox = mailboxesById.get(mailboxId);

        if (mailbox == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "postoffice-mailbox-not-found"));
            return false;
        }

        clearPostOfficeSignIfLoaded(mailbox);

        mailboxesById.remove(mailbox.getId());
        fireRegistryEvent(mailbox, MailboxRegistryChangedEvent.Action.UNREGISTERED);
        saveAllPostOfficeMailboxes();
        publishPostOfficeMailboxRemoved(mailbox);
        refreshDynmapAfterUnregister();
        removeVisualNotificationsForMailbox(mailbox.getChestLocation());

        if (plugin.getPhysicalMailboxSessionManager() != null) {
            plugin.getPhysicalMailboxSessionManager().closeSessionsAt(
                    mailbox.getChestLocation(),
                    true,
                    true
            );
        }

        if (stopSelectorMode) {
            stopRemoveMode(admin.getUniqueId());
        }

        plugin.getSoundManager().play(admin, "postoffice-mailbox-unregister");

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "postoffice-mailbox-unregistered"));

        return true;
    }

    /**
     * Linear scan comparing world name and block coordinates; a null location is never a mailbox
     * chest.
     */
    public boolean isPostOfficeMailboxChest(Location location) {
        if (location == null) {
            return false;
        }

        for (PostOfficeMailbox mailbox : mailboxesById.values()) {
            if (sameBlock(mailbox.getChestLocation(), location)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPostOfficeMailboxSign(Location location) {
        if (location == null) {
            return false;
        }

        for (PostOfficeMailbox mailbox : mailboxesById.values()) {
            if (sameBlock(mailbox.getSignLocation(), location)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each mailbox's chest is tested before its sign, and the first match in registry order is
     * returned.
     */
    public PostOfficeMailbox getPostOfficeMailboxByBlock(Block block) {
        if (block == null) {
            return null;
        }

        Location location = block.getLocation();

        for (PostOfficeMailbox mailbox : mailboxesById.values()) {
            if (sameBlock(mailbox.getChestLocation(), location)
                    || sameBlock(mailbox.getSignLocation(), location)) {
                return mailbox;
            }
        }

        return null;
    }

    public PostOfficeMailbox getPostOfficeMailboxById(String id) {
        return mailboxesById.get(id);
    }

    /**
     * Returns a read-only snapshot; later registrations and removals do not show up in it.
     */
    public List<PostOfficeMailbox> getRegisteredMailboxes() {
        return Collections.unmodifiableList(new ArrayList<>(mailboxesById.values()));
    }


    /**
     * Fires through Bukkit's plugin manager using the chest position; the location's flag is true
     * only when the chest world exists on this server.
     */
    private void fireRegistryEvent(PostOfficeMailbox mailbox, MailboxRegistryChangedEvent.Action action) {
        if (mailbox == null) {
            return;
        }

        String world = mailbox.getChestWorldName();
        plugin.getServer().getPluginManager().callEvent(new MailboxRegistryChangedEvent(
                MailboxRegistryChangedEvent.EntryType.PUBLIC_MAILBOX,
                action,
                mailbox.getId(),
                null,
                mailbox.getPostOfficeName(),
                new MailboxLocation(world, mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ(), world != null && Bukkit.getWorld(world) != null, mailbox.getServerId())
        ));
    }
    /**
     * Returns a new list the caller may change, ordered by post-office name and then id, both
     * case-insensitively.
     */
    public List<PostOfficeMailbox> getRegisteredMailboxesSorted() {
        List<PostOfficeMailbox> mailboxes = new ArrayList<>(mailboxesById.values());

        mailboxes.sort(Comparator
                .comparing(PostOfficeMailbox::getPostOfficeName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(PostOfficeMailbox::getId, String.CASE_INSENSITIVE_ORDER));

        return mailboxes;
    }

    /**
     * Case-insensitive name match in registry order; a null name yields an empty list, because
     * equalsIgnoreCase(null) is false.
     */
    public List<PostOfficeMailbox> getMailboxesForPostOffice(String postOfficeName) {
        List<PostOfficeMailbox> mailboxes = new ArrayList<>();

        for (PostOfficeMailbox mailbox : mailboxesById.values()) {
            if (mailbox.getPostOfficeName() != null
                    && mailbox.getPostOfficeName().equalsIgnoreCase(postOfficeName)) {
                mailboxes.add(mailbox);
            }
        }

        return mailboxes;
    }

    /**
     * Returns the 1-based position among mailboxes of the same office in registry order, or 0 when
     * the mailbox is null or not registered. With registry order Spawn-a, Market-b, Spawn-c,
     * Spawn-c is number 2.
     */
    public int getMailboxNumber(PostOfficeMailbox mailbox) {
        if (mailbox == null) {
            return 0;
        }

        List<PostOfficeMailbox> mailboxes = getMailboxesForPostOffice(mailbox.getPostOfficeName());

        for (int i = 0; i < mailboxes.size(); i++) {
            if (mailboxes.get(i).getId().equals(mailbox.getId())) {
                return i + 1;
            }
        }

        return 0;
    }

    public int getRegisteredMailboxCount() {
        return mailboxesById.size();
    }

    public MailboxPhysicalStatus getPhysicalStatus(PostOfficeMailbox mailbox) {
        if (mailbox == null) {
            return MailboxPhysicalStatus.MISSING_STORED_LOCATION;
        }

        // With network mode on, a mailbox owned by another server is reported as
        // remote without checking local worlds or chunks.
        if (isRemoteNetworkMailbox(mailbox.getServerId())) {
            return MailboxPhysicalStatus.REMOTE_SERVER;
        }

        // Local mailboxes are checked against the world on this server.
        return MailboxPhysicalStatusDetector.check(mailbox);
    }

    /**
     * Remote only while network mode is on and the server id is null, blank or differs from this
     * server's id ignoring case; ids "Hub" and "hub" count as local.
     */
    private boolean isRemoteNetworkMailbox(String serverId) {
        return isNetworkModeEnabled()
                && (serverId == null
                || serverId.isBlank()
                || !serverId.equalsIgnoreCase(plugin.getNetworkBridge().getServerId()));
    }

    private boolean isNetworkModeEnabled() {
        return plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * The "local" fallback is only used while network mode is off, when isRemoteNetworkMailbox
     * returns false anyway.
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
     * Delegates to the physical status, so remote mailboxes report whatever REMOTE_SERVER's
     * isLoaded gives.
     */
    public boolean isPhysicalMailboxLoaded(PostOfficeMailbox mailbox) {
        return getPhysicalStatus(mailbox).isLoaded();
    }

    /**
     * Gathers distinct office names ignoring case, keeping the first spelling seen, so each office
     * is refreshed once; disabled by public-mailbox.mailboxes.refresh-signs-on-load.
     */
    public void refreshAllPostOfficeMailboxSigns() {
        if (!plugin.getConfig().getBoolean("public-mailbox.mailboxes.refresh-signs-on-load", true)) {
            return;
        }

        List<String> postOfficeNames = new ArrayList<>();

        for (PostOfficeMailbox mailbox : mailboxesById.values()) {
            String name = mailbox.getPostOfficeName();

            if (name == null || name.isBlank()) {
                continue;
            }

            if (!containsIgnoreCase(postOfficeNames, name)) {
                postOfficeNames.add(name);
            }
        }

        for (String postOfficeName : postOfficeNames) {
            refreshPostOfficeMailboxSigns(postOfficeName);
        }
    }

    /**
     * Numbering uses i + 1 over all mailboxes of the office, including ones skipped as unloaded or
     * remote, so each sign shows the same number getMailboxNumber gives.
     */
    public void refreshPostOfficeMailboxSigns(String postOfficeName) {
        List<PostOfficeMailbox> mailboxes = getMailboxesForPostOffice(postOfficeName);

        for (int i = 0; i < mailboxes.size(); i++) {
            PostOfficeMailbox mailbox = mailboxes.get(i);

            MailboxPhysicalStatus status = getPhysicalStatus(mailbox);

            if (!status.isLoaded()) {
                continue;
            }

            World signWorld = Bukkit.getWorld(mailbox.getSignWorldName());

            if (signWorld == null) {
                continue;
            }

            Block signBlock = signWorld.getBlockAt(
                    mailbox.getSignX(),
                    mailbox.getSignY(),
                    mailbox.getSignZ()
            );

            // A block that is no longer a sign is left untouched rather than rewritten.
            if (!SignUtils.isAnySign(signBlock)) {
                continue;
            }

            SignUtils.updatePostOfficeMailboxSign(
                    plugin,
                    signBlock,
                    mailbox.getPostOfficeName(),
                    i + 1
            );
        }
    }

    /**
     * Map hook calls are skipped when the hook is absent.
     */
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

    /**
     * Rebuilds every post-office notification after a registration, not just the new mailbox's.
     */
    private void refreshPostOfficeVisualNotifications() {
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshAllPostOfficeNotifications();
        }
    }

    private void removeVisualNotificationsForMailbox(Location chestLocation) {
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().removeNotificationsForMailbox(chestLocation);
        }
    }

    /**
     * Sends both chest and sign positions plus the owning server id; nothing is sent without a
     * bridge.
     */
    private void publishPostOfficeMailboxRemoved(PostOfficeMailbox mailbox) {
        if (plugin.getNetworkBridge() == null || mailbox == null) {
            return;
        }

        plugin.getNetworkBridge().publishPostOfficeMailboxRemoved(
                "postoffice_mailbox_remove",
                mailbox.getId(),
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
     * Only clears when the sign's chunk is already loaded, so unregistering never loads chunks.
     * Shifting by 4 turns a block coordinate into a chunk coordinate with floor rounding: x = -17
     * gives chunk -2.
     */
    private void clearPostOfficeSignIfLoaded(PostOfficeMailbox mailbox) {
        if (mailbox == null) {
            return;
        }

        World signWorld = Bukkit.getWorld(mailbox.getSignWorldName());

        if (signWorld == null) {
            return;
        }

        if (!signWorld.isChunkLoaded(mailbox.getSignX() >> 4, mailbox.getSignZ() >> 4)) {
            return;
        }

        Block signBlock = signWorld.getBlockAt(
                mailbox.getSignX(),
                mailbox.getSignY(),
                mailbox.getSignZ()
        );

        if (SignUtils.isAnySign(signBlock)) {
            SignUtils.clearSign(signBlock);
        }
    }

    /**
     * Returns null for a null click or when a clicked sign has no chest body, which register
     * treats as an invalid block.
     */
    private Block resolveChestFromSelection(Block clickedBlock) {
        if (clickedBlock == null) {
            return null;
        }

        if (SignUtils.isAnySign(clickedBlock)) {
            return SignUtils.findMailboxBodyFromAssociatedSign(clickedBlock);
        }

        return clickedBlock;
    }

    /**
     * A blank world removes the whole path section instead of writing partial coordinates.
     */
    private void saveStoredLocation(YamlConfiguration config, String path, String worldName, int x, int y, int z) {
        if (worldName == null || worldName.isBlank()) {
            config.set(path, null);
            return;
        }

        config.set(path + ".world", worldName);
        config.set(path + ".x", x);
        config.set(path + ".y", y);
        config.set(path + ".z", z);
    }

    /**
     * Compares world names, not World objects; a location whose world is null never matches, even
     * against itself.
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

    /**
     * Linear case-insensitive membership test; target must not be compared as null, which only
     * matches nothing.
     */
    private boolean containsIgnoreCase(List<String> values, String target) {
        for (String value : values) {
            if (value.equalsIgnoreCase(target)) {
                return true;
            }
        }

        return false;
    }
}
