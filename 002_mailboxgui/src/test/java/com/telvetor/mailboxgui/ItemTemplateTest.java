/*
 * Runs an item template through its life. An admin saves the named sword in his hand, lists it and
 * gives it to Bob. He then sends two copies in a package from the console and finally deletes the
 * template. isExcalibur matches by type and display name, so a copy counts only if the name
 * survived each step.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Item templates /mba itsave, itlist, itgive, itdelete and t:<id>:<amount> in a package. */
class ItemTemplateTest extends ServerTestBase {

    private static boolean isExcalibur(ItemStack item) {
        // Null slots are skipped before the meta is read.
        return item != null && item.getType() == Material.DIAMOND_SWORD && item.getItemMeta().getDisplayName().equals("Excalibur");
    }

    @Test
    void savesListsGivesSendsAndDeletesATemplate() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Excalibur");
        sword.setItemMeta(meta);
        admin.getInventory().setItemInMainHand(sword);
        command(admin, "/mba itsave excalibur");
        assertTrue(seen(admin).contains("Saved item template excalibur."));
        command(admin, "/mba itlist");
        assertTrue(seen(admin).contains("excalibur"));

        command(admin, "/mba itgive excalibur Bob");
        assertTrue(Arrays.stream(bob.getInventory().getContents()).anyMatch(ItemTemplateTest::isExcalibur));

        // This console line has no leading slash.
        console("mba sp Bob t:excalibur:2");
        // The first filled inbox slot is the parcel, since Bob has no other mail.
        ItemStack parcel = Arrays.stream(plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getInboxContents())
                .filter(Objects::nonNull).findFirst().orElseThrow();
        List<ItemStack> contents = plugin.getPackageManager().getPackageContents(parcel);
        // t:excalibur:2 yields two named swords in the package, whether as one stack or two.
        assertEquals(2, contents.stream().filter(ItemTemplateTest::isExcalibur).mapToInt(ItemStack::getAmount).sum());

        command(admin, "/mba itdelete excalibur");
        command(admin, "/mba itlist");
        // After deletion, the list reports no templates.
        assertTrue(seen(admin).contains("There are no item templates."));
    }
}
