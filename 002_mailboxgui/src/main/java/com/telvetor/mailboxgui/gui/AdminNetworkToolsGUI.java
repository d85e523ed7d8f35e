/*
 * Builds the admin "network tools" chest menus: a 54-slot hub and three list views for backend
 * status profiles, backend groups and queued delayed mail routing. Each open method creates a new
 * inventory and covers every slot with glass panes through fill. It then overlays items built by
 * the private create helpers, puts a back arrow at BACK_SLOT and shows the inventory to the
 * player. All visible text comes from text, which passes a key and a fallback to GuiText, and
 * createItem colorizes names and lore through the plugin's message manager. hasNetworkPermission
 * decides which hub buttons appear.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.NetworkBackendGroup;
import com.telvetor.mailboxgui.edition.NetworkBackendStatus;
import com.telvetor.mailboxgui.model.DelayedMailRoutingEntry;
import com.telvetor.mailboxgui.storage.MysqlMailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageSettings;
import com.telvetor.mailboxgui.storage.StorageType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminNetworkToolsGUI {
    /**
     * Slot indices in a six-row, nine-column chest (index = row * 9 + column). 49 is row 5, column
     * 4, the bottom centre. 19, 21 and 23 sit on row 2, and 29 and 33 sit on row 3.
     */
    public static final int BACK_SLOT = 49;
    public static final int BACKEND_STATUS_SLOT = 19;
    public static final int REDIS_STATUS_SLOT = 21;
    public static final int MYSQL_STATUS_SLOT = 23;
    public static final int BACKEND_GROUPS_SLOT = 29;
    public static final int DELAYED_MAIL_ROUTING_SLOT = 33;

    /**
     * Source of the network bridge, delayed mail queue manager, storage settings, lore manager and
     * message manager that the menus read on every open.
     */
    private final MailboxGUIPlugin plugin;

    public AdminNetworkToolsGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each title resolves per player through text with a built-in fallback, so a missing message
     * key still produces a usable title.
     */
    public String getTitle(Player player) {
        return text(player, "gui-admin-network-tools-title", "&8Network Tools");
    }

    public String getBackendStatusTitle(Player player) {
        return text(player, "gui-admin-network-status-title", "&8Backend Status");
    }

    public String getBackendGroupsTitle(Player player) {
        return text(player, "gui-admin-network-groups-title", "&8Backend Groups");
    }

    public String getDelayedMailRoutingTitle(Player player) {
        return text(player, "gui-admin-network-delayed-title", "&8Delayed Mail Routing");
    }

    /**
     * Builds the hub from scratch on every call, so any live data shown on it reflects the moment
     * of opening. The back button is placed whatever the player's permissions are.
     */
    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, getTitle(player));
        fill(inventory);
        // The compass only advertises the backend status view. The actual profiles are listed by
        // openBackendStatus.
        if (hasNetworkPermission(player, "backendstatus")) {
            inventory.setItem(BACKEND_STATUS_SLOT, createItem(Material.COMPASS,
                    text(player, "gui-admin-network-backend-status-name", "&b&lBackend Status"),
                    List.of(
                            text(player, "gui-admin-network-backend-status-lore-1", "&7View known Premium network backends."),
                            text(player, "gui-admin-network-backend-status-lore-2", "&8Shows compatibility and claim support."),
                            text(player, "gui-admin-network-backend-status-lore-3", "&7Adding another backend? Install Premium there too."),
                            text(player, "gui-admin-network-backend-status-lore-4", "&7Configure the same MySQL and Redis connection.")
                    )));
        }
        // Uses the same "backendstatus" node as the compass. Building these two items does live
        // work on the calling thread: the Redis item asks the bridge for a profile refresh, and
        // the MySQL item opens a validation connection. Opening the hub therefore costs more than
        // simply placing items.
        if (hasNetworkPermission(player, "backendstatus")) {
            inventory.setItem(REDIS_STATUS_SLOT, createRedisStatusItem(player));
            inventory.setItem(MYSQL_STATUS_SLOT, createMysqlStatusItem(player));
        }
        // The groups button is gated by "targetedsend" rather than by a node of its own.
        if (hasNetworkPermission(player, "targetedsend")) {
            inventory.setItem(BACKEND_GROUPS_SLOT, createItem(Material.NAME_TAG,
                    text(player, "gui-admin-network-backend-groups-name", "&b&lBackend Groups"),
                    List.of(
                            text(player, "gui-admin-network-backend-groups-lore-1", "&7View configured Premium backend groups."),
                            text(player, "gui-admin-network-backend-groups-lore-2", "&8Used by GUI and command targeting."),
                            text(player, "gui-admin-network-backend-groups-lore-3", "&7Keep backend-groups identical across every backend."),
                            text(player, "gui-admin-network-backend-groups-lore-4", "&7Each server should share the same network/config.yml groups.")
                    )));
        }
        if (hasNetworkPermission(player, "delayedmail")) {
            inventory.setItem(DELAYED_MAIL_ROUTING_SLOT, createItem(Material.HOPPER,
                    text(player, "gui-admin-network-delayed-name", "&b&lDelayed Mail Routing"),
                    List.of(
                            text(player, "gui-admin-network-delayed-lore-1", "&7View queued delayed mail routing."),
                            text(player, "gui-admin-network-delayed-lore-2", "&8Shows target backend rules and delivery time.")
                    )));
        }
        // Set after all other items, so slot 49 always shows the arrow even though fill put a pane
        // there first.
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW,
                text(player, "gui-common-back-name", "&cBack"),
                List.of(text(player, "gui-common-back-lore-1", "&7Return to the previous menu."))));
        player.openInventory(inventory);
    }

    /**
     * Lists queued routing entries. If the plugin has no delayed mail queue manager, the list is
     * empty and only the placeholder and back button appear.
     */
    public void openDelayedMailRouting(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, getDelayedMailRoutingTitle(player));
        fill(inventory);
        List<DelayedMailRoutingEntry> entries = plugin.getDelayedMailQueueManager() == null
                ? List.of()
                : plugin.getDelayedMailQueueManager().getQueuedRoutingEntries();
        // Twenty-one slots form the inner block of rows 1 to 3, columns 1 to 7, leaving the border
        // panes intact. Entries beyond the twenty-first are not shown: with 25 entries, only the
        // first 21 appear.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for (DelayedMailRoutingEntry entry : entries) {
            if (index >= slots.length) {
                break;
            }
            inventory.setItem(slots[index++], createDelayedMailEntryItem(player, entry));
        }
        // Slot 22 is the centre of the list block. The placeholder is placed only when nothing was
        // listed, so it never covers an entry.
        if (entries.isEmpty()) {
            inventory.setItem(22, createItem(Material.REDSTONE_TORCH,
                    text(player, "gui-admin-network-delayed-empty-name", "&c&lNo Delayed Mail"),
                    List.of(text(player, "gui-admin-network-delayed-empty-lore-1", "&7No delayed mail is currently queued."))));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW,
                text(player, "gui-common-back-name", "&cBack"),
                List.of(text(player, "gui-common-back-lore-1", "&7Return to the previous menu."))));
        player.openInventory(inventory);
    }

    /**
     * Same layout as the delayed mail view, filled from the bridge's configured backend groups. A
     * missing bridge gives an empty list and the "No Backend Groups" placeholder.
     */
    public void openBackendGroups(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, getBackendGroupsTitle(player));
        fill(inventory);
        List<NetworkBackendGroup> groups = plugin.getNetworkBridge() == null
                ? List.of()
                : plugin.getNetworkBridge().getBackendGroups();
        // The same 21 inner slots as the other list views, so at most 21 groups are displayed.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for (NetworkBackendGroup group : groups) {
            if (index >= slots.length) {
                break;
            }
            inventory.setItem(slots[index++], createBackendGroupItem(player, group));
        }
        if (groups.isEmpty()) {
            inventory.setItem(22, createItem(Material.REDSTONE_TORCH,
                    text(player, "gui-admin-network-groups-empty-name", "&c&lNo Backend Groups"),
                    List.of(
                            text(player, "gui-admin-network-groups-empty-lore-1", "&7No backend groups are configured."),
                            text(player, "gui-admin-network-groups-empty-lore-2", "&8Edit network/config.yml backend-groups.groups.")
                    )));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW,
                text(player, "gui-common-back-name", "&cBack"),
                List.of(text(player, "gui-common-back-lore-1", "&7Return to the previous menu."))));
        player.openInventory(inventory);
    }

    /**
     * Same layout, filled from the bridge's known backend profiles, one item per profile via
     * createBackendItem.
     */
    public void openBackendStatus(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, getBackendStatusTitle(player));
        fill(inventory);
        List<NetworkBackendStatus> statuses = plugin.getNetworkBridge() == null
                ? List.of()
                : plugin.getNetworkBridge().getBackendStatuses();
        // At most 21 profiles are rendered. Any further profiles are dropped by the break below.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for (NetworkBackendStatus status : statuses) {
            if (index >= slots.length) {
                break;
            }
            inventory.setItem(slots[index++], createBackendItem(player, status));
        }
        if (statuses.isEmpty()) {
            inventory.setItem(22, createItem(Material.REDSTONE_TORCH,
                    text(player, "gui-admin-network-status-empty-name", "&c&lNo Backend Profiles"),
                    List.of(text(player, "gui-admin-network-status-empty-lore-1", "&7No Premium backend profiles are currently known."))));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW,
                text(player, "gui-common-back-name", "&cBack"),
                List.of(text(player, "gui-common-back-lore-1", "&7Return to the previous menu."))));
        player.openInventory(inventory);
    }

    /**
     * The local backend is drawn as a green-named emerald block with an extra "Local Backend"
     * line. Remote backends are drawn as aqua-named ender eyes.
     */
    private ItemStack createBackendItem(Player player, NetworkBackendStatus status) {
        String statusName = status.localBackend()
                ? "&a&l" + status.serverDisplayName()
                : "&b&l" + status.serverDisplayName();
        List<String> lore = new ArrayList<>();
        // Version and identity lines come first. Each one substitutes %value% into its message,
        // with numeric fields converted by String.valueOf.
        lore.add(line(player, "gui-admin-network-backend-server-id", "%value%", status.serverId()));
        lore.add(line(player, "gui-admin-network-backend-minecraft", "%value%", status.minecraftVersion()));
        lore.add(line(player, "gui-admin-network-backend-bukkit", "%value%", status.bukkitVersion()));
        lore.add(line(player, "gui-admin-network-backend-data-version", "%value%", String.valueOf(status.bukkitDataVersion())));
        lore.add(line(player, "gui-admin-network-backend-mailboxgui", "%value%", status.mailboxGuiVersion()));
        lore.add(line(player, "gui-admin-network-backend-mail-data", "%value%", String.valueOf(status.mailboxDataVersion())));
        lore.add(line(player, "gui-admin-network-backend-storage", "%value%", status.storageType()));
        lore.add(line(player, "gui-admin-network-backend-protocol", "%value%", String.valueOf(status.networkProtocolVersion())));
        lore.add(line(player, "gui-admin-network-backend-manifest", "%value%", String.valueOf(status.packageManifestVersion())));
        lore.add(line(player, "gui-admin-network-backend-serializer", "%value%", status.serializerProfile()));
        // A struck-through separator divides the identity lines from the five feature flags that
        // follow.
        lore.add("&8&m----------------------------");
        lore.add(flag(player, "gui-admin-network-feature-vault", status.vaultAvailable()));
        lore.add(flag(player, "gui-admin-network-feature-packages", status.packageClaimSupported()));
        lore.add(flag(player, "gui-admin-network-feature-cod", status.codClaimSupported()));
        lore.add(flag(player, "gui-admin-network-feature-book-letters", status.bookLetterSupported()));
        lore.add(flag(player, "gui-admin-network-feature-money-mail", status.moneyMailSupported()));
        if (status.localBackend()) {
            lore.add(text(player, "gui-admin-network-backend-local", "&aLocal Backend"));
        }
        return createItem(status.localBackend() ? Material.EMERALD_BLOCK : Material.ENDER_EYE, statusName, lore);
    }

    /**
     * The live status appears only when a bridge exists and reports the premium edition. In every
     * other case the item becomes a redstone block carrying the "only available in Premium network
     * mode" line.
     */
    private ItemStack createRedisStatusItem(Player player) {
        List<String> lore = new ArrayList<>();
        lore.add(text(player, "gui-admin-network-redis-lore-1", "&7Shows the same Redis health used by /mba redis status."));
        lore.add(text(player, "gui-admin-network-redis-lore-2", "&8Includes runtime, ping, channels, and known backends."));
        lore.add("&8&m----------------------------");
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isPremiumEdition()) {
            // The refresh is requested with a reason tag before the status lines are read on the
            // same call.
            plugin.getNetworkBridge().requestBackendProfileRefresh("network_tools_gui_redis");
            List<String> lines = plugin.getNetworkBridge().getRedisStatusLines();
            if (lines.isEmpty()) {
                lore.add(text(player, "gui-admin-network-redis-empty", "&cRedis status is unavailable."));
            } else {
                // Redis lines may carry the chat prefix "&6[MailboxGUI] &e". That prefix is
                // reduced to "&e" so each lore line starts with its content.
                lore.addAll(lines.stream().map(this::stripMailboxPrefix).toList());
            }
            return createItem(Material.REDSTONE, text(player, "gui-admin-network-redis-name", "&c&lRedis Status"), lore);
        }
        lore.add(text(player, "gui-admin-network-redis-unavailable", "&cRedis status is only available in Premium network mode."));
        return createItem(Material.REDSTONE_BLOCK, text(player, "gui-admin-network-redis-name", "&c&lRedis Status"), lore);
    }

    /**
     * With no storage settings, the item reports SQLITE as the storage type and takes the
     * not-active branch below.
     */
    private ItemStack createMysqlStatusItem(Player player) {
        List<String> lore = new ArrayList<>();
        StorageSettings settings = plugin.getStorageSettings();
        StorageType type = settings == null ? StorageType.SQLITE : settings.getStorageType();
        lore.add(text(player, "gui-admin-network-mysql-lore-1", "&7Shows shared storage status for Premium network mode."));
        lore.add(text(player, "gui-admin-network-mysql-lore-2", "&8Every backend must use the same MySQL/MariaDB database."));
        lore.add("&8&m----------------------------");
        lore.add(line(player, "gui-admin-network-mysql-storage-type", "%value%", type.name()));
        // Any storage type other than MYSQL stops here with a barrier item, so no connection
        // attempt is made.
        if (settings == null || type != StorageType.MYSQL) {
            lore.add(text(player, "gui-admin-network-mysql-not-active", "&cActive storage is not MYSQL."));
            lore.add(text(player, "gui-admin-network-mysql-required", "&7Network mode requires shared MySQL/MariaDB storage."));
            return createItem(Material.BARRIER, text(player, "gui-admin-network-mysql-name", "&b&lMySQL Status"), lore);
        }
        // Endpoint shown as host:port, for example host "db" with port 3306 gives "db:3306".
        lore.add(line(player, "gui-admin-network-mysql-endpoint", "%value%", settings.getMysqlHost() + ":" + settings.getMysqlPort()));
        lore.add(line(player, "gui-admin-network-mysql-database", "%value%", settings.getMysqlDatabase()));
        lore.add(line(player, "gui-admin-network-mysql-username", "%value%", settings.getMysqlUsername()));
        lore.add(line(player, "gui-admin-network-mysql-ssl", "%value%", String.valueOf(settings.isMysqlUseSsl())));
        lore.add("&8&m----------------------------");
        // A new provider is created for each render and validated with a no-op message consumer.
        // Its progress messages are discarded and only the final result is shown.
        MysqlMailStorageProvider provider = new MysqlMailStorageProvider(plugin, settings);
        MysqlMailStorageProvider.MysqlConnectionValidationResult result = provider.validateConnectionAndTables(message -> {});
        // On failure, the result message replaces %error% in the failure line, and the icon
        // switches from ender chest to barrier.
        lore.add(result.isSuccessful()
                ? text(player, "gui-admin-network-mysql-ok", "&aConnection OK. Tables are ready.")
                : text(player, "gui-admin-network-mysql-failed", "&cConnection failed: %error%").replace("%error%", result.getMessage()));
        return createItem(result.isSuccessful() ? Material.ENDER_CHEST : Material.BARRIER,
                text(player, "gui-admin-network-mysql-name", "&b&lMySQL Status"), lore);
    }

    /**
     * Shows the member count, then one "- id" line per member, or a warning if the group has no
     * members. It ends with a command hint carrying the group name.
     */
    private ItemStack createBackendGroupItem(Player player, NetworkBackendGroup group) {
        List<String> members = group.members();
        List<String> lore = new ArrayList<>();
        lore.add(line(player, "gui-admin-network-group-members", "%count%", String.valueOf(members.size())));
        lore.add("&8&m----------------------------");
        if (members.isEmpty()) {
            lore.add(text(player, "gui-admin-network-group-no-members", "&cNo backend server IDs are configured."));
        } else {
            for (String member : members) {
                lore.add("&7- &f" + member);
            }
        }
        lore.add("&8&m----------------------------");
        lore.add(line(player, "gui-admin-network-group-command-hint", "%group%", group.name()));
        return createItem(Material.NAME_TAG, "&b&l" + group.name(), lore);
    }

    /**
     * Optional lines appear only when they have data. The recipient UUID needs a non-null value,
     * the expiration needs a positive number of seconds, the allowed and excluded lists need to be
     * non-empty, and the group and origin backend need non-blank text.
     */
    private ItemStack createDelayedMailEntryItem(Player player, DelayedMailRoutingEntry entry) {
        List<String> lore = new ArrayList<>();
        // Only the first eight characters of the queue ID are shown to keep the lore short. A
        // blank or null ID shows as "Unknown".
        lore.add(line(player, "gui-admin-network-delayed-queue-id", "%value%", shortId(player, entry.queueId())));
        lore.add(line(player, "gui-admin-network-delayed-recipient", "%value%", safe(player, entry.targetName())));
        if (entry.targetUuid() != null) {
            lore.add(line(player, "gui-admin-network-delayed-recipient-uuid", "%value%", entry.targetUuid().toString()));
        }
        // The three-argument safe is used here, so a blank delivery type falls back to the entry's
        // notification type. A null fallback later becomes an empty value inside line.
        lore.add(line(player, "gui-admin-network-delayed-delivery-type", "%value%", safe(player, entry.deliveryType(), entry.notificationType())));
        lore.add(line(player, "gui-admin-network-delayed-deliver-at", "%value%", formatTime(player, entry.deliverAtMillis())));
        lore.add(line(player, "gui-admin-network-delayed-created-at", "%value%", formatTime(player, entry.createdAtMillis())));
        if (entry.expirationDurationSeconds() > 0L) {
            lore.add(line(player, "gui-admin-network-delayed-expiration-after", "%seconds%", String.valueOf(entry.expirationDurationSeconds())));
        }
        lore.add("&8&m----------------------------");
        // The target type is shown by its enum constant name.
        lore.add(line(player, "network-delayed-routing-target-type", "%type%", entry.networkTargetType().name()));
        if (!entry.allowedBackends().isEmpty()) {
            // Backend IDs are joined with ", ", so ["a", "b"] becomes "a, b".
            lore.add(line(player, "network-delayed-routing-allowed", "%backends%", String.join(", ", entry.allowedBackends())));
        }
        if (!entry.excludedBackends().isEmpty()) {
            lore.add(line(player, "network-delayed-routing-excluded", "%backends%", String.join(", ", entry.excludedBackends())));
        }
        if (entry.backendGroup() != null && !entry.backendGroup().isBlank()) {
            lore.add(line(player, "network-delayed-routing-group", "%group%", entry.backendGroup()));
        }
        if (entry.originBackendId() != null && !entry.originBackendId().isBlank()) {
            lore.add(line(player, "gui-admin-network-delayed-origin-backend", "%backend%", entry.originBackendId()));
        }
        // This flag sets both the final status line and the icon: a hopper when processable, a
        // barrier when not.
        lore.add(entry.processableOnCurrentBackend()
                ? text(player, "gui-admin-network-delayed-processable", "&aProcessable on this backend")
                : text(player, "gui-admin-network-delayed-not-processable", "&cNot processable on this backend"));
        return createItem(entry.processableOnCurrentBackend() ? Material.HOPPER : Material.BARRIER,
                text(player, "gui-admin-network-delayed-entry-name", "&b&lDelayed Mail"), lore);
    }

    /**
     * Zero or negative timestamps, or a missing lore manager, give the localized "Unknown" instead
     * of a formatted time.
     */
    private String formatTime(Player player, long millis) {
        if (millis > 0L && plugin.getMailLoreManager() != null) {
            return plugin.getMailLoreManager().formatServerTime(millis);
        }
        return text(player, "gui-common-unknown", "Unknown");
    }

    /**
     * Values of eight characters or fewer pass through unchanged. A 36-character UUID string keeps
     * only its first eight characters.
     */
    private String shortId(Player player, String value) {
        if (value == null || value.isBlank()) {
            return text(player, "gui-common-unknown", "Unknown");
        }
        return value.length() <= 8 ? value : value.substring(0, 8);
    }

    /**
     * Null or blank text becomes the localized "Unknown".
     */
    private String safe(Player player, String value) {
        return safe(player, value, text(player, "gui-common-unknown", "Unknown"));
    }

    private String safe(Player player, String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * If the label key has no message, the key itself is used as the label. An enabled flag
     * renders as "&a<label>: Supported", a disabled one as "&c<label>: Unavailable".
     */
    private String flag(Player player, String labelKey, boolean enabled) {
        String label = text(player, labelKey, labelKey);
        String status = enabled
                ? text(player, "gui-admin-network-feature-supported", "Supported")
                : text(player, "gui-admin-network-feature-unavailable", "Unavailable");
        return (enabled ? "&a" : "&c") + label + ": " + status;
    }

    /**
     * The fallback is an empty string, so a missing key produces an empty line even when a value
     * exists. A null value replaces the placeholder with nothing.
     */
    private String line(Player player, String key, String placeholder, String value) {
        return text(player, key, "").replace(placeholder, value == null ? "" : value);
    }

    /**
     * The prefix is replaced wherever it occurs in the line, not only at the start. A null line
     * becomes an empty string.
     */
    private String stripMailboxPrefix(String line) {
        if (line == null) {
            return "";
        }
        return line.replace("&6[MailboxGUI] &e", "&e");
    }

    /**
     * One filler ItemStack instance is passed to every slot. Its name is a single space so
     * hovering shows no visible label.
     */
    private void fill(Inventory inventory) {
        ItemStack filler = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    /**
     * Without ItemMeta, the item is returned bare, with no name or lore. A null lore list leaves
     * the lore unset, which the filler panes rely on.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().colorize(name));
            if (lore != null) {
                meta.setLore(lore.stream().map(plugin.getMessageManager()::colorize).toList());
            }
            // Attribute tooltips are hidden on every item this class builds.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Single entry point for localized text, so every key in this class resolves the same way.
     */
    private String text(Player player, String key, String fallback) {
        return GuiText.text(plugin, player, key, fallback);
    }

    /**
     * A null player is always denied. Otherwise, any one of the three nodes grants access: the
     * general admin node, the network wildcard node, or the specific
     * "mailboxgui.admin.network.<node>".
     */
    private boolean hasNetworkPermission(Player player, String node) {
        return player != null && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.network.*")
                || player.hasPermission("mailboxgui.admin.network." + node));
    }
}
