/*
 * Exercises package mail: composing a package in the menu from the sender's items, a message and
 * experience, then opening it from the inbox or from the hand. It also checks that item metadata
 * survives a restart and that experience amounts are checked against the player's level. Items
 * enter the package by shift-clicking raw slots below the menu, numbered from the menu's size.
 * count and slotWhere are static helpers that MoneyMailTest also uses.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Package from the compose menu, package item opened from the hand; item storage and experience rules. */
class PackageMailTest extends ServerTestBase {

    @Test
    void packageWithItemsMessageAndExperienceIsOpenedAndTaken() throws Exception {
        start(config -> {
            config.set("package.player-command-send.enabled", true);
            config.set("mailbox.command-open.enabled", true);
        });
        Player bob = join("Bob", false);
        Player alice = join("Alice", false);
        server.give(alice, Material.DIAMOND, 5);
        server.setLevel(alice, 10);
        // Alice's total at level 10 is read before sending, so exactly 50 can be seen leaving.
        int aliceXp = alice.getTotalExperience();

        command(alice, "/mb package");
        click(alice, slotNamed(alice, "Bob"));
        int size = menu(alice).getSize();
        // Raw slots after the menu begin with the 27 main storage slots and then the hotbar. size
        // + 27 is therefore hotbar slot 0, where the given diamonds are.
        server.click(alice, size + 27, ClickType.SHIFT_LEFT);
        click(alice, slotNamed(alice, "Message: None"));
        chat(alice, "Happy birthday");
        click(alice, slotNamed(alice, "Add Experience"));
        chat(alice, "50");
        click(alice, slotNamed(alice, "Send Package"));
        assertTrue(seen(alice).contains("Package sent to Bob"));
        // The 50 points come off Alice's total, and all five diamonds are gone.
        assertEquals(aliceXp - 50, alice.getTotalExperience());
        assertEquals(0, count(alice, Material.DIAMOND));

        command(bob, "/mb open");
        int packageSlot = slotWhere(bob, item -> plugin.getPackageManager().isPackageItem(item));
        assertTrue(String.join("\n", menu(bob).getItem(packageSlot).getItemMeta().getLore()).contains("Happy birthday"));
        click(bob, packageSlot);
        int diamonds = slotWhere(bob, item -> item.getType() == Material.DIAMOND);
        server.click(bob, diamonds, ClickType.SHIFT_LEFT);
        settle();
        // Experience is claimed by clicking its own item inside the package.
        click(bob, slotWhere(bob, item -> plugin.getPackageManager().isPackageExperienceItem(item)));
        server.closeInventory(bob);
        settle();
        assertEquals(5, count(bob, Material.DIAMOND));
        assertEquals(50, bob.getTotalExperience());
        // Once everything is taken and the menu is closed, no inbox slot holds anything but air.
        assertTrue(Arrays.stream(plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getInboxContents())
                .allMatch(item -> item == null || item.getType().isAir()));
    }

    @Test
    void packageInHandOpensIntoTheInventory() throws Exception {
        start();
        Player bob = join("Bob", false);
        // Placed in hotbar slot 0, the selected slot, so server.use acts on it as the main-hand
        // item.
        bob.getInventory().setItem(0, plugin.getPackageManager().createAdminOriginPackageItem(
                "Server", null, List.of(new ItemStack(Material.DIAMOND, 3)), 0));
        server.use(bob);
        settle();
        assertEquals(3, count(bob, Material.DIAMOND));
        // Opening uses up the package item.
        assertNull(bob.getInventory().getItem(0));
        assertTrue(seen(bob).contains("You opened the package"));
    }

