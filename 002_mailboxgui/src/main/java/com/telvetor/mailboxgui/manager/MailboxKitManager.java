/*
 * Builds kits from the mailbox.kit section of the plugin config, gives a chosen kit's items to a
 * player while counting uses in that player's MailboxData, and sends repeating reminders to
 * players who can still claim a kit. getAvailableKits parses the config again on each call, so
 * giveKit, sendKitList and the reminder checks all see the current settings without a cache.
 * Reminder timers are held per player UUID in reminderTasks, and scheduleReminder cancels a
 * player's old timer before deciding whether to start a new one. When a network bridge has kit
 * sync on, claims can be refused on the current backend and each claim publishes a usage change.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as an event listener in its constructor so onPlayerQuit can cancel a leaving
 * player's reminder timer.
 */
public final class MailboxKitManager implements Listener {
    public static final String KIT_PERMISSION = "mailboxgui.player.kit";
    /**
     * Number of kits per page in sendKitList; with 9 kits this gives ceil(9/4) = 3 pages.
     */
    private static final int KIT_LIST_PAGE_SIZE = 4;

    private final MailboxGUIPlugin plugin;
    /**
     * One repeating reminder task per player UUID; entries leave the map when the task is
     * cancelled through stopReminder or stopAllReminders.
     */
    private final Map<UUID, BukkitTask> reminderTasks = new HashMap<>();
    /**
     * Lower-cased names of kits already warned about, so a kit with unknown materials logs only
     * once until reload clears the set.
     */
    private final Set<String> warnedUnsupportedKits = new HashSet<>();

    public MailboxKitManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Clearing the set and then rebuilding the kit list makes any kit that still has unsupported
     * materials log its warning again at once.
     */
    public void reload() {
        warnedUnsupportedKits.clear();
        getAvailableKits();
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("mailbox.kit.enabled", false);
    }

    /**
     * Negative config values are clamped to 0, and getRemainingUses treats 0 as unlimited.
     */
    public int getMaxUsages() {
        return Math.max(0, plugin.getConfig().getInt("mailbox.kit.usage", 1));
    }

    /**
     * A value of 0 or below turns off the repeating reminder in scheduleReminder.
     */
    public int getNotificationFrequencyMinutes() {
        return Math.max(0, plugin.getConfig().getInt("mailbox.kit.notification-frequency-minutes", 0));
    }

    public boolean isNotificationEnabled() {
        return plugin.getConfig().getBoolean("mailbox.kit.notification", true);
    }

    /**
     * True only for a non-null, non-NPC player with kits enabled, the permission held, uses left
     * and at least one kit that parsed.
     */
    public boolean canUseKit(Player player) {
        if (player == null || PlayerIdentityManager.isNpc(plugin, player) || !isEnabled() || !player.hasPermission(KIT_PERMISSION)) return false;
        return hasUsesRemaining(getData(player)) && !getAvailableKits().isEmpty();
    }

    /**
     * Returns -1 when uses are unlimited (max 0), otherwise max minus used, floored at 0; for
     * example, usage 3 with 1 stored use gives 2, and 5 stored uses gives 0. A negative stored
     * count counts as 0.
     */
    public int getRemainingUses(MailboxData data) {
        int maxUsages = getMaxUsages();
        if (maxUsages <= 0) return -1;
        return Math.max(0, maxUsages - Math.max(0, data.getMailboxKitUses()));
    }

    public boolean hasUsesRemaining(MailboxData data) {
        // An unlimited result of -1 counts as having uses left; null data never does.
        return data != null && getRemainingUses(data) != 0;
    }

    /**
     * Only args[1] onward is read: with nothing there, a lone kit is given directly and several
     * are listed on page 1; "page N" lists page N; anything else is treated as a kit name.
     */
    public void handleKitCommand(Player player, String[] args) {
        if (args == null || args.length <= 1) {
            List<MailboxKit> kits = getAvailableKits();
            if (kits.size() == 1) giveKit(player, kits.get(0).name());
            else sendKitList(player, 1);
            return;
        }

        // A bare "page" with no number falls through and is looked up as a kit named page.
        if (args.length >= 3 && args[1].equalsIgnoreCase("page")) {
            sendKitList(player, parsePage(args[2]));
            return;
        }

        giveKit(player, args[1]);
    }

