/* Part of the stand-in server (no real server here): the server that loads the plug-in and that tests and the console host drive. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A small Bukkit-like server in one process: no network, no game simulation. It loads a plug-in
 * from a jar or classes folder as a real server does and lets the caller act as players and as
 * the console through public methods, which fire the same events a real server fires for the
 * same action.
 *
 * <p>Life cycle: {@code new StandInServer(folder)} (sets {@link Bukkit#setServer}, writes
 * {@code plugins/bStats/config.yml} with {@code enabled: false}), optional plug-in stand-ins with
 * {@link #registerStandInPlugin(Plugin)}, then {@link #startPlugin(File)}, then actions,
 * {@link #tick(int)} and {@link #awaitAsync()}, finally {@link #stop()}. The thread that creates the
 * server is the server thread: actions and ticks must come from it.
 *
 * <p>Players: {@link #join(String, boolean)}, {@link #quit(String)}, {@link #setPermission},
 * {@link #setLevel(Player, int)}, {@link #setLocale(Player, String)},
 * {@link #reportResourcePack}. What a player is sent is kept on the Player
 * ({@code getReceivedMessages()}, {@code getOpenedBooks()}, {@code getPlayedSounds()}) and passed
 * to {@link #setMessageListener} / {@link #setBookListener}; the console's on
 * {@link StandInConsole}.
 *
 * <p>Actions: {@link #performCommand(Player, String)}, {@link #chat(Player, String)},
 * {@link #runConsoleCommand(String)}, {@link #click(Player, int, ClickType)},
 * {@link #closeInventory(Player)},
 * {@link #give(Player, Material, int)}, {@link #hold(Player, int)}, {@link #use(Player)},
 * {@link #signBook(Player, String, String...)},
 * {@link #place(Player, int, int, int, Material)}, {@link #breakBlock(Player, int, int, int)},
 * {@link #rightClick(Player, int, int, int)}, {@link #leftClick(Player, int, int, int)},
 * {@link #tabComplete(CommandSender, String)}.
 *
 * <p>Worlds (the default one is "world") and what players carry and where they stand are saved in
 * the server folder at {@link #stop()} and read back by the next server on the same folder.
 */
public class StandInServer implements Server {
    /** The newest Minecraft release the plug-in's version checks know. */
    public static final String MINECRAFT_VERSION = "1.21.11";
    /** That release's data version (stamped on package items). */
    public static final int DATA_VERSION = 4671;

    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final File serverFolder;
    private final File pluginsFolder;
    private final Thread serverThread;
    private final Logger logger;
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler;
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInConsole console;
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    private final Map<UUID, Player> onlinePlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final WorldStorage storage;
    private volatile Consumer<String> logListener = System.err::println;
    private volatile BiConsumer<String, String> messageListener;
    private volatile BiConsumer<Player, ItemStack> bookListener;
    private boolean stopped;

