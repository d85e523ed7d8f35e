/* Part of the stand-in server (no real server here): the command-line start, where typed lines act as players and the console. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

import standin.plugins.CitizensStandIn;
import standin.plugins.DynmapStandIn;
import standin.plugins.ItemsAdderStandIn;
import standin.plugins.PlaceholderApiStandIn;
import standin.plugins.VaultStandIn;

/**
 * {@code java -jar mailboxgui-stubs.jar <plugin.jar> [server folder, default run] [--vault]
 * [--citizens] [--papi] [--dynmap] [--itemsadder]}: starts a {@link StandInServer} with the chosen
 * optional plug-ins, loads the plug-in, then reads one action per line from standard input and
 * runs a tick after each. It prints what players see, colour codes stripped: messages as
 * {@code [name] text} (the console's as {@code [CONSOLE]}), opened books, and the server log.
 * Blank lines and lines starting with # are skipped; end of input stops the server as {@code stop}
 * does. No game logic lives here.
 */
public final class ConsoleHost {
    private static final String USAGE = "lines: join <name> [op] | quit <name> | perm <name> <node> [true|false]"
            + " | <name>: /<command> | <name>: <chat> | console: /<command> | <name> view|inv|close|use"
            + " | <name> click <slot> [left|right|shift-left|shift-right] | <name> give <material> [amount]"
            + " | <name> hold <slot> | <name> book <page>|<page>... (signs the held book, title \"Letter\")"
            + " | <name> place|break|rightclick|leftclick <x> <y> <z> [material] [facing] | <name> xp <levels>"
            + " | money <name> <amount> | npc create <name> <x> <y> <z> | npc click <id> <player> [left|right]"
            + " | npc remove <id> | papi <name> <text> | markers | tick [n] | stop";

    private final StandInServer server;
    private final PrintStream out;
    private VaultStandIn vault;
    private CitizensStandIn citizens;
    private DynmapStandIn dynmap;