    /**
     * Same default as handleKitCommand with no arguments; an empty kit list reaches sendKitList,
     * which reports it.
     */
    public void giveKit(Player player) {
        List<MailboxKit> kits = getAvailableKits();
        if (kits.size() == 1) giveKit(player, kits.get(0).name());
        else sendKitList(player, 1);
    }

    /**
     * Checks run in the order enabled, permission, network backend, kit lookup, uses; each failure
     * sends its own message and gives nothing.
     */
    public void giveKit(Player player, String kitName) {
        if (player == null || PlayerIdentityManager.isNpc(plugin, player)) return;
        if (!isEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-disabled"));
            return;
        }
        if (!player.hasPermission(KIT_PERMISSION)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return;
        }
        // With a bridge that syncs kit usage, the claim is refused on backends where the bridge
        // does not allow kits.
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled() && plugin.getNetworkBridge().isSyncKitEnabled()
                && !plugin.getNetworkBridge().canUseKitOnCurrentBackend()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-unavailable"));
            return;
        }

        MailboxKit kit = findAvailableKit(kitName);
        if (kit == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-unavailable"));
            return;
        }

        MailboxData data = getData(player);
        int remainingUses = getRemainingUses(data);
        // Running out also cancels the reminder, so the player stops being told to claim a kit
        // they can no longer take.
        if (remainingUses == 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-no-uses"));
            stopReminder(player.getUniqueId());
            return;
        }

        // addItem returns the stacks that did not fit, and these are dropped at the player's
        // location rather than discarded.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(kit.contents().toArray(new ItemStack[0]));
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        // Uses are counted only when a limit exists; with unlimited kits the stored count stays as
        // it was.
        if (getMaxUsages() > 0) {
            data.setMailboxKitUses(data.getMailboxKitUses() + 1);
        }
        // The new count is saved before publishKitUsageChanged announces it.
        plugin.getMailDataManager().saveMailboxData(data);
        publishKitUsageChanged(player.getUniqueId());
        player.updateInventory();