    /**
     * Starts an empty server on the folder (made if missing): default world "world", the players
     * and blocks a previous server saved there, and the bStats setting that keeps metrics off.
     */
    public StandInServer(File serverFolder) throws IOException {
        this.serverFolder = serverFolder.getAbsoluteFile();
        this.pluginsFolder = new File(this.serverFolder, "plugins");
        Files.createDirectories(pluginsFolder.toPath());
        this.serverThread = Thread.currentThread();
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new LineHandler());
        this.pluginManager = new StandInPluginManager(this);
        this.scheduler = new StandInScheduler(this);
        this.console = new StandInConsole(this);
        writeBStatsSetting();
        Bukkit.setServer(this);
        this.storage = new WorldStorage(this, this.serverFolder);
        createWorld("world");
        storage.loadPlayers(profiles);
    }

    // ======================================================================================
    // Plug-ins
    // ======================================================================================

    /**
     * Loads a plug-in jar or classes folder (plugin.yml, class loader, main class) and runs its
     * onLoad; {@link #enablePlugin(Plugin)} turns it on.
     */
    public JavaPlugin loadPlugin(File location) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.load(this, location.getAbsoluteFile(), pluginsFolder);
        pluginManager.addPlugin(plugin);
        try {
            plugin.onLoad();
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Error occurred while initializing " + plugin.getDescription().getFullName(), error);
        }
        return plugin;
    }

    /** Registers a loaded plug-in's plugin.yml commands (with aliases), then enables it. */
    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin) {
            String prefix = plugin.getName().toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(entry.getKey(), plugin);
                Map<String, Object> settings = entry.getValue();
                List<String> aliases = new ArrayList<>();
                Object rawAliases = settings.get("aliases");
                if (rawAliases instanceof Iterable<?> values) {
                    values.forEach(alias -> aliases.add(String.valueOf(alias)));
                } else if (rawAliases != null) {
                    aliases.add(String.valueOf(rawAliases));
                }
                command.setAliases(aliases);
                // Only aliases and usage are read. Bukkit also applies description, permission and
                // permission-message from plugin.yml.
                if (settings.get("usage") != null) {
                    command.setUsage(String.valueOf(settings.get("usage")));
                }
                commandMap.register(entry.getKey(), prefix, command);
            }
        }
        logger.info("Enabling " + plugin.getDescription().getFullName());
        pluginManager.enablePlugin(plugin);
    }

    /** {@link #loadPlugin(File)} then {@link #enablePlugin(Plugin)}. */
    public JavaPlugin startPlugin(File location) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        JavaPlugin plugin = loadPlugin(location);
        enablePlugin(plugin);
        return plugin;
    }

    /**
     * Makes an optional plug-in present (the Citizens, PlaceholderAPI, dynmap or Vault stand-in):
     * it is added under its name, loaded and enabled. Call it before starting the plug-in that
     * soft-depends on it.
     */
    public void registerStandInPlugin(Plugin plugin) {
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        logger.info("Enabling " + plugin.getDescription().getFullName());
        pluginManager.enablePlugin(plugin);
    }

    // ======================================================================================
    // Time
    // ======================================================================================

    /** Advances n ticks, running the sync tasks that come due (on this, the server thread). */
    public void tick(int n) {
        requireServerThread();
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    /** One tick. */
    public void tick() {
        tick(1);
    }

    /** Waits until no async task is running. */
    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    /**
     * Stops the server as a real one does: plug-ins are disabled (last loaded first), then the
     * players are removed, worlds and player records saved, the scheduler ended and
     * {@link Bukkit#getServer()} cleared.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            logger.info("Disabling " + plugins[i].getDescription().getFullName());
            pluginManager.disablePlugin(plugins[i]);
        }
        for (Player player : new ArrayList<>(getOnlinePlayers())) {
            quit(player.getName());
        }
        scheduler.shutdown();
        try {
            storage.save(worlds.values(), profiles.values());
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save the worlds and players", error);
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // ======================================================================================
    // Players
    // ======================================================================================

    /** The offline-mode UUID a player of this name has on every start. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player logs in: a new Player with what the server remembers of them (op, permissions,
     * inventory, experience, place; first time: the world spawn), then PlayerJoinEvent, whose join
     * message goes to everyone online. {@code op} true makes them an operator (false keeps what
     * they were). Already online: the same Player, no event.
     */
    public Player join(String name, boolean op) {
        requireServerThread();
        Player existing = getPlayerExact(name);
        if (existing != null) {
            return existing;
        }
        PlayerProfile profile = getOrCreateProfile(offlineUuid(name), name);
        long now = System.currentTimeMillis();
        profile.name = name;
        profile.playedBefore = profile.firstPlayed != 0;
        if (profile.firstPlayed == 0) {
            profile.firstPlayed = now;
        }
        profile.lastPlayed = now;
        if (op) {
            profile.op = true;
        }
        Location location = profile.location != null && profile.location.getWorld() != null
                ? profile.location : getWorlds().get(0).getSpawnLocation();
        // Only PlayerJoinEvent is fired. A real server first fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent, whose listeners never run here.
        Player player = new Player(this, profile, location);
        if (profile.inventoryContents != null) {
            player.getInventory().setContents(profile.inventoryContents);
        }
        player.getInventory().setHeldItemSlot(profile.heldSlot);
        profile.online = player;
        onlinePlayers.put(profile.uuid, player);
        location.getWorld().loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        logger.info(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            for (Player online : getOnlinePlayers()) {
                online.sendMessage(event.getJoinMessage());
            }
        }
        return player;
    }

    /**
     * A player logs out: the open menu closes (its close event), then PlayerQuitEvent; what they
     * carry and where they stand is remembered for the next login. False when not online.
     */
    public boolean quit(String name) {
        requireServerThread();
        Player player = getPlayerExact(name);
        if (player == null) {
            return false;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + name + " left the game");
        pluginManager.callEvent(event);
        PlayerProfile profile = profiles.get(player.getUniqueId());
        onlinePlayers.remove(player.getUniqueId());
        player.markOffline();
        profile.online = null;
        profile.lastPlayed = System.currentTimeMillis();
        profile.location = player.getLocation();
        profile.heldSlot = player.getInventory().getHeldItemSlot();
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            contents[i] = contents[i] == null ? null : contents[i].clone();
        }
        profile.inventoryContents = contents;
        logger.info(name + " left the game");
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            for (Player online : getOnlinePlayers()) {
                online.sendMessage(event.getQuitMessage());
            }
        }
        return true;
    }

    /**
     * Sets (true/false) or removes (null) an explicit permission node of a player, online or not,
     * as a permissions plug-in would.
     */
    public void setPermission(OfflinePlayer player, String node, Boolean value) {
        PlayerProfile profile = getOrCreateProfile(player.getUniqueId(), player.getName());
        String key = node.toLowerCase(Locale.ROOT);
        if (value == null) {
            profile.permissions.remove(key);
        } else {
            profile.permissions.put(key, value);
        }
    }

    /** Sets a player's experience level (progress 0, total points to match, as /xp set would leave it). */
    public void setLevel(Player player, int levels) {
        player.setLevel(levels);
        player.setExp(0.0F);
        int total = 0;
        for (int level = 0; level < levels; level++) {
            total += level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
        }
        player.setTotalExperience(total);
    }

    /**
     * The player's client reports a resource-pack status (pack id may be null for a single-pack
     * client): the player keeps it and PlayerResourcePackStatusEvent is fired.
     */
    public void reportResourcePack(Player player, UUID packId, PlayerResourcePackStatusEvent.Status status) {
        requireServerThread();
        player.setResourcePackStatus(status);
        pluginManager.callEvent(new PlayerResourcePackStatusEvent(player, packId, status));
    }

    /** Sets the language the player's client reports (Player.getLocale()). */
    public void setLocale(Player player, String locale) {
        player.setClientLocale(locale);
    }

    // ======================================================================================
    // Actions
    // ======================================================================================

    /**
     * A player types a command ("/mb open"; the slash is added if missing): the preprocess
     * event, then the command. False when cancelled or unknown.
     */
    public boolean performCommand(Player player, String message) {
        requireServerThread();
        String line = message.startsWith("/") ? message : "/" + message;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        logger.info(player.getName() + " issued server command: " + event.getMessage());
        return dispatchCommand(player, event.getMessage().substring(1));
    }

    /**
     * A player chats: AsyncPlayerChatEvent on a chat thread (joined before this returns); if not
     * cancelled the formatted line goes to the recipients. False when cancelled.
     */
    public boolean chat(Player player, String text) {
        requireServerThread();
        // Joining the chat thread makes the event finish before this returns. A real server fires
        // it on the client's connection thread without holding up the server thread. The legacy
        // PlayerChatEvent, which a real server also fires when it has listeners, is never fired
        // here.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(getOnlinePlayers()));
        Throwable[] failure = new Throwable[1];
        Thread chatThread = new Thread(() -> {
            try {
                pluginManager.callEvent(event);
            } catch (Throwable error) {
                failure[0] = error;
            }
        }, "StandIn Chat Thread - " + player.getName());
        chatThread.start();
        try {
            chatThread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (failure[0] != null) {
            logger.log(Level.SEVERE, "Chat of " + player.getName() + " failed", failure[0]);
            return false;
        }
        if (event.isCancelled()) {
            return false;
        }
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        logger.info(line);
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
        return true;
    }

    /** The console runs a command line (a leading slash is allowed and dropped). */
    public boolean runConsoleCommand(String line) {
        requireServerThread();
        return dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
    }

    /** The tab-completion suggestions for a partly typed command line (no slash), or null for no such command. */
    public List<String> tabComplete(CommandSender sender, String line) {
        return commandMap.tabComplete(sender, line);
    }

    /** A plain left/right/shift click on a raw slot of the player's open view. */
    public boolean click(Player player, int rawSlot, ClickType click) {
        return click(player, rawSlot, click, -1);
    }

    /**
     * A click on a raw slot (top inventory first, then the player's) of the open view, or of the
     * player's own inventory when no menu is open. InventoryClickEvent carries the action the click
     * would do; if it is not cancelled the items move as in the game: pick up / place / swap with
     * the cursor, shift-click moves to the other inventory, a number key swaps with that hotbar
     * slot. False when cancelled.
     */
    public boolean click(Player player, int rawSlot, ClickType click, int hotbarKey) {
        requireServerThread();
        InventoryView view = player.getOpenInventory();
        ItemStack current = rawSlot < 0 ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        InventoryAction action = actionFor(player, rawSlot, click, hotbarKey, current, cursor);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (player.getOpenInventory() == view) {
            applyClick(player, view, rawSlot, action, hotbarKey);
        }
        return true;
    }

    /** The player closes the open menu (InventoryCloseEvent). */
    public void closeInventory(Player player) {
        requireServerThread();
        player.closeInventory();
    }

    /** Puts items in the player's inventory (what does not fit drops at their feet). */
    public void give(Player player, Material material, int amount) {
        for (ItemStack leftover : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /** The player selects a hotbar slot (PlayerItemHeldEvent); false when cancelled. */
    public boolean hold(Player player, int slot) {
        requireServerThread();
        PlayerInventory inventory = player.getInventory();
        int previous = inventory.getHeldItemSlot();
        if (previous == slot) {
            return true;
        }
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        inventory.setHeldItemSlot(slot);
        return true;
    }

    /**
     * The player right-clicks the air with the held item (PlayerInteractEvent RIGHT_CLICK_AIR, main
     * hand); a written book then opens, as in the game. An empty hand sends nothing. False when the
     * hand is empty or the item use was denied.
     */
    public boolean use(Player player) {
        requireServerThread();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (isEmpty(item)) {
            return false;
        }
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (event.useItemInHand() == Event.Result.DENY) {
            return false;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!isEmpty(held) && held.getType() == Material.WRITTEN_BOOK) {
            player.openBook(held);
        }
        return true;
    }

    /** The player signs the held book and quill with a title and pages (PlayerEditBookEvent, signing). */
    public boolean signBook(Player player, String title, String... pages) {
        requireServerThread();
        PlayerInventory inventory = player.getInventory();
        int slot = inventory.getHeldItemSlot();
        ItemStack item = inventory.getItem(slot);
        if (isEmpty(item) || item.getType() != Material.WRITABLE_BOOK) {
            return false;
        }
        BookMeta previous = (BookMeta) item.getItemMeta();
        BookMeta edited = previous.clone();
        edited.setPages(pages);
        edited.setTitle(title);
        edited.setAuthor(player.getName());
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, slot, previous, edited, true);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        ItemStack result = event.isSigning() ? new ItemStack(Material.WRITTEN_BOOK, item.getAmount()) : item.clone();
        result.setItemMeta(event.getNewBookMeta());
        inventory.setItem(slot, result);
        return true;
    }

    /** Places a block of this material (facing chosen as the game would: see the six-argument form). */
    public boolean place(Player player, int x, int y, int z, Material material) {
        return place(player, x, y, z, material, null);
    }

    /**
     * The player places a block (material null: the held item's). The block is set first, then
     * BlockPlaceEvent; a cancelled event puts the old block back. Facing, when not given: a wall
     * sign hangs on a neighbouring block and faces away from it; chests, barrels and other
     * directional blocks face the player. A held stack of that material loses one item.
     */
    public boolean place(Player player, int x, int y, int z, Material material, BlockFace facing) {
        requireServerThread();
        World world = player.getWorld();
        Block block = world.getBlockAt(x, y, z);
        ItemStack held = player.getInventory().getItemInMainHand();
        Material type = material != null ? material : isEmpty(held) ? null : held.getType();
        if (type == null || type.isAir()) {
            return false;
        }
        BlockFace face = facing != null ? facing : defaultFacing(type, block, player);
        standin.BlockRecord previous = world.getRecord(x, y, z);
        world.setRecord(x, y, z, new standin.BlockRecord(type, BlockKinds.createData(type, face)));
        boolean fromHand = !isEmpty(held) && held.getType() == type;
        BlockPlaceEvent event = new BlockPlaceEvent(block, player, true, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            world.setRecord(x, y, z, previous);
            return false;
        }
        if (fromHand) {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        }
        return true;
    }

    /** The player breaks a block (BlockBreakEvent first); false for air or when cancelled. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        requireServerThread();
        Block block = player.getWorld().getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            return false;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // Nothing drops here. In the game a block broken in survival drops its items unless the
        // event turns drops off.
        block.setType(Material.AIR);
        return true;
    }

    /**
     * The player right-clicks a block with the held item (PlayerInteractEvent RIGHT_CLICK_BLOCK,
     * main hand); unless the block use is denied, a container opens its inventory. False when denied.
     */
    public boolean rightClick(Player player, int x, int y, int z) {
        requireServerThread();
        Block block = player.getWorld().getBlockAt(x, y, z);
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, isEmpty(held) ? null : held,
                block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (event.useInteractedBlock() == Event.Result.DENY) {
            return false;
        }
        BlockState state = block.getState();
        if (state instanceof Container container) {
            player.openInventory(container.getInventory());
        }
        return true;
    }

    /** The player left-clicks (hits) a block (PlayerInteractEvent LEFT_CLICK_BLOCK); false when denied. */
    public boolean leftClick(Player player, int x, int y, int z) {
        requireServerThread();
        Block block = player.getWorld().getBlockAt(x, y, z);
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, isEmpty(held) ? null : held,
                block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event.useInteractedBlock() != Event.Result.DENY;
    }

    // ======================================================================================
    // Output hooks
    // ======================================================================================

    /** Receives (recipient name, text) for every message sent to a player or to CONSOLE. */
    public void setMessageListener(BiConsumer<String, String> listener) {
        this.messageListener = listener;
    }

    /** Receives every book a player is shown (Player.openBook, or using a written book). */
    public void setBookListener(BiConsumer<Player, ItemStack> listener) {
        this.bookListener = listener;
    }

    /** Receives every server log line (default: printed to standard error; null: only kept). */
    public void setLogListener(Consumer<String> listener) {
        this.logListener = listener;
    }

    /** Every log line so far ("[LEVEL] message", plug-in lines prefixed "[Name] "). */
    public List<String> getLogLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Called by Player and the console for each message they are sent. */
    public void deliverMessage(String recipient, String text) {
        BiConsumer<String, String> listener = messageListener;
        if (listener != null) {
            listener.accept(recipient, text);
        }
    }

    /** Called by Player.openBook. */
    public void deliverBook(Player player, ItemStack book) {
        BiConsumer<Player, ItemStack> listener = bookListener;
        if (listener != null) {
            listener.accept(player, book);
        }
    }

    // ======================================================================================
    // Server API
    // ======================================================================================

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return MINECRAFT_VERSION + "-standin (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    /** Offline mode: UUIDs come from names, as {@link #offlineUuid(String)}. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public List<Player> getOnlinePlayers() {
        synchronized (onlinePlayers) {
            // This is a copy taken at call time. Bukkit returns a live unmodifiable view that
            // follows later joins and quits.
            return List.copyOf(onlinePlayers.values());
        }
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return onlinePlayers.get(uuid);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The online player, a known player's record, or (never joined) a record with the offline UUID of the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (PlayerProfile profile : profiles.values()) {
            if (profile.name != null && profile.name.equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(this, profile.uuid, profile.name);
            }
        }
        return new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    /** The online player, or a record (nameless when the UUID never joined). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) {
            return online;
        }
        PlayerProfile profile = profiles.get(uuid);
        return new StandInOfflinePlayer(this, uuid, profile == null ? null : profile.name);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return List.copyOf(worlds.values());
        }
    }

    /** Adds a world (folder {@code <server>/<name>}) with any blocks saved there, or returns the existing one. */
    public World createWorld(String name) {
        World existing = worlds.get(name);
        if (existing != null) {
            return existing;
        }
        World world = new World(name, new File(serverFolder, name));
        storage.loadWorld(world);
        worlds.put(name, world);
        return world;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line (no slash) as the sender. An unknown command tells the sender so; an
     * exception in the command is logged and the sender told an internal error occurred.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (RuntimeException error) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", error);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage(UNKNOWN_COMMAND);
        return false;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public String getUpdateFolder() {
        return "update";
    }

    /** As on a real server, the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return () -> DATA_VERSION;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public File getWorldContainer() {
        return serverFolder;
    }

    // ======================================================================================
    // Records and permissions (used by Player, the console and the offline records)
    // ======================================================================================

    public PlayerProfile getProfile(UUID uuid) {
        return profiles.get(uuid);
    }

    public PlayerProfile getOrCreateProfile(UUID uuid, String name) {
        return profiles.computeIfAbsent(uuid, key -> new PlayerProfile(name, key));
    }

    public boolean hasPermission(PlayerProfile profile, String node) {
        return hasPermission(profile.op, profile.permissions, node);
    }

    public Map<String, Boolean> effectivePermissions(PlayerProfile profile) {
        return effectivePermissions(profile.op, profile.permissions);
    }

    /**
     * Bukkit's rule: an effective value (explicit, or from a declared permission the sender holds
     * by default, with children) wins; else the declared default of the node; else ops only.
     */
    public boolean hasPermission(boolean op, Map<String, Boolean> explicit, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effectivePermissions(op, explicit).get(key);
        if (value != null) {
            return value;
        }
        Permission declared = pluginManager.getPermission(key);
        return declared != null ? declared.getDefault().getValue(op) : PermissionDefault.OP.getValue(op);
    }

    /**
     * The nodes with a value for such a sender: declared permissions held by default (and their
     * children), then explicit ones (and their children) over them.
     */
    public Map<String, Boolean> effectivePermissions(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Permission permission : pluginManager.declaredPermissions().values()) {
            if (permission.getDefault().getValue(op)) {
                result.put(permission.getName(), true);
                addChildren(result, permission.getChildren(), false, new LinkedHashSet<>());
            }
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            String node = entry.getKey().toLowerCase(Locale.ROOT);
            result.put(node, entry.getValue());
            Permission declared = pluginManager.getPermission(node);
            if (declared != null) {
                addChildren(result, declared.getChildren(), !entry.getValue(), new LinkedHashSet<>());
            }
        }
        return result;
    }

    private void addChildren(Map<String, Boolean> result, Map<String, Boolean> children, boolean invert, Set<String> seen) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            result.put(child.getKey(), value);
            Permission declared = pluginManager.getPermission(child.getKey());
            if (declared != null && seen.add(child.getKey())) {
                addChildren(result, declared.getChildren(), !value, seen);
            }
        }
    }

    // ======================================================================================
    // Helpers
    // ======================================================================================

    private void requireServerThread() {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Server actions must run on the server thread (" + serverThread.getName() + ")");
        }
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static int maxStack(ItemStack item) {
        return Math.min(64, item.getMaxStackSize());
    }

    private static InventoryAction actionFor(Player player, int rawSlot, ClickType click, int hotbarKey,
            ItemStack current, ItemStack cursor) {
        if (rawSlot < 0) {
            // A click outside the view gives NOTHING here. In the game such a click with items on
            // the cursor drops them (DROP_ALL_CURSOR, DROP_ONE_CURSOR).
            return InventoryAction.NOTHING;
        }
        boolean noItem = isEmpty(current);
        boolean noCursor = isEmpty(cursor);
        switch (click) {
            case LEFT:
                if (noItem && noCursor) {
                    return InventoryAction.NOTHING;
                }
                if (noCursor) {
                    return InventoryAction.PICKUP_ALL;
                }
                if (noItem) {
                    return InventoryAction.PLACE_ALL;
                }
                if (current.isSimilar(cursor)) {
                    int room = maxStack(current) - current.getAmount();
                    return room <= 0 ? InventoryAction.NOTHING
                            : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT:
                if (noItem && noCursor) {
                    return InventoryAction.NOTHING;
                }
                if (noCursor) {
                    return InventoryAction.PICKUP_HALF;
                }
                if (noItem) {
                    return InventoryAction.PLACE_ONE;
                }
                if (current.isSimilar(cursor)) {
                    return current.getAmount() < maxStack(current) ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return noItem ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY:
                ItemStack hotbar = hotbarKey < 0 ? null : player.getInventory().getItem(hotbarKey);
                // Only HOTBAR_SWAP is offered here. The game can also give HOTBAR_MOVE_AND_READD
                // for a number key.
                return noItem && isEmpty(hotbar) ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            default:
                // Double, middle, drop and other clicks give NOTHING here. The game gives them
                // their own actions, such as COLLECT_TO_CURSOR, CLONE_STACK or DROP_ONE_SLOT.
                return InventoryAction.NOTHING;
        }
    }

    /** The game's default result of an uncancelled click, read from the view as the listeners left it. */
    private void applyClick(Player player, InventoryView view, int rawSlot, InventoryAction action, int hotbarKey) {
        ItemStack current = rawSlot < 0 ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(take);
                current.setAmount(current.getAmount() - take);
                view.setCursor(taken);
                view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
            }
            case PLACE_ALL, PLACE_SOME -> {
                if (isEmpty(current)) {
                    view.setItem(rawSlot, cursor);
                    view.setCursor(null);
                } else if (current.isSimilar(cursor)) {
                    int moved = Math.min(cursor.getAmount(), maxStack(current) - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setItem(rawSlot, current);
                    view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                }
            }
            case PLACE_ONE -> {
                if (isEmpty(current)) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    view.setItem(rawSlot, one);
                } else {
                    current.setAmount(current.getAmount() + 1);
                    view.setItem(rawSlot, current);
                }
                cursor.setAmount(cursor.getAmount() - 1);
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> moveToOtherInventory(player, view, rawSlot, current);
            case HOTBAR_SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(hotbarKey);
                player.getInventory().setItem(hotbarKey, isEmpty(current) ? null : current);
                view.setItem(rawSlot, isEmpty(hotbar) ? null : hotbar);
            }
            default -> {
            }
        }
    }

    /**
     * Shift-click: from the menu into the player's inventory and back; with no menu open, between
     * the hotbar (0-8) and the storage slots (9-35). What does not fit stays in the slot.
     */
    private void moveToOtherInventory(Player player, InventoryView view, int rawSlot, ItemStack item) {
        if (isEmpty(item)) {
            return;
        }
        Inventory top = view.getTopInventory();
        Map<Integer, ItemStack> leftover;
        if (player.hasMenuOpen()) {
            Inventory target = rawSlot < top.getSize() ? view.getBottomInventory() : top;
            leftover = target.addItem(item.clone());
        } else {
            int slot = view.convertSlot(rawSlot);
            boolean fromHotbar = rawSlot >= top.getSize() && slot >= 0 && slot <= 8;
            ItemStack rest = addToRange(player.getInventory(), item.clone(), fromHotbar ? 9 : 0, fromHotbar ? 36 : 9);
            leftover = rest == null ? Map.of() : Map.of(0, rest);
        }
        view.setItem(rawSlot, leftover.isEmpty() ? null : leftover.values().iterator().next());
    }

    /** Adds to similar stacks in [from, to), then to empty slots there; returns what is left, or null. */
    private static ItemStack addToRange(Inventory inventory, ItemStack item, int from, int to) {
        for (int pass = 0; pass < 2 && item.getAmount() > 0; pass++) {
            for (int slot = from; slot < to && item.getAmount() > 0; slot++) {
                ItemStack existing = inventory.getItem(slot);
                if (pass == 0 && !isEmpty(existing) && existing.isSimilar(item)) {
                    int moved = Math.min(item.getAmount(), maxStack(existing) - existing.getAmount());
                    if (moved > 0) {
                        existing.setAmount(existing.getAmount() + moved);
                        inventory.setItem(slot, existing);
                        item.setAmount(item.getAmount() - moved);
                    }
                } else if (pass == 1 && isEmpty(existing)) {
                    int moved = Math.min(item.getAmount(), maxStack(item));
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    inventory.setItem(slot, placed);
                    item.setAmount(item.getAmount() - moved);
                }
            }
        }
        return item.getAmount() > 0 ? item : null;
    }

    /** Wall signs face away from the neighbour they hang on (a container first); other directional blocks face the player. */
    private static BlockFace defaultFacing(Material type, Block block, Player player) {
        BlockFace[] sides = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        if (BlockKinds.isWallSign(type)) {
            BlockFace solidSide = null;
            for (BlockFace side : sides) {
                Material neighbour = block.getRelative(side).getType();
                if (BlockKinds.containerSize(neighbour) > 0 || BlockKinds.isDirectional(neighbour)) {
                    return side.getOppositeFace();
                }
                if (solidSide == null && !neighbour.isAir()) {
                    solidSide = side;
                }
            }
            return solidSide == null ? BlockFace.NORTH : solidSide.getOppositeFace();
        }
        Location at = player.getLocation();
        double dx = at.getX() - (block.getX() + 0.5);
        double dz = at.getZ() - (block.getZ() + 0.5);
        if (dx == 0 && dz == 0) {
            return BlockFace.NORTH;
        }
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** bStats reads this file; a server admin's "enabled: false" keeps it from sending anything. */
    private void writeBStatsSetting() throws IOException {
        File file = new File(new File(pluginsFolder, "bStats"), "config.yml");
        Files.createDirectories(file.getParentFile().toPath());
        Map<String, Object> settings = new LinkedHashMap<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
                if (loaded instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> settings.put(String.valueOf(key), value));
                }
            }
        }
        settings.put("enabled", false);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(settings, writer);
        }
    }

    private static final java.util.logging.Formatter MESSAGE_FORMAT = new java.util.logging.SimpleFormatter();

    /** Keeps each log line and passes it to the log listener. */
    private final class LineHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            StringBuilder line = new StringBuilder("[").append(record.getLevel().getName()).append("] ");
            line.append(record.getMessage() == null ? "" : MESSAGE_FORMAT.formatMessage(record));
            if (record.getThrown() != null) {
                line.append('\n').append(stackTrace(record.getThrown()));
            }
            String text = line.toString();
            logLines.add(text);
            Consumer<String> listener = logListener;
            if (listener != null) {
                listener.accept(text);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    private static String stackTrace(Throwable error) {
        java.io.StringWriter out = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(out));
        return out.toString().stripTrailing();
    }
}
