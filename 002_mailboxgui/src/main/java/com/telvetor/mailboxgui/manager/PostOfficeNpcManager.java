/*
 * Tracks Citizens NPCs flagged as Public Access post offices through a persistent data key, and
 * reaches Citizens only by reflection. Adding or removing the flag, or seeing a flagged NPC
 * removed, fires a MailboxRegistryChangedEvent that carries a block-level location snapshot taken
 * from the NPC. A repeating main-thread task compares the current set of flagged NPC ids with the
 * last recorded set and asks the Dynmap hook to refresh markers when they differ.
 * handleCitizensNpcRemoved also updates that recorded set. Player metadata marks admins who are
 * choosing an NPC to add or remove, and starting either mode first clears both keys.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxRegistryChangedEvent;
import com.telvetor.mailboxgui.api.model.MailboxLocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

public class PostOfficeNpcManager {
    /**
     * Metadata keys that mark a player as choosing an NPC to flag or unflag. clearMode removes
     * only the values stored under this plugin.
     */
    private static final String ADD_MODE_META = "mailboxgui_postoffice_npc_add_mode";
    private static final String REMOVE_MODE_META = "mailboxgui_postoffice_npc_remove_mode";
    /**
     * Key in the NPC's Citizens data store. The flag counts as set when the stored value's string
     * form equals "true", ignoring case.
     */
    private static final String POST_OFFICE_KEY = "mailboxgui-postoffice";
    /**
     * Scheduler delays in server ticks. At the nominal 20 ticks per second, 100 ticks is about 5
     * seconds and 6000 ticks is about 5 minutes.
     */
    private static final long CONSISTENCY_CHECK_INITIAL_DELAY_TICKS = 100L;
    private static final long CONSISTENCY_CHECK_PERIOD_TICKS = 6000L;

    private final MailboxGUIPlugin plugin;
    private BukkitTask consistencyTask;
    /**
     * While this is false, the next check only records the current ids as the baseline and
     * triggers no refresh.
     */
    private boolean consistencySnapshotInitialized;
    /**
     * Ids of flagged NPCs seen at the last check. Set.equals ignores order, so reordering alone
     * never counts as a change.
     */
    private Set<String> lastKnownPostOfficeNpcIds = new LinkedHashSet<>();

    public PostOfficeNpcManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public void startConsistencyCheck() {
        // Any running timer is cancelled first, so repeated calls never stack timers, and the
        // baseline is reset.
        stopConsistencyCheck();

        if (!isCitizensAvailable()) {
            return;
        }

        consistencySnapshotInitialized = false;
        lastKnownPostOfficeNpcIds = new LinkedHashSet<>();
        // The timer runs on the main thread. The first run, after 100 ticks, only records a
        // baseline.
        consistencyTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::runCitizensConsistencyCheck,
                CONSISTENCY_CHECK_INITIAL_DELAY_TICKS,
                CONSISTENCY_CHECK_PERIOD_TICKS
        );
    }

    /**
     * Clearing the baseline as well as the task makes the next start take a fresh baseline instead
     * of comparing against stale ids.
     */
    public void stopConsistencyCheck() {
        if (consistencyTask != null) {
            consistencyTask.cancel();
            consistencyTask = null;
        }

        consistencySnapshotInitialized = false;
        lastKnownPostOfficeNpcIds = new LinkedHashSet<>();
    }


    /**
     * Handles removal of a Citizens NPC.
     *
     * For a Public Access NPC, fires an unregister event right away and, one tick later,
     * refreshes the known NPC id snapshot and the map markers.
     */
    public void handleCitizensNpcRemoved(Object npc) {
        if (npc == null || !isCitizensAvailable()) {
            return;
        }

        if (!isPostOfficeNpc(npc)) {
            return;
        }

        // The snapshot is taken before anything is deferred. If it is null, because the stored
        // location is not a Location, no event fires and the log uses the reflected name instead.
        PostOfficeNpcMarker removedNpc = snapshotNpc(npc);
        String npcName = removedNpc == null ? getNpcName(npc) : removedNpc.name();
        fireRegistryEvent(removedNpc, MailboxRegistryChangedEvent.Action.UNREGISTERED);
        // The id set is re-read one tick later. Marking it initialized means the periodic check
        // sees no difference afterwards and does not refresh the markers a second time.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            lastKnownPostOfficeNpcIds = getCurrentPostOfficeNpcIds();
            consistencySnapshotInitialized = true;

            if (plugin.getDynmapHookManager() != null) {
                plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
            }

            plugin.getLogger().info("Citizens Public Access NPC '" + npcName
                    + "' was removed. MailboxGUI refreshed Public Access NPC markers.");
        }, 1L);
    }

    /**
     * If Citizens disappears, the baseline is dropped, so when it returns the first run only
     * re-baselines. Example: the previous ids were {1,4} and the current ids are {1}. This logs
     * "Previous: 2, Current: 1" and refreshes. Any difference, additions included, triggers the
     * same refresh call.
     */
    private void runCitizensConsistencyCheck() {
        if (!isCitizensAvailable()) {
            consistencySnapshotInitialized = false;
            lastKnownPostOfficeNpcIds = new LinkedHashSet<>();
            return;
        }

        Set<String> currentIds = getCurrentPostOfficeNpcIds();

        if (!consistencySnapshotInitialized) {
            lastKnownPostOfficeNpcIds = currentIds;
            consistencySnapshotInitialized = true;
            return;
        }

        if (currentIds.equals(lastKnownPostOfficeNpcIds)) {
            return;
        }

        Set<String> previousIds = lastKnownPostOfficeNpcIds;
        lastKnownPostOfficeNpcIds = currentIds;

        plugin.getLogger().info("Detected Citizens Public Access NPC registry change. Previous: "
                + previousIds.size() + ", Current: " + currentIds.size()
                + ". Refreshing MailboxGUI NPC markers.");

        if (plugin.getDynmapHookManager() != null) {
            plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
        }
    }

    /**
     * Ids come from getPostOfficeNpcMarkers, so flagged NPCs without a stored Location or world
     * are not counted. Null or blank ids are dropped.
     */
    private Set<String> getCurrentPostOfficeNpcIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (PostOfficeNpcMarker marker : getPostOfficeNpcMarkers()) {
            if (marker.id() != null && !marker.id().isBlank()) {
                ids.add(marker.id());
            }
        }
        return ids;
    }

    /**
     * Both conditions must hold: the Citizens plugin is enabled and its API classes can be loaded.
     */
    public boolean isCitizensAvailable() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Citizens")) {
            return false;
        }

        return isCitizensApiAvailable();
    }

    /**
     * isClassAvailable loads each class without running static initializers, so the probe triggers
     * no Citizens setup.
     */
    public boolean isCitizensApiAvailable() {
        return isClassAvailable("net.citizensnpcs.api.CitizensAPI")
                && isClassAvailable("net.citizensnpcs.api.event.NPCLeftClickEvent")
                && isClassAvailable("net.citizensnpcs.api.event.NPCRightClickEvent")
                && isClassAvailable("net.citizensnpcs.api.npc.NPC");

    }

    public void startAddMode(Player player) {
        clearMode(player);
        player.setMetadata(ADD_MODE_META, new FixedMetadataValue(plugin, true));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-add-prompt"));
    }

    public void startRemoveMode(Player player) {
        clearMode(player);
        player.setMetadata(REMOVE_MODE_META, new FixedMetadataValue(plugin, true));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-remove-prompt"));
    }

    public void clearMode(Player player) {
        if (player == null) {
            return;
        }

        if (player.hasMetadata(ADD_MODE_META)) {
            player.removeMetadata(ADD_MODE_META, plugin);
        }

        if (player.hasMetadata(REMOVE_MODE_META)) {
            player.removeMetadata(REMOVE_MODE_META, plugin);
        }
    }

    public boolean isInAddMode(Player player) {
        return player != null && player.hasMetadata(ADD_MODE_META);
    }

    public boolean isInRemoveMode(Player player) {
        return player != null && player.hasMetadata(REMOVE_MODE_META);
    }

    /**
     * The mode is cleared even when the player is null or offline. The reopen runs on the next
     * tick and re-checks online and enabled state, because the player may leave before it runs.
     * Holding any one of the four permissions is enough.
     */
    public void reopenAdminNpcToolsAfterTerminalResult(Player player) {
        clearMode(player);

        if (player == null || !player.isOnline() || !plugin.isEnabled()) {
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !plugin.isEnabled()) {
                return;
            }

            if (!player.hasPermission("mailboxgui.admin")
                    && !player.hasPermission("mailboxgui.admin.tools.*")
                    && !player.hasPermission("mailboxgui.admin.tools.postoffice.*")
                    && !player.hasPermission("mailboxgui.admin.tools.postoffice.npc.*")) {
                return;
            }

            plugin.getAdminManager().openPostOfficeRegistration(player);
        });
    }

    /**
     * Any reflection failure, a null data store, or a missing key yields null here, which reads as
     * not flagged.
     */
    public boolean isPostOfficeNpc(Object npc) {
        Object value = callNpcDataMethod(npc, "get", new Class<?>[]{String.class}, POST_OFFICE_KEY);
        return value != null && String.valueOf(value).equalsIgnoreCase("true");
    }

    /**
     * A void method invoked through reflection returns null. In that case success is confirmed by
     * re-reading the flag, while a non-null return counts as success directly.
     */
    public boolean addPostOfficeTrait(Object npc) {
        Object result = callNpcDataMethod(
                npc,
                "setPersistent",
                new Class<?>[]{String.class, Object.class},
                POST_OFFICE_KEY,
                "true"
        );

        boolean added = result != null || isPostOfficeNpc(npc);
        if (added) {
            fireRegistryEvent(snapshotNpc(npc), MailboxRegistryChangedEvent.Action.REGISTERED);
        }
        return added;
    }

    /**
     * The snapshot is taken before removal. With a null npc, or with Citizens unavailable, the
     * flag reads false, so this returns true, and the null snapshot means no event fires.
     */
    public boolean removePostOfficeTrait(Object npc) {
        PostOfficeNpcMarker removedNpc = snapshotNpc(npc);
        callNpcDataMethod(npc, "remove", new Class<?>[]{String.class}, POST_OFFICE_KEY);
        boolean removed = !isPostOfficeNpc(npc);
        if (removed) {
            fireRegistryEvent(removedNpc, MailboxRegistryChangedEvent.Action.UNREGISTERED);
        }
        return removed;
    }

    /**
     * Null or blank names and any reflection failure all fall back to "Unknown NPC".
     */
    public String getNpcName(Object npc) {
        if (npc == null || !isCitizensAvailable()) {
            return "Unknown NPC";
        }

        try {
            Object name = npc.getClass().getMethod("getName").invoke(npc);
            if (name == null || String.valueOf(name).isBlank()) {
                return "Unknown NPC";
            }
            return String.valueOf(name);
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("Citizens NPC name lookup failed: " + e.getMessage());
            return "Unknown NPC";
        }
    }

    /**
     * Each registry entry is queried reflectively. Any reflection failure discards the whole
     * partial list and returns an empty one, so callers cannot tell a failure from having no NPCs.
     */
    public List<PostOfficeNpcMarker> getPostOfficeNpcMarkers() {
        if (!isCitizensAvailable()) {
            return List.of();
        }

        List<PostOfficeNpcMarker> markers = new ArrayList<>();

        try {
            Class<?> citizensApiClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Object registry = citizensApiClass.getMethod("getNPCRegistry").invoke(null);

            // The registry is used only if it is Iterable; otherwise no markers are returned.
            if (!(registry instanceof Iterable<?> iterable)) {
                return List.of();
            }

            for (Object npc : iterable) {
                if (!isPostOfficeNpc(npc)) {
                    continue;
                }

                Object locationObject = npc.getClass().getMethod("getStoredLocation").invoke(npc);

                // NPCs whose stored location is missing or has no world are skipped, so they get
                // no marker and are not counted.
                if (!(locationObject instanceof Location location) || location.getWorld() == null) {
                    continue;
                }

                Object idObject = npc.getClass().getMethod("getId").invoke(npc);
                Object nameObject = npc.getClass().getMethod("getName").invoke(npc);

                markers.add(new PostOfficeNpcMarker(
                        String.valueOf(idObject),
                        String.valueOf(nameObject),
                        location
                ));
            }

            return markers;
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("Citizens NPC marker lookup failed: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Each call rescans the whole Citizens registry.
     */
    public int getPostOfficeNpcCount() {
        return getPostOfficeNpcMarkers().size();
    }

    public record PostOfficeNpcMarker(
            String id,
            String name,
            Location location
    ) {
    }

    /**
     * Unlike marker collection, this accepts a Location whose world is null. fireRegistryEvent
     * then records an empty world name.
     */
    private PostOfficeNpcMarker snapshotNpc(Object npc) {
        if (npc == null || !isCitizensAvailable()) {
            return null;
        }
        try {
            Object id = npc.getClass().getMethod("getId").invoke(npc);
            Object name = npc.getClass().getMethod("getName").invoke(npc);
            Object storedLocation = npc.getClass().getMethod("getStoredLocation").invoke(npc);
            return storedLocation instanceof Location location
                    ? new PostOfficeNpcMarker(String.valueOf(id), String.valueOf(name), location)
                    : null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Citizens NPC registry snapshot failed: " + exception.getMessage());
            return null;
        }
    }

    /**
     * A null snapshot fires nothing. Coordinates are floored to block values, so x = -0.5 becomes
     * -1. The server id is empty when there is no network bridge.
     */
    private void fireRegistryEvent(PostOfficeNpcMarker npc,
                                   MailboxRegistryChangedEvent.Action action) {
        if (npc == null || npc.location() == null) return;
        Location location = npc.location();
        String world = location.getWorld() == null ? "" : location.getWorld().getName();
        MailboxLocation snapshot = new MailboxLocation(world, location.getBlockX(),
                location.getBlockY(), location.getBlockZ(), location.getWorld() != null,
                plugin.getNetworkBridge() == null ? "" : plugin.getNetworkBridge().getServerId());
        // Bukkit's callEvent runs listeners synchronously, before this method returns.
        plugin.getServer().getPluginManager().callEvent(new MailboxRegistryChangedEvent(
                MailboxRegistryChangedEvent.EntryType.PUBLIC_ACCESS_NPC, action, npc.id(),
                null, npc.name(), snapshot));
    }

    /**
     * Calls npc.data() and then the named method on the returned object. getMethod needs the exact
     * declared parameter types, for example (String, Object) for setPersistent. Every failure
     * returns null after logging a warning, so null means both "no value" and "failed".
     */
    private Object callNpcDataMethod(Object npc, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        if (npc == null || !isCitizensAvailable()) {
            return null;
        }

        try {
            Method dataMethod = npc.getClass().getMethod("data");
            dataMethod.setAccessible(true);

            Object data = dataMethod.invoke(npc);
            if (data == null) {
                return null;
            }

            Method method = data.getClass().getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(data, arguments);
        } catch (ReflectiveOperationException | SecurityException | LinkageError e) {
            plugin.getLogger().warning("Citizens NPC data call failed for method '" + methodName + "': " + e.getMessage());
            return null;
        }
    }

    private boolean isClassAvailable(String className) {
        try {
            // Passing false skips static initialization. LinkageError covers classes that are
            // present but cannot be linked.
            Class.forName(className, false, PostOfficeNpcManager.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
