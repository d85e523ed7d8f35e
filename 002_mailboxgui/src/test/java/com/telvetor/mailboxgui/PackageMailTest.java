package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J5 package from the compose menu, J9 package item opened from the hand. */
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
        int aliceXp = alice.getTotalExperience();

        command(alice, "/mb package");
        click(alice, slotNamed(alice, "Bob"));
        int size = menu(alice).getSize();
        server.click(alice, size + 27, ClickType.SHIFT_LEFT);
        settle();
        click(alice, 4);
        chat(alice, "Happy birthday");
        click(alice, slotNamed(alice, "Add Experience"));
        chat(alice, "50");
        click(alice, slotNamed(alice, "Send Package"));
        assertTrue(seen(alice).contains("Package sent to Bob"));
        assertEquals(aliceXp - 50, alice.getTotalExperience());
        assertEquals(0, count(alice, Material.DIAMOND));

        command(bob, "/mb open");
        int packageSlot = slotWhere(bob, item -> plugin.getPackageManager().isPackageItem(item));
        assertTrue(String.join("\n", menu(bob).getItem(packageSlot).getItemMeta().getLore()).contains("Happy birthday"));
        click(bob, packageSlot);
        int diamonds = slotWhere(bob, item -> item.getType() == Material.DIAMOND);
        server.click(bob, diamonds, ClickType.SHIFT_LEFT);
        settle();
        click(bob, slotWhere(bob, item -> plugin.getPackageManager().isPackageExperienceItem(item)));
        server.closeInventory(bob);
        settle();
        assertEquals(5, count(bob, Material.DIAMOND));
        assertEquals(50, bob.getTotalExperience());
        assertTrue(Arrays.stream(plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getInboxContents())
                .allMatch(item -> item == null || item.getType().isAir()));
    }

    @Test
    void packageInHandOpensIntoTheInventory() throws Exception {
        start();
        Player bob = join("Bob", false);
        bob.getInventory().setItem(0, plugin.getPackageManager().createAdminOriginPackageItem(
                "Server", null, List.of(new ItemStack(Material.DIAMOND, 3)), 0));
        server.use(bob);
        settle();
        assertEquals(3, count(bob, Material.DIAMOND));
        assertNull(bob.getInventory().getItem(0));
        assertTrue(seen(bob).contains("You opened the package"));
    }

    private static int count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /** The first slot of the open menu whose item matches, or -1. */
    private int slotWhere(Player player, Predicate<ItemStack> test) {
        for (int slot = 0; slot < menu(player).getSize(); slot++) {
            ItemStack item = menu(player).getItem(slot);
            if (item != null && !item.getType().isAir() && test.test(item)) {
                return slot;
            }
        }
        return -1;
    }
}