    @Test
    void itemsWithMetaSurviveStorageAndARestart() throws Exception {
        start(config -> config.set("package.player-command-send.enabled", true));
        join("Bob", false);
        Player alice = join("Alice", false);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta swordMeta = sword.getItemMeta();
        swordMeta.setDisplayName("Edge");
        swordMeta.setLore(List.of("Forged for Bob"));
        swordMeta.addEnchant(Enchantment.UNBREAKING, 3, true);
        sword.setItemMeta(swordMeta);
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bookMeta = (BookMeta) book.getItemMeta();
        bookMeta.setTitle("Notes");
        bookMeta.setAuthor("Alice");
        bookMeta.setPages("page one", "page two");
        book.setItemMeta(bookMeta);
        List<ItemStack> sent = List.of(sword, book, new ItemStack(Material.ARROW, 10));
        command(alice, "/mb package");
        click(alice, slotNamed(alice, "Bob"));
        int size = menu(alice).getSize();
        for (int slot = 0; slot < sent.size(); slot++) {
            // Clones go into hotbar slots 0 to 2, and size + 27 + slot is the raw slot of that
            // same hotbar slot.
            alice.getInventory().setItem(slot, sent.get(slot).clone());
            server.click(alice, size + 27 + slot, ClickType.SHIFT_LEFT);
        }
        click(alice, slotNamed(alice, "Send Package"));
        server.stop();

        start(config -> config.set("mailbox.command-open.enabled", true));
        Player bob = join("Bob", false);
        command(bob, "/mb open");
        int packageSlot = slotWhere(bob, item -> plugin.getPackageManager().isPackageItem(item));
        // The manifest reports the three stacks without opening the package.
        assertEquals(3, plugin.getPackageManager().getPackageCompatibilityManifest(menu(bob).getItem(packageSlot)).contentCount());
        click(bob, packageSlot);
        for (ItemStack original : sent) {
            server.click(bob, slotWhere(bob, item -> item.getType() == original.getType()), ClickType.SHIFT_LEFT);
            settle();
            // equals compares type, amount and full metadata, so the name, lore, enchantment and
            // book pages must all have survived.
            assertTrue(Arrays.stream(bob.getInventory().getContents()).anyMatch(item -> original.equals(item)), original.toString());
        }
    }

    @Test
    void experienceIsCheckedAgainstTheLevelCurveAndTakenExactly() throws Exception {
        start(config -> {
            config.set("package.player-command-send.enabled", true);
            config.set("package.experience.max-experience-per-package", 2000);
        });
        join("Bob", false);
        Player alice = join("Alice", false);
        // Level 31 is 1507 points, plus half of the 121 needed to reach 32, giving 1567.5, which
        // the prompt shows as 1568.
        server.setLevel(alice, 31);
        alice.setExp(0.5F);
        command(alice, "/mb package");
        click(alice, slotNamed(alice, "Bob"));
        click(alice, slotNamed(alice, "Add Experience"));
        assertTrue(seen(alice).contains("you have 1568"));
        // Each input is refused and the prompt stays open. 2001 is over the 2000 package cap, and
        // 1569 is one more than Alice has.
        Map<String, String> refused = Map.of("abc", "Enter a valid experience amount", "-4", "Enter a valid experience amount",
                "2001", "at most 2000", "1569", "not have that much experience; you have 1568");
        refused.forEach((input, message) -> {
            chat(alice, input);
            assertTrue(seen(alice).contains(message), input);
        });
        chat(alice, "1000");
        click(alice, slotNamed(alice, "Send Package"));
        // 1568 − 1000 = 568, which lies between level 20's 550 points and level 21's 612, so Alice
        // drops to level 20.
        assertEquals(568, plugin.getPackageManager().getPlayerTotalExperience(alice));
        assertEquals(20, alice.getLevel());
    }

    /** How many items of this material the player carries. */
    static int count(Player player, Material material) {
        // Skips null slots and sums the amounts of every matching stack.
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /** The first slot of the open menu whose item matches, or -1. */
    static int slotWhere(Player player, Predicate<ItemStack> test) {
        Inventory menu = player.getOpenInventory().getTopInventory();
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            // Skips empty and air slots, so the predicate only ever sees real items.
            if (item != null && !item.getType().isAir() && test.test(item)) {
                return slot;
            }
        }
        return -1;
    }
}
