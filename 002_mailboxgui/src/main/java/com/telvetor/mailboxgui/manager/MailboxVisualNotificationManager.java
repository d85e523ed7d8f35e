package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PostOfficeMailbox;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class MailboxVisualNotificationManager implements Listener {

    private static final long REFRESH_INTERVAL_TICKS = 20L * 60L;
    private static final double VERTICAL_OFFSET = 1.35D;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final NamespacedKey notificationKey;
    private final NamespacedKey ownerKey;
    private final NamespacedKey chestKey;
    private final NamespacedKey typeKey;

    private int refreshTaskId = -1;

    public MailboxVisualNotificationManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.notificationKey = new NamespacedKey(plugin, "mailbox_visual_notification");
        this.ownerKey = new NamespacedKey(plugin, "mailbox_visual_notification_owner");
        this.chestKey = new NamespacedKey(plugin, "mailbox_visual_notification_chest");
        this.typeKey = new NamespacedKey(plugin, "mailbox_visual_notification_type");
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        repairVisualNotificationsOnStartup();
        this.refreshTaskId = Bukkit.getScheduler().runTaskTimer(plugin,
                this::refreshAllLoadedNotifications,
                REFRESH_INTERVAL_TICKS,
                REFRESH_INTERVAL_TICKS).getTaskId();
    }

    public void shutdown() {
        if (refreshTaskId != -1) {
            Bukkit.getScheduler().cancelTask(refreshTaskId);
            refreshTaskId = -1;
        }
        removeAllNotifications();
    }

    private void repairVisualNotificationsOnStartup() {
        refreshAllLoadedNotifications();
    }

    public void reconcileMailboxData(MailboxData data) {
        if (data == null || data.getOwnerUuid() == null) {
            return;
        }

        if (!data.hasVisualNotificationPending()) {
            removeNotificationsForOwner(data.getOwnerUuid());
            return;
        }

        if (!hasUnexpiredUncheckedMail(data)) {
            data.setVisualNotificationPending(false);
            plugin.getMailDataManager().saveMailboxData(data);
            removeNotificationsForOwner(data.getOwnerUuid());
            return;
        }

        refreshOwner(data.getOwnerUuid());
    }

    public void removeNotificationsForMailbox(Location chestLocation) {
        String chest = toChestKey(chestLocation);
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isNotificationItem(item)) {
                    continue;
                }

                String entityChest = item.getPersistentDataContainer().get(chestKey, PersistentDataType.STRING);
                if (chest.equals(entityChest)) {
                    item.remove();
                }
            }
        }
    }

    public void markUnread(UUID ownerUuid) {
        if ((!isEnabled() && !isPostOfficeNotificationEnabled()) || ownerUuid == null) {
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(ownerUuid);
        if (data == null) {
            return;
        }

        data.setVisualNotificationPending(true);
        plugin.getMailDataManager().saveMailboxData(data);
        refreshOwner(ownerUuid);
    }

    public void clearUnread(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(ownerUuid);
        if (data != null && data.hasVisualNotificationPending()) {
            data.setVisualNotificationPending(false);
            plugin.getMailDataManager().saveMailboxData(data);
        }
        removeNotificationsForOwner(ownerUuid);
    }

    public void refreshOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        removeNotificationsForOwner(ownerUuid);
        if (!isEnabled()) {
            refreshPostOfficeNotificationsForOwner(ownerUuid);
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(ownerUuid);
        if (shouldShowNotificationFor(data)) {
            for (MailboxData.PhysicalMailbox mailbox : data.getMailboxes()) {
                spawnNotification(data.getOwnerUuid(), mailbox);
            }
        }
        refreshPostOfficeNotificationsForOwner(ownerUuid, data);
    }

    public void refreshAllLoadedNotifications() {
        removeAllNotifications();

        for (MailboxData data : mailboxManager.getAllMailboxData()) {
            if (data == null) {
                continue;
            }

            // Drop stale pending flags once no unchecked, unexpired mail remains
            if (data.hasVisualNotificationPending() && !hasUnexpiredUncheckedMail(data)) {
                data.setVisualNotificationPending(false);
                plugin.getMailDataManager().saveMailboxData(data);
                continue;
            }

            if (!isEnabled() || !shouldShowNotificationFor(data)) {
                continue;
            }

            for (MailboxData.PhysicalMailbox mailbox : data.getMailboxes()) {
                spawnNotification(data.getOwnerUuid(), mailbox);
            }
        }
        refreshAllPostOfficeNotifications();
    }

    public void refreshLoadedChunk(Chunk chunk) {
        if (chunk == null) {
            return;
        }

        removeNotificationsInChunk(chunk);

        if (isEnabled()) {
            for (MailboxData data : mailboxManager.getRegisteredMailboxes()) {
                if (!shouldShowNotificationFor(data)) {
                    continue;
                }

                for (MailboxData.PhysicalMailbox mailbox : data.getMailboxes()) {
                    Location chestLocation = mailbox.getChestLocation();
                    if (!isSameChunk(chestLocation, chunk)) {
                        continue;
                    }

                    spawnNotification(data.getOwnerUuid(), mailbox);
                }
            }
        }

        refreshPostOfficeNotificationsInChunk(chunk);
    }

    public void refreshAllPostOfficeNotifications() {
        removeAllPostOfficeNotifications();
        if (!isPostOfficeNotificationEnabled()) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshPostOfficeNotificationsForOwner(player.getUniqueId());
        }
    }

    public void removeAllNotifications() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isNotificationItem(item)) {
                    continue;
                }
                item.remove();
            }
        }
    }

    private void removeNotificationsForOwner(UUID ownerUuid) {
        String owner = ownerUuid.toString();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isNotificationItem(item)) {
                    continue;
                }

                String entityOwner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (owner.equals(entityOwner)) {
                    item.remove();
                }
            }
        }
    }

    private void removePostOfficeNotificationsForOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        String owner = ownerUuid.toString();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isPostOfficeNotificationItem(item)) {
                    continue;
                }

                String entityOwner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (owner.equals(entityOwner)) {
                    item.remove();
                }
            }
        }
    }

    private void removeAllPostOfficeNotifications() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isPostOfficeNotificationItem(item)) {
                    continue;
                }
                item.remove();
            }
        }
    }

    private void removeNotificationsInChunk(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item item) || !isNotificationItem(item)) {
                continue;
            }
            item.remove();
        }
    }

    private boolean hasUnexpiredUncheckedMail(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return false;
        }

        for (ItemStack item : data.getInboxContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (plugin.getMailMetadataManager().isExpired(item)) {
                continue;
            }
            if (plugin.getMailNotificationManager() != null
                    && plugin.getMailNotificationManager().isUncheckedMailItem(item)) {
                return true;
            }
        }
        return false;
    }

    private void spawnNotification(UUID ownerUuid, MailboxData.PhysicalMailbox mailbox) {
        Location chestLocation = mailbox.getChestLocation();
        spawnNotification(ownerUuid, chestLocation, getNotificationMaterial(), "personal");
    }

    private void spawnPostOfficeNotification(UUID ownerUuid, PostOfficeMailbox mailbox) {
        if (mailbox == null) {
            return;
        }

        Location chestLocation = mailbox.getChestLocation();
        spawnNotification(ownerUuid, chestLocation, getPostOfficeNotificationMaterial(), "post-office");
    }

    private void spawnNotification(UUID ownerUuid, Location chestLocation, Material material, String type) {
        if (ownerUuid == null || chestLocation == null || chestLocation.getWorld() == null) {
            return;
        }

        World world = chestLocation.getWorld();
        int chunkX = chestLocation.getBlockX() >> 4;
        int chunkZ = chestLocation.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }

        Location spawnLocation = resolveNotificationAnchor(chestLocation);
        Material baseMaterial = material != null && !material.isAir() && material.isItem()
                ? material
                : Material.PAPER;

        ItemStack visualItem = new ItemStack(baseMaterial);
        if (plugin.getGuiAppearanceManager() != null) {
            visualItem = plugin.getGuiAppearanceManager().applyNewMailNotification(
                    Bukkit.getPlayer(ownerUuid),
                    "post-office".equals(type),
                    visualItem
            );
        }

        // Floating, unpickable marker item that is not saved with the chunk
        Item item = world.dropItem(spawnLocation, visualItem);
        item.setGravity(false);
        item.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setInvulnerable(true);
        item.setPersistent(false);
        item.setCustomNameVisible(false);

        PersistentDataContainer pdc = item.getPersistentDataContainer();
        pdc.set(notificationKey, PersistentDataType.INTEGER, 1);
        pdc.set(ownerKey, PersistentDataType.STRING, ownerUuid.toString());
        pdc.set(chestKey, PersistentDataType.STRING, toChestKey(chestLocation));
        pdc.set(typeKey, PersistentDataType.STRING, type == null || type.isBlank() ? "personal" : type);
        applyNotificationVisibility(item);
    }

    private Location resolveNotificationAnchor(Location bodyLocation) {
        if (bodyLocation == null || bodyLocation.getWorld() == null) {
            return bodyLocation;
        }

        Location anchor = bodyLocation.clone().add(0.5D, getVerticalOffset(), 0.5D);
        if (!bodyLocation.getWorld().isChunkLoaded(bodyLocation.getBlockX() >> 4, bodyLocation.getBlockZ() >> 4)) {
            return anchor;
        }

        if (!SignUtils.isShelfMailboxMaterial(bodyLocation.getBlock().getType())) {
            return anchor;
        }

        return bodyLocation.clone().add(0.5D, getVerticalOffset(), 0.5D);
    }

    // Only the owning player can see the notification item
    private void applyNotificationVisibility(Item item) {
        UUID ownerUuid = getNotificationOwnerUuid(item);
        if (ownerUuid == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(ownerUuid)) {
                player.showEntity(plugin, item);
            } else {
                player.hideEntity(plugin, item);
            }
        }
    }

    private void applyNotificationVisibilityForPlayer(Player player) {
        if (player == null || !player.isOnline() || PlayerIdentityManager.isNpc(plugin, player)) {
            return;
        }

        UUID playerUuid = player.getUniqueId();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item) || !isNotificationItem(item)) {
                    continue;
                }

                UUID ownerUuid = getNotificationOwnerUuid(item);
                if (playerUuid.equals(ownerUuid)) {
                    player.showEntity(plugin, item);
                } else {
                    player.hideEntity(plugin, item);
                }
            }
        }
    }

    private UUID getNotificationOwnerUuid(Item item) {
        if (item == null || !isNotificationItem(item)) {
            return null;
        }

        String rawOwner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (rawOwner == null || rawOwner.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(rawOwner);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private boolean shouldShowNotificationFor(MailboxData data) {
        return data != null
                && !PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())
                && data.hasVisualNotificationPending()
                && data.isRegistered()
                && hasUnexpiredUncheckedMail(data);
    }

    private boolean shouldShowPostOfficeNotificationFor(MailboxData data) {
        return data != null
                && !PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())
                && data.hasVisualNotificationPending()
                && hasUnexpiredUncheckedMail(data);
    }

    private void refreshPostOfficeNotificationsForOwner(UUID ownerUuid) {
        MailboxData data = mailboxManager.getMailboxData(ownerUuid);
        refreshPostOfficeNotificationsForOwner(ownerUuid, data);
    }

    private void refreshPostOfficeNotificationsForOwner(UUID ownerUuid, MailboxData data) {
        removePostOfficeNotificationsForOwner(ownerUuid);

        Player player = Bukkit.getPlayer(ownerUuid);
        if (player == null
                || !player.isOnline()
                || PlayerIdentityManager.isNpc(plugin, player)
                || !isPostOfficeNotificationEnabled()
                || !shouldShowPostOfficeNotificationFor(data)
                || plugin.getPostOfficeMailboxManager() == null) {
            return;
        }

        for (PostOfficeMailbox mailbox : plugin.getPostOfficeMailboxManager().getRegisteredMailboxes()) {
            if (plugin.getPostOfficeMailboxManager().isPhysicalMailboxLoaded(mailbox)) {
                spawnPostOfficeNotification(ownerUuid, mailbox);
            }
        }
    }

    private void refreshPostOfficeNotificationsInChunk(Chunk chunk) {
        if (!isPostOfficeNotificationEnabled() || plugin.getPostOfficeMailboxManager() == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            MailboxData data = mailboxManager.getMailboxData(player.getUniqueId());
            if (!shouldShowPostOfficeNotificationFor(data)) {
                continue;
            }

            for (PostOfficeMailbox mailbox : plugin.getPostOfficeMailboxManager().getRegisteredMailboxes()) {
                Location chestLocation = mailbox.getChestLocation();
                if (!isSameChunk(chestLocation, chunk)) {
                    continue;
                }

                if (plugin.getPostOfficeMailboxManager().isPhysicalMailboxLoaded(mailbox)) {
                    spawnPostOfficeNotification(player.getUniqueId(), mailbox);
                }
            }
        }
    }

    private boolean isSameChunk(Location location, Chunk chunk) {
        if (location == null || location.getWorld() == null || chunk == null) {
            return false;
        }

        return location.getWorld().equals(chunk.getWorld())
                && (location.getBlockX() >> 4) == chunk.getX()
                && (location.getBlockZ() >> 4) == chunk.getZ();
    }

    private Material getNotificationMaterial() {
        String configured = plugin.getConfig().getString("mailbox.new-mail-notification.item", "PAPER");
        Material material = Material.matchMaterial(configured == null ? "PAPER" : configured);
        return material == null ? Material.PAPER : material;
    }

    private Material getPostOfficeNotificationMaterial() {
        String configured = plugin.getConfig().getString(
                "public-mailbox.mailboxes.new-mail-notification.item",
                "PAPER"
        );
        Material material = Material.matchMaterial(configured == null ? "PAPER" : configured);
        return material == null ? Material.PAPER : material;
    }

    private double getVerticalOffset() {
        return VERTICAL_OFFSET;
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("mailbox.new-mail-notification.enabled", true);
    }

    private boolean isPostOfficeNotificationEnabled() {
        return plugin.getConfig().getBoolean("public-mailbox.enabled", true)
                && plugin.getConfig().getBoolean("public-mailbox.mailboxes.enabled", true)
                && plugin.getConfig().getBoolean("public-mailbox.mailboxes.new-mail-notification.enabled", true);
    }

    private boolean isNotificationItem(Item item) {
        if (item == null) {
            return false;
        }

        Integer value = item.getPersistentDataContainer().get(notificationKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isPostOfficeNotificationItem(Item item) {
        if (!isNotificationItem(item)) {
            return false;
        }

        String type = item.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
        return "post-office".equalsIgnoreCase(type);
    }

    private String toChestKey(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unknown";
        }

        return location.getWorld().getName()
                + ":" + location.getBlockX()
                + ":" + location.getBlockY()
                + ":" + location.getBlockZ();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPickup(EntityPickupItemEvent event) {
        if (isNotificationItem(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemMerge(ItemMergeEvent event) {
        if (isNotificationItem(event.getEntity()) || isNotificationItem(event.getTarget())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        if (isNotificationItem(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (PlayerIdentityManager.isNpc(plugin, player)) {
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || PlayerIdentityManager.isNpc(plugin, player)) {
                return;
            }
            refreshOwner(player.getUniqueId());
            applyNotificationVisibilityForPlayer(player);
        }, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (PlayerIdentityManager.isNpc(plugin, event.getPlayer())) {
            return;
        }
        removePostOfficeNotificationsForOwner(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        Bukkit.getScheduler().runTask(plugin, () -> refreshLoadedChunk(chunk));
    }
}