    private ConsoleHost(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> paths = new ArrayList<>();
        List<String> switches = new ArrayList<>();
        for (String arg : args) {
            (arg.startsWith("--") ? switches : paths).add(arg);
        }
        List<String> known = List.of("--vault", "--citizens", "--papi", "--dynmap", "--itemsadder");
        if (paths.isEmpty() || paths.size() > 2 || !known.containsAll(switches)) {
            System.err.println("usage: java -jar mailboxgui-stubs.jar <plugin.jar> [server folder, default run]"
                    + " [--vault] [--citizens] [--papi] [--dynmap] [--itemsadder]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(paths.size() > 1 ? paths.get(1) : "run"));
        ConsoleHost host = new ConsoleHost(server, out);
        server.setLogListener(line -> out.println(ChatColor.stripColor(line)));
        server.setMessageListener((name, text) -> host.print(name, text));
        server.setBookListener(host::printBook);
        if (switches.contains("--vault")) {
            host.vault = new VaultStandIn();
            server.registerStandInPlugin(host.vault);
        }
        if (switches.contains("--citizens")) {
            host.citizens = new CitizensStandIn();
            server.registerStandInPlugin(host.citizens);
        }
        if (switches.contains("--papi")) {
            server.registerStandInPlugin(new PlaceholderApiStandIn());
        }
        if (switches.contains("--dynmap")) {
            host.dynmap = new DynmapStandIn();
            server.registerStandInPlugin(host.dynmap);
        }
        ItemsAdderStandIn itemsAdder = null;
        if (switches.contains("--itemsadder")) {
            // ItemsAdder is only looked up by name; it announces its items once the server is up.
            itemsAdder = new ItemsAdderStandIn();
            server.registerStandInPlugin(itemsAdder);
        }
        server.startPlugin(new File(paths.get(0)));
        if (itemsAdder != null) {
            itemsAdder.loadData();
        }
        try {
            host.settle(1);
        } catch (RuntimeException error) {
            out.println("! " + error.getMessage());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                host.settle(host.run(line));
            } catch (RuntimeException error) {
                out.println("! " + error.getMessage() + " (" + line + ")");
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs the ticks, each after the async work started so far has ended, so output comes in order. */
    private void settle(int ticks) {
        server.awaitAsync();
        for (int i = 0; i < ticks; i++) {
            server.tick();
            server.awaitAsync();
        }
    }

    /** Does one line; returns the ticks to run after it. */
    private int run(String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && line.indexOf(' ') == colon + 1) {
            String name = line.substring(0, colon);
            String text = line.substring(colon + 2);
            if (name.equals("console")) {
                server.runConsoleCommand(text);
            } else if (online(name) != null) {
                if (text.startsWith("/")) {
                    server.performCommand(online(name), text);
                } else {
                    server.chat(online(name), text);
                }
            }
            return 1;
        }
        String[] words = line.split("\\s+");
        String first = words[0];
        switch (first) {
            case "join" -> {
                if (words.length < 2) return usage();
                server.join(words[1], words.length > 2 && words[2].equals("op"));
            }
            case "quit" -> {
                if (words.length < 2) return usage();
                server.quit(words[1]);
            }
            case "perm" -> {
                if (words.length < 3) return usage();
                server.setPermission(server.getOfflinePlayer(words[1]), words[2],
                        words.length < 4 || Boolean.parseBoolean(words[3]));
            }
            case "money" -> {
                if (words.length < 3) return usage();
                if (vault == null) return missing("--vault");
                vault.getEconomy().setBalance(server.getOfflinePlayer(words[1]).getUniqueId(), Double.parseDouble(words[2]));
            }
            case "npc" -> npc(words);
            case "papi" -> {
                if (words.length < 3) return usage();
                out.println("papi: " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(words[1]),
                        line.split("\\s+", 3)[2]));
            }
            case "markers" -> {
                if (dynmap == null) return missing("--dynmap");
                dynmap.describeMarkers().forEach(out::println);
            }
            case "tick" -> {
                return words.length > 1 ? Integer.parseInt(words[1]) : 1;
            }
            default -> {
                if (words.length < 2) return usage();
                Player player = online(first);
                if (player != null) {
                    playerAction(player, words, line);
                }
            }
        }
        return 1;
    }

    private void playerAction(Player player, String[] words, String line) {
        String action = words[1];
        if (words.length < 3 && List.of("click", "give", "hold", "xp", "book").contains(action)) {
            usage();
            return;
        }
        switch (action) {
            case "view" -> view(player);
            case "inv" -> inventory(player);
            case "close" -> server.closeInventory(player);
            case "use" -> server.use(player);
            case "click" -> server.click(player, Integer.parseInt(words[2]), ClickType.valueOf(
                    (words.length > 3 ? words[3] : "left").toUpperCase(Locale.ROOT).replace('-', '_')));
            case "give" -> server.give(player, material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "hold" -> server.hold(player, Integer.parseInt(words[2]));
            case "xp" -> server.setLevel(player, Integer.parseInt(words[2]));
            case "book" -> {
                if (player.getInventory().getItemInMainHand() == null
                        || player.getInventory().getItemInMainHand().getType() != Material.WRITABLE_BOOK) {
                    out.println("[" + player.getName() + "] (holds no book and quill)");
                } else {
                    server.signBook(player, "Letter", line.split("\\s+", 3)[2].split("\\|"));
                }
            }
            case "place", "break", "rightclick", "leftclick" -> block(player, words);
            default -> usage();
        }
    }

    private void block(Player player, String[] words) {
        if (words.length < 5) {
            usage();
            return;
        }
        int x = Integer.parseInt(words[2]);
        int y = Integer.parseInt(words[3]);
        int z = Integer.parseInt(words[4]);
        switch (words[1]) {
            case "place" -> {
                Material material = null;
                BlockFace facing = null;
                for (String word : Arrays.copyOfRange(words, 5, words.length)) {
                    String upper = word.toUpperCase(Locale.ROOT);
                    if (Arrays.stream(BlockFace.values()).anyMatch(face -> face.name().equals(upper))) {
                        facing = BlockFace.valueOf(upper);
                    } else {
                        material = material(word);
                    }
                }
                server.place(player, x, y, z, material, facing);
            }
            case "break" -> server.breakBlock(player, x, y, z);
            case "rightclick" -> server.rightClick(player, x, y, z);
            default -> server.leftClick(player, x, y, z);
        }
    }

    private void npc(String[] words) {
        if (citizens == null) {
            missing("--citizens");
            return;
        }
        if (words.length >= 6 && words[1].equals("create")) {
            Location at = new Location(server.getWorlds().get(0), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), Double.parseDouble(words[5]));
            out.println("npc " + citizens.createNpc(words[2], at).getId() + " " + words[2]);
        } else if (words.length >= 3 && (words[1].equals("click") || words[1].equals("remove"))) {
            NPC npc = citizens.getNPCRegistry().getById(Integer.parseInt(words[2]));
            if (npc == null) {
                out.println("no npc " + words[2]);
            } else if (words[1].equals("remove")) {
                npc.destroy();
            } else if (words.length >= 4 && online(words[3]) != null) {
                citizens.click(npc, online(words[3]), words.length < 5 || !words[4].equals("left"));
            }
        } else {
            usage();
        }
    }

    /** The open menu: title, then each filled slot of the top inventory (its raw slot numbers). */
    private void view(Player player) {
        if (!player.hasMenuOpen()) {
            out.println("[" + player.getName() + "] (no menu open)");
            return;
        }
        InventoryView view = player.getOpenInventory();
        out.println("[" + player.getName() + "] menu \"" + strip(view.getTitle()) + "\"");
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            printSlot(String.valueOf(slot), view.getItem(slot));
        }
    }

    /** The player's own slots, by the raw slot a click in the current view uses (and the inventory index). */
    private void inventory(Player player) {
        InventoryView view = player.getOpenInventory();
        out.println("[" + player.getName() + "] inventory (holding slot " + player.getInventory().getHeldItemSlot() + ")");
        for (int raw = view.getTopInventory().getSize(); raw < view.countSlots(); raw++) {
            printSlot(raw + " (inv " + view.convertSlot(raw) + ")", view.getItem(raw));
        }
    }

    private void printSlot(String slot, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + strip(meta.getDisplayName()) + "\"" : "";
        out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount() + name);
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(lore -> out.println("      " + strip(lore)));
        }
    }

    private void print(String name, String text) {
        for (String part : strip(text).split("\n", -1)) {
            out.println("[" + name + "] " + part);
        }
    }

    private void printBook(Player player, ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        out.println("[" + player.getName() + "] book \"" + strip(meta.getTitle()) + "\" by " + strip(meta.getAuthor()));
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) {
            String[] lines = strip(pages.get(i)).split("\n", -1);
            for (int j = 0; j < lines.length; j++) {
                out.println("[" + player.getName() + "]   " + (j == 0 ? "page " + (i + 1) + ": " : "        ") + lines[j]);
            }
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            out.println(name + " is not online");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    private static String strip(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    private int missing(String option) {
        out.println("start the server with " + option + " for that");
        return 1;
    }

    private int usage() {
        out.println(USAGE);
        return 1;
    }
}
