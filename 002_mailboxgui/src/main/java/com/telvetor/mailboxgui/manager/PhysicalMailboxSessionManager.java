/*
 * Tracks which players are viewing a physical mailbox block and drives that block's lid animation
 * around those views. openPhysicalSession records one session per player and adds the player to a
 * per-block viewer set; the first viewer opens the lid, and closeSession closes it when the last
 * viewer leaves, but only if this manager opened it. Inventory close, quit, block break, explosion
 * and world unload events all funnel into closeSession. keepSessionOpenTemporarily schedules a
 * delayed check so a session can survive the moment between two mailbox screens.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.InboxFilterGUI;
import com.telvetor.mailboxgui.gui.LetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.MainMailboxGUI;
import com.telvetor.mailboxgui.gui.PackageComposeGUI;
import com.telvetor.mailboxgui.gui.PlayerMailboxManageGUI;
import com.telvetor.mailboxgui.gui.PlayerUnregisterMenuGUI;
import com.telvetor.mailboxgui.gui.SendMailMenuGUI;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

public final class PhysicalMailboxSessionManager implements Listener {
    private final MailboxGUIPlugin plugin;
    /**
     * Each player has at most one session, because openPhysicalSession ends any earlier one before
     * storing the new one.
     */
    private final Map<UUID, PhysicalSession> sessionsByPlayer = new HashMap<>();
    /**
     * Reverse index of sessionsByPlayer; closeSession drops a block's entry as soon as its set
     * becomes empty.
     */
    private final Map<BlockKey, Set<UUID>> viewersByBlock = new HashMap<>();
    /**
     * Pending delayed-check task ids by player; while an entry exists, the delayed check in
     * onInventoryClose leaves the session open.
     */
    private final Map<UUID, Integer> deferredCloseTasks = new HashMap<>();
    /**
     * Blocks whose lid this manager actually opened; only these get a close call, so a block that
     * is not Lidded or failed to open is never touched.
     */
    private final Set<BlockKey> animatedBlocks = new HashSet<>();

    public PhysicalMailboxSessionManager(MailboxGUIPlugin plugin) {
        this(plugin, true);
    }

    /**
     * With registerEvents false the manager is built without hooking into the plugin manager; the
     * public constructor always registers.
     */
    PhysicalMailboxSessionManager(MailboxGUIPlugin plugin, boolean registerEvents) {
        this.plugin = plugin;
        if (registerEvents) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    /**
     * Returns true only when this call opened the lid. Example: A opens at a block and gets true;
     * B opens the same block and gets false with viewers {A, B}; A leaves and the lid stays open;
     * B leaves and the lid closes.
     */
    public boolean openPhysicalSession(Player player, Location bodyLocation, boolean postOffice) {
        if (player == null || bodyLocation == null || bodyLocation.getWorld() == null) {
            return false;
        }
        // If the player was already the sole viewer of this same block, this closes the lid and
        // the steps below reopen it, since the player then counts as first viewer again.
        closeSession(player.getUniqueId(), true);
        BlockKey blockKey = BlockKey.from(bodyLocation);
        Set<UUID> viewers = viewersByBlock.computeIfAbsent(blockKey, ignored -> new HashSet<>());
        boolean firstViewer = viewers.isEmpty();
        viewers.add(player.getUniqueId());
        // Only the first viewer opens the lid; later viewers share it
        boolean animated = firstViewer && openPhysicalBody(bodyLocation);
        if (animated) {
            animatedBlocks.add(blockKey);
        }
        sessionsByPlayer.put(player.getUniqueId(), new PhysicalSession(blockKey, postOffice));
        return animated;
    }

    public boolean hasPhysicalSession(UUID playerUuid) {
        return playerUuid != null && sessionsByPlayer.containsKey(playerUuid);
    }

    public void closeForBookRead(Player player) {
        if (player != null) {
            closeSession(player.getUniqueId(), true);
        }
    }

    public void closeSessionsAt(Location bodyLocation, boolean closeInventories, boolean closePhysicalBody) {
        if (bodyLocation == null || bodyLocation.getWorld() == null) {
            return;
        }
        BlockKey blockKey = BlockKey.from(bodyLocation);
        Set<UUID> viewers = viewersByBlock.get(blockKey);
        if (viewers == null || viewers.isEmpty()) {
            return;
        }
        // Copied because closeSession removes each player from the live set while this loop runs.
        Set<UUID> toClose = new HashSet<>(viewers);
        for (UUID playerUuid : toClose) {
            // Looked up before closeSession; the InventoryCloseEvent fired by closeInventory then
            // finds no session and returns early.
            Player player = Bukkit.getPlayer(playerUuid);
            closeSession(playerUuid, closePhysicalBody);
            if (closeInventories && player != null && player.isOnline()) {
                player.closeInventory();
            }
        }
    }

    /**
     * Keeps the session through an inventory change. After the given ticks it is closed unless the
     * player is still online with a recognised mailbox screen open. A newer call replaces any
     * pending check, and zero or negative ticks do nothing.
     */
    public void keepSessionOpenTemporarily(Player player, long ticks) {
        if (player == null || ticks <= 0L || !hasPhysicalSession(player.getUniqueId())) {
            return;
        }
        cancelDeferredClose(player.getUniqueId());
        UUID playerUuid = player.getUniqueId();
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task removes its own id first, so a later cancelDeferredClose does not try to
            // cancel a task that is already running.
            deferredCloseTasks.remove(playerUuid);
            Player currentPlayer = Bukkit.getPlayer(playerUuid);
            if (currentPlayer == null || !currentPlayer.isOnline() || !isPhysicalMailboxFlowOpen(currentPlayer)) {
                closeSession(playerUuid, true);
            }
        }, ticks);
        deferredCloseTasks.put(playerUuid, task.getTaskId());
    }

    public void closeAllSessions() {
        // Copied because closeSession removes keys from sessionsByPlayer during the loop; the
        // clears below then drop anything the loop left behind.
        Set<UUID> players = new HashSet<>(sessionsByPlayer.keySet());
        for (UUID playerUuid : players) {
            closeSession(playerUuid, true);
        }
        viewersByBlock.clear();
        sessionsByPlayer.clear();
        animatedBlocks.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player) || !hasPhysicalSession(player.getUniqueId())) {
            return;
        }
        // Delayed so a follow-up mailbox menu has time to open before deciding to close
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                closeSession(player.getUniqueId(), true);
                return;
            }
            if (!isPhysicalMailboxFlowOpen(player) && !deferredCloseTasks.containsKey(player.getUniqueId())) {
                closeSession(player.getUniqueId(), true);
            }
        }, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        closeSession(event.getPlayer().getUniqueId(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Passes false for the body, so no close call is made on the block being broken, though it
        // still leaves animatedBlocks when its last viewer goes.
        closeSessionsAt(event.getBlock().getLocation(), true, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().forEach(block -> closeSessionsAt(block.getLocation(), true, false));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().forEach(block -> closeSessionsAt(block.getLocation(), true, false));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        Set<UUID> toClose = new HashSet<>();
        // Matched by world name only, because BlockKey stores the name rather than the World.
        for (Map.Entry<UUID, PhysicalSession> entry : sessionsByPlayer.entrySet()) {
            if (entry.getValue().blockKey().worldName().equals(event.getWorld().getName())) {
                toClose.add(entry.getKey());
            }
        }
        for (UUID playerUuid : toClose) {
            // No lid close is attempted for a world that is unloading; the bookkeeping is still
            // cleared.
            closeSession(playerUuid, false);
        }
    }

    /**
     * Safe to call repeatedly: a player with no session only has a pending check cancelled. The
     * lid closes only when the last viewer leaves, closePhysicalBody is true and the block was
     * animated.
     */
    private void closeSession(UUID playerUuid, boolean closePhysicalBody) {
        cancelDeferredClose(playerUuid);
        PhysicalSession session = sessionsByPlayer.remove(playerUuid);
        if (session == null) {
            return;
        }
        Set<UUID> viewers = viewersByBlock.get(session.blockKey());
        if (viewers != null) {
            viewers.remove(playerUuid);
            if (viewers.isEmpty()) {
                // The animated flag is removed even when closePhysicalBody is false, so a later
                // first viewer can open the lid again.
                viewersByBlock.remove(session.blockKey());
                boolean wasAnimated = animatedBlocks.remove(session.blockKey());
                if (closePhysicalBody && wasAnimated) {
                    closePhysicalBody(session.blockKey());
                }
            }
        }
    }

    private void cancelDeferredClose(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        Integer taskId = deferredCloseTasks.remove(playerUuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Decides whether the player's top inventory is part of the mailbox flow. A MailboxGuiHolder
     * counts only for the two inbox types, and any other holder type returns false without a title
     * check. Otherwise the view title is compared against each mailbox screen's title for this
     * player, building the GUI objects on each call.
     */
    private boolean isPhysicalMailboxFlowOpen(Player player) {
        Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (top == null) return false;
        if (top.getHolder() instanceof MailboxGuiHolder holder) {
            return holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX
                    || holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER;
        }
        String title = InventoryViewCompat.getTitle(player.getOpenInventory());
        if (title == null) return false;
        return title.equals(new SendMailMenuGUI(plugin).getTitle(player))
                || title.equals(new MainMailboxGUI(plugin).getTitle(player))
                || title.equals(new InboxFilterGUI(plugin).getTitle(player))
                || title.equals(new LetterTypeSelectionGUI(plugin).getTitle(player))
                || title.equals(new PlayerUnregisterMenuGUI(plugin).getTitle(player))
                || new PlayerMailboxManageGUI(plugin).isTitle(title)
                || plugin.getLetterManager().getTargetGUI().isTitle(title)
                || plugin.getMoneyMailManager().getTargetGUI().isTitle(title)
                || plugin.getPackageManager().getTargetGUI().isTitle(title)
                || title.equals(new PackageComposeGUI(plugin).getTitle(player))
                || plugin.getPackageManager().getPreviewGUI().isTitle(title, player)
                || title.equals(plugin.getPackageManager().getReceiveGUI().getTitle(player));
    }

    private boolean openPhysicalBody(Location bodyLocation) {
        return invokeLidded(bodyLocation, "open");
    }

    /**
     * Rebuilds a block-aligned Location from the key; returns false if the world is no longer
     * loaded.
     */
    private boolean closePhysicalBody(BlockKey blockKey) {
        World world = Bukkit.getWorld(blockKey.worldName());
        if (world == null) {
            return false;
        }
        return invokeLidded(new Location(world, blockKey.x(), blockKey.y(), blockKey.z()), "close");
    }

    // Lidded is resolved reflectively so servers without that API simply skip the animation
    private boolean invokeLidded(Location location, String methodName) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Returns true only when the block state is a Lidded and the method ran. A missing class
        // or method, or a failed invocation, gives false, so openPhysicalSession does not mark the
        // block animated.
        try {
            Block block = location.getBlock();
            Object state = block.getState();
            Class<?> liddedClass = Class.forName("org.bukkit.block.Lidded");
            if (!liddedClass.isInstance(state)) {
                return false;
            }
            Method method = liddedClass.getMethod(methodName);
            method.invoke(state);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Holds the viewed block and the postOffice flag given when the session was opened.
     */
    private record PhysicalSession(BlockKey blockKey, boolean postOffice) {
    }

    /**
     * Block-precision key, so any two locations inside the same block compare equal. Example: x
     * 10.2 and 10.7 both give 10, and -0.5 gives -1, because the block coordinates are floored.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
        private static BlockKey from(Location location) {
            return new BlockKey(
                    location.getWorld().getName(),
                    location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ()
            );
        }
    }
}
