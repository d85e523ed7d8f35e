package com.telvetor.mailboxgui;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the plug-in from its built classes on the stand-in server in-process, the way the server
 * loads it from plugin.yml, and drives it as players and the console do. Each test gets a new
 * server folder; the bundled config.yml is written there first with the test's edits.
 */
public abstract class ServerTestBase {

    /**
     * JUnit gives each test a fresh folder, so no files or data carry over between tests.
     */
    @TempDir
    protected Path serverDir;
    protected StandInServer server;
    protected MailboxGUIPlugin plugin;

    /** Starts with mail delivered at once and no update check at start, plus the test's edits. */
    protected MailboxGUIPlugin start(Consumer<YamlConfiguration> edits, Plugin... standIns) throws Exception {
        server = new StandInServer(serverDir.toFile());
        server.setLogListener(line -> { });
        // Other plug-ins are registered before this one starts, so it finds them when it enables.
        for (Plugin standIn : standIns) {
            server.registerStandInPlugin(standIn);
        }
        File dataFolder = serverDir.resolve("plugins/MailboxGUI").toFile();
        dataFolder.mkdirs();
        // Starts from the built config.yml, so the build's resources must exist before the tests
        // run.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config.set("updates.check-on-startup", false);
        // A zero delay for every mail kind makes sent mail reach the inbox within one settle.
        for (String path : List.of("letter.paper-letter", "letter.book-letter", "package", "money")) {
            config.set(path + ".delivery-delay-seconds", 0);
        }
        // The test's edits run after these defaults, so they can override them or remove keys by
        // setting null.
        edits.accept(config);
        config.save(new File(dataFolder, "config.yml"));
        plugin = (MailboxGUIPlugin) server.startPlugin(new File("target/classes"));
        settle();
        return plugin;
    }

    protected MailboxGUIPlugin start(Plugin... standIns) throws Exception {
        return start(config -> { }, standIns);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs ticks and async work until the queued work of this moment is done. */
    protected void settle() {
        // Five rounds of async wait plus 4 ticks. Work that passes between async and main thread
        // up to about five times finishes here.
        for (int i = 0; i < 5; i++) {
            server.awaitAsync();
            server.tick(4);
        }
    }

    protected Player join(String name, boolean op) {
        Player player = server.join(name, op);
        settle();
        return player;
    }

    /** A player's command line, e.g. "/mb check"; settles the server afterwards. */
    protected void command(Player player, String line) {
        server.performCommand(player, line);
        settle();
    }

    protected void console(String line) {
        server.runConsoleCommand(line);
        settle();
    }

    protected void chat(Player player, String text) {
        server.chat(player, text);
        settle();
    }

    protected void click(Player player, int slot) {
        server.click(player, slot, org.bukkit.event.inventory.ClickType.LEFT);
        settle();
    }

    /** Everything the player was sent since the last call, colour codes stripped, one line each. */
    protected String seen(Player player) {
        StringBuilder text = new StringBuilder();
        for (String message : player.getReceivedMessages()) {
            text.append(ChatColor.stripColor(message)).append('\n');
        }
        // Clearing means the next call returns only new messages, so calling seen() also discards
        // earlier output.
        player.clearReceivedMessages();
        return text.toString();
    }

    /** The title of the menu the player has open. */
    protected String menuTitle(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    protected Inventory menu(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /** The first slot of the open menu whose item's name contains the text, or -1. */
    protected int slotNamed(Player player, String text) {
        Inventory top = menu(player);
        // Searches only the top inventory and matches on substrings, so the first name that
        // contains the text wins.
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    && ChatColor.stripColor(item.getItemMeta().getDisplayName()).contains(text)) {
                return slot;
            }
        }
        return -1;
    }
}