        // Reads the count again after the increment; for example, usage 2 with 1 earlier use
        // reports 0.
        String remainingText = formatRemainingUses(getRemainingUses(data));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-given")
                .replace("%kit%", kit.name())
                .replace("%remaining%", remainingText));

        // Stops reminders once this claim used the last allowed use.
        if (!hasUsesRemaining(data)) {
            stopReminder(player.getUniqueId());
        }
    }

    public List<String> getAvailableKitNames() {
        List<String> names = new ArrayList<>();
        for (MailboxKit kit : getAvailableKits()) {
            names.add(kit.name());
        }
        return names;
    }

    /**
     * Sends one reminder at once, then repeats every frequency minutes at 20 ticks per second, so
     * 5 minutes gives 5 × 60 × 20 = 6000 ticks as both the delay and the period.
     */
    public void scheduleReminder(Player player) {
        if (player == null || PlayerIdentityManager.isNpc(plugin, player)) return;
        stopReminder(player.getUniqueId());

        int frequencyMinutes = getNotificationFrequencyMinutes();
        if (frequencyMinutes <= 0) return;

        MailboxData data = getData(player);
        if (!canSendReminder(player, data)) return;

        sendReminder(player, data);

        long periodTicks = frequencyMinutes * 60L * 20L;
        // Each run fetches the data again and repeats the checks, so a player who logs off, uses
        // up the kit or turns notifications off ends their own timer.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopReminder(player.getUniqueId());
                return;
            }
            MailboxData currentData = getData(player);
            if (!canSendReminder(player, currentData)) {
                stopReminder(player.getUniqueId());
                return;
            }
            sendReminder(player, currentData);
        }, periodTicks, periodTicks);
        // Stored after the earlier stopReminder call, which leaves at most one timer per player in
        // the map.
        reminderTasks.put(player.getUniqueId(), task);
    }

    public void stopReminder(UUID playerUuid) {
        // Removing first makes the call harmless when no task exists; the timer's own stop calls
        // also come through here.
        BukkitTask task = reminderTasks.remove(playerUuid);
        if (task != null) task.cancel();
    }

    public void stopAllReminders() {
        for (BukkitTask task : reminderTasks.values()) {
            task.cancel();
        }
        reminderTasks.clear();
    }

    /**
     * Cancels every timer, then schedules each online player again under the current frequency and
     * checks.
     */
    public void rescheduleOnlineReminders() {
        stopAllReminders();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            scheduleReminder(player);
        }
    }

    public String formatRemainingUses(int remainingUses) {
        // The -1 that getRemainingUses returns for unlimited prints as "unlimited".
        return remainingUses < 0 ? "unlimited" : String.valueOf(remainingUses);
    }

    /**
     * Needs the player online and able to use a kit, the global notification switch on, and the
     * player's own kit-notification flag set.
     */
    private boolean canSendReminder(Player player, MailboxData data) {
        return player != null
                && player.isOnline()
                && canUseKit(player)
                && isNotificationEnabled()
                && data != null
                && data.isMailboxKitNotificationsEnabled();
    }

    private void publishKitUsageChanged(UUID playerUuid) {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled() && plugin.getNetworkBridge().isSyncKitEnabled()) {
            plugin.getNetworkBridge().publishMailboxDataChanged("mailbox_kit_usage", playerUuid);
        }
    }

    private void sendReminder(Player player, MailboxData data) {
        int remainingUses = getRemainingUses(data);
        // Uses the multiple-kit message key when more than one kit is available and the single-kit
        // key otherwise.
        String key = getAvailableKits().size() > 1 ? "mailbox-kit-reminder-multiple" : "mailbox-kit-reminder";
        player.sendMessage(plugin.getMessageManager().getMessage(player, key)
                .replace("%remaining%", formatRemainingUses(remainingUses)));
    }

    private MailboxData getData(Player player) {
        // Looks up stored data by UUID and the player's current name, creating it when absent.
        return plugin.getMailboxManager().getOrCreateData(player.getUniqueId(), player.getName());
    }

    /**
     * Without a mailbox.kit.kits section the built-in Classic_Barrel kit is returned. With a
     * section, a kit is skipped when its enabled flag is false, when any entry fails to parse (the
     * whole kit is dropped and a warning is logged once), or when it has no items.
     */
    private List<MailboxKit> getAvailableKits() {
        if (!isEnabled()) return Collections.emptyList();

        ConfigurationSection kitsSection = plugin.getConfig().getConfigurationSection("mailbox.kit.kits");
        if (kitsSection == null) {
            // No kit list configured: fall back to the built-in legacy kit.
            return List.of(defaultLegacyKit());
        }

        List<MailboxKit> kits = new ArrayList<>();
        // getKeys(false) returns only the direct children, which are the kit names.
        for (String kitName : kitsSection.getKeys(false)) {
            String path = "mailbox.kit.kits." + kitName;
            if (!plugin.getConfig().getBoolean(path + ".enabled", true)) continue;

            KitParseResult result = parseKit(kitName, plugin.getConfig().getStringList(path + ".kit-contents"));
            if (!result.unsupportedMaterials().isEmpty()) {
                warnUnsupportedKitOnce(kitName, result.unsupportedMaterials());
                continue;
            }
            if (!result.items().isEmpty()) {
                kits.add(new MailboxKit(kitName, result.items()));
            }
        }
        return kits;
    }

    private MailboxKit findAvailableKit(String kitName) {
        // Matching ignores case, so "classic_barrel" finds Classic_Barrel, and the first match in
        // config order wins.
        if (kitName == null || kitName.isBlank()) return null;
        for (MailboxKit kit : getAvailableKits()) {
            if (kit.name().equalsIgnoreCase(kitName)) return kit;
        }
        return null;
    }

    /**
     * Entries that fail to parse are recorded by their raw text ("blank" for null), and unknown or
     * non-item materials by their upper-cased name.
     */
    private KitParseResult parseKit(String kitName, List<String> entries) {
        List<ItemStack> items = new ArrayList<>();
        List<String> unsupported = new ArrayList<>();
        for (String entry : entries) {
            ParsedKitEntry parsed = parseKitEntry(entry);
            if (parsed == null) {
                unsupported.add(entry == null ? "blank" : entry);
                continue;
            }
            Material material = Material.matchMaterial(parsed.materialName());
            // Materials that exist only as blocks fail isItem and make the kit unsupported.
            if (material == null || !material.isItem()) {
                unsupported.add(parsed.materialName());
                continue;
            }
            items.add(new ItemStack(material, parsed.amount()));
        }
        return new KitParseResult(items, unsupported);
    }

    /**
     * Reads MATERIAL or MATERIAL:amount. The amount is clamped to 1..64, so "stone:0" gives 1 and
     * "stone:200" gives 64, while a non-numeric amount rejects the entry. Only the first colon
     * splits, so "a:b:c" tries to read "b:c" as the amount and fails.
     */
    private ParsedKitEntry parseKitEntry(String entry) {
        if (entry == null || entry.isBlank()) return null;

        String[] parts = entry.trim().split(":", 2);
        String materialName = parts[0].trim().toUpperCase(Locale.ROOT);
        int amount = 1;
        if (parts.length > 1) {
            try {
                amount = Math.max(1, Math.min(64, Integer.parseInt(parts[1].trim())));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        // An entry such as ":5" leaves an empty material name and is rejected.
        if (materialName.isBlank()) return null;
        return new ParsedKitEntry(materialName, amount);
    }

    private void warnUnsupportedKitOnce(String kitName, List<String> unsupportedMaterials) {
        // Keys are lower-cased, so names that differ only in case share one warning.
        String warningKey = kitName.toLowerCase(Locale.ROOT);
        if (!warnedUnsupportedKits.add(warningKey)) return;

        plugin.getLogger().warning("Mailbox kit '" + kitName + "' is enabled but unavailable on this server. Unsupported material(s): "
                + String.join(", ", unsupportedMaterials) + ". Server version: "
                + plugin.getServer().getBukkitVersion() + ".");
    }

    private void sendKitList(Player player, int page) {
        List<MailboxKit> kits = getAvailableKits();
        if (kits.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-unavailable"));
            return;
        }
        // Any failure of canUseKit, including a missing permission, sends the no-uses message.
        if (!canUseKit(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-no-uses"));
            return;
        }

        // For example, 9 kits give 3 pages, and a request for page 7 is clamped to 3, giving start
        // 8 and end 9, so only the ninth kit is shown. Requests below 1, including negative
        // numbers, become page 1.
        int totalPages = Math.max(1, (int) Math.ceil(kits.size() / (double) KIT_LIST_PAGE_SIZE));
        int safePage = Math.max(1, Math.min(page, totalPages));
        int start = (safePage - 1) * KIT_LIST_PAGE_SIZE;
        int end = Math.min(kits.size(), start + KIT_LIST_PAGE_SIZE);

        player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-list-header")
                .replace("%page%", String.valueOf(safePage))
                .replace("%pages%", String.valueOf(totalPages)));

        for (MailboxKit kit : kits.subList(start, end)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-list-entry")
                    .replace("%kit%", kit.name()));
            for (ItemStack item : kit.contents()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-list-item")
                        .replace("%amount%", String.valueOf(item.getAmount()))
                        .replace("%material%", plugin.getMessageManager().getMaterialDisplayName(player, item.getType())));
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-list-use")
                    .replace("%kit%", kit.name()));
        }

        // Navigation is sent only when there are several pages, and an empty string marks a
        // missing previous or next page.
        if (totalPages > 1) {
            String previous = safePage > 1 ? "/mb kit page " + (safePage - 1) : "";
            String next = safePage < totalPages ? "/mb kit page " + (safePage + 1) : "";
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-list-navigation")
                    .replace("%previous%", previous)
                    .replace("%next%", next));
        }
    }

    /**
     * Non-numeric input falls back to page 1; out-of-range numbers are clamped later in
     * sendKitList.
     */
    private int parsePage(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Fixed three-item kit returned by getAvailableKits when the config has no kits section.
     */
    private MailboxKit defaultLegacyKit() {
        return new MailboxKit("Classic_Barrel", List.of(
                new ItemStack(Material.BARREL, 1),
                new ItemStack(Material.OAK_SIGN, 1),
                new ItemStack(Material.OAK_FENCE, 1)
        ));
    }

    /**
     * Keeps reminderTasks from holding timers for players who have left.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        stopReminder(event.getPlayer().getUniqueId());
    }

    /**
     * A kit name with the item stacks that are listed and given; the other two records carry parse
     * results between parseKit and parseKitEntry.
     */
    private record MailboxKit(String name, List<ItemStack> contents) {}
    private record KitParseResult(List<ItemStack> items, List<String> unsupportedMaterials) {}
    private record ParsedKitEntry(String materialName, int amount) {}
}
