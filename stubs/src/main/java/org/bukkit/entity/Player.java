/* Stand-in for the Bukkit API type org.bukkit.entity.Player, which no registry here serves: only the members MailboxGUI calls, plus what the stand-in server and tests read back. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

import standin.PlayerProfile;
import standin.StandInServer;

/**
 * One login of a player on the stand-in server (a new object per join, as on a real server; what
 * lasts between logins - op, permissions, inventory, experience, place - is kept in the server's
 * PlayerProfile). Everything the player is shown is recorded: chat messages (getReceivedMessages),
 * opened books (getOpenedBooks) and sounds (getPlayedSounds).
 */
public class Player implements OfflinePlayer, CommandSender, Entity, InventoryHolder {
    private final StandInServer server;
    private final PlayerProfile profile;
    private final PlayerInventory inventory;
    private final InventoryView craftingView;
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final Set<UUID> hiddenEntities = new HashSet<>();
    private final List<String> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<ItemStack> openedBooks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> playedSounds = Collections.synchronizedList(new ArrayList<>());
    private final Location location;
    private final String displayName;
    private String locale = "en_us";
    private PlayerResourcePackStatusEvent.Status resourcePackStatus;
    private InventoryView openView;
    private InventoryView closingView;
    private boolean online = true;

    /** Made by the stand-in server when the player joins. */
    public Player(StandInServer server, PlayerProfile profile, Location location) {
        this.server = server;
        this.profile = profile;
        this.location = location.clone();
        this.displayName = profile.name;
        this.inventory = new PlayerInventory(this);
        this.craftingView = new InventoryView(this, new Inventory(this, 5, "Crafting"), inventory, "Crafting");
    }

    // ---- identity ----

    @Override
    public String getName() {
        return profile.name;
    }

    @Override
    public UUID getUniqueId() {
        return profile.uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Called by the server when this login ends. */
    public void markOffline() {
        online = false;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** False during the very first login, as on a real server. */
    @Override
    public boolean hasPlayedBefore() {
        return profile.playedBefore;
    }

    /** The client's language, as it reports it (en_us unless the test sets another). */
    public String getLocale() {
        return locale;
    }

    /** Stand-in for the client's language setting. */
    public void setClientLocale(String locale) {
        this.locale = locale;
    }

    // ---- messages ----

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        receivedMessages.add(message);
        server.deliverMessage(getName(), message);
    }

    /** Every message this login was sent, as legacy text (section-sign colour codes kept). */
    public List<String> getReceivedMessages() {
        synchronized (receivedMessages) {
            return new ArrayList<>(receivedMessages);
        }
    }

    public void clearReceivedMessages() {
        receivedMessages.clear();
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** The BungeeCord-chat side of the player: component messages arrive as their legacy text. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            // Components are flattened to legacy text here, so their click and hover events are
            // lost.
            Player.this.sendMessage(TextComponent.toLegacyText(components));
        }
    }

    /** Opens a written book on the client; kept so tests and the console host can read its pages. */
    public void openBook(ItemStack book) {
        ItemStack copy = book.clone();
        openedBooks.add(copy);
        server.deliverBook(this, copy);
    }

    public List<ItemStack> getOpenedBooks() {
        synchronized (openedBooks) {
            return new ArrayList<>(openedBooks);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the name is recorded, and location, volume and pitch are ignored, whereas a server
        // plays the sound at that place.
        playedSounds.add(sound.name());
    }

    /** Names of the sounds played to this player, oldest first. */
    public List<String> getPlayedSounds() {
        synchronized (playedSounds) {
            return new ArrayList<>(playedSounds);
        }
    }

    // ---- permissions ----

    @Override
    public boolean isOp() {
        return profile.op;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(profile, name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.effectivePermissions(profile).containsKey(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        server.effectivePermissions(profile).forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    // ---- place ----

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hiddenEntities.remove(entity.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hiddenEntities.add(entity.getUniqueId());
    }

    // ---- metadata ----

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, ignored -> new ArrayList<>());
        values.removeIf(existing -> existing.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(existing -> existing.getOwningPlugin() == owningPlugin);
            if (values.isEmpty()) {
                metadata.remove(key);
            }
        }
    }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open menu, or the player's own inventory view (crafting grid on top) when none is open. */
    public InventoryView getOpenInventory() {
        return openView == null ? craftingView : openView;
    }

    /** Stand-in: true while a menu other than the player's own inventory is open. */
    public boolean hasMenuOpen() {
        return openView != null;
    }

    /** Closes the open menu first (with its close event), then shows the new one. */
    public InventoryView openInventory(Inventory top) {
        if (openView != null && openView != closingView) {
            closeInventory();
        }
        // Unlike a server, no InventoryOpenEvent is fired here, so a listener cannot cancel the
        // opening.
        InventoryView view = new InventoryView(this, top, inventory, top.getTitle());
        top.getViewers().add(this);
        openView = view;
        return view;
    }

    /**
     * Fires InventoryCloseEvent while the view is still open (as the real server does), then
     * returns any item on the cursor to the inventory. A menu opened by a close handler stays open.
     */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || view == closingView) {
            return;
        }
        closingView = view;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closingView = null;
        }
        view.getTopInventory().getViewers().remove(this);
        ItemStack cursor = view.getCursor();
        if (cursor != null && cursor.getType() != org.bukkit.Material.AIR && cursor.getAmount() > 0) {
            view.setCursor(null);
            for (ItemStack leftover : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), leftover);
            }
        }
        if (openView == view) {
            openView = null;
        }
    }

    public ItemStack getItemOnCursor() {
        ItemStack cursor = getOpenInventory().getCursor();
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        getOpenInventory().setCursor(item);
    }

    /** Clients are not simulated, so there is nothing to resend. */
    public void updateInventory() {
    }

    /** Runs a command as this player, without the preprocess event (as Player.performCommand does). */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- experience ----

    public int getLevel() {
        return profile.level;
    }

    public void setLevel(int level) {
        profile.level = level;
    }

    /** Progress towards the next level, 0 to 1. */
    public float getExp() {
        return profile.exp;
    }

    public void setExp(float exp) {
        profile.exp = exp;
    }

    public int getTotalExperience() {
        return profile.totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        profile.totalExperience = totalExperience;
    }

    /** Adds experience points the way the game does: progress fills up and rolls over into levels. */
    public void giveExp(int amount) {
        profile.exp += (float) amount / expToNextLevel();
        profile.totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) profile.totalExperience + amount));
        while (profile.exp < 0.0F) {
            float points = profile.exp * expToNextLevel();
            if (profile.level > 0) {
                profile.level--;
                profile.exp = 1.0F + points / expToNextLevel();
            } else {
                profile.level = 0;
                profile.exp = 0.0F;
            }
        }
        while (profile.exp >= 1.0F) {
            profile.exp = (profile.exp - 1.0F) * expToNextLevel();
            profile.level++;
            profile.exp /= expToNextLevel();
        }
    }

    /** The game's points-per-level table. */
    public int getExpToLevel() {
        return expToNextLevel();
    }

    private int expToNextLevel() {
        int level = profile.level;
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        }
        return level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    // ---- resource pack ----

    /** The client's last reported resource-pack status, or null before any (read by MailboxGUI through reflection). */
    public PlayerResourcePackStatusEvent.Status getResourcePackStatus() {
        return resourcePackStatus;
    }

    /** Stand-in: records what the client reported; the server fires the status event. */
    public void setResourcePackStatus(PlayerResourcePackStatusEvent.Status status) {
        this.resourcePackStatus = status;
    }

    @Override
    public String toString() {
        return "Player{name=" + getName() + "}";
    }
}
