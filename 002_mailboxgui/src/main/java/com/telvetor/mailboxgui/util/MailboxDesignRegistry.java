/*
 * Builds the list of mailbox build designs the running server supports, and answers whether a
 * block or material can serve as a mailbox body or a plain sign. Each design lists material names
 * that are resolved against the server's Material enum. Names the server lacks are dropped, and a
 * design whose names all fail is left out. The body checks compare enum names directly, so they do
 * not depend on which designs were built.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.model.MailboxBuildDesign;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;

public final class MailboxDesignRegistry {

    /**
     * The copper design and the classic body check both use this set, so they accept the same
     * eight names.
     */
    private static final Set<String> COPPER_CHEST_NAMES = Set.of(
            "COPPER_CHEST",
            "EXPOSED_COPPER_CHEST",
            "WEATHERED_COPPER_CHEST",
            "OXIDIZED_COPPER_CHEST",
            "WAXED_COPPER_CHEST",
            "WAXED_EXPOSED_COPPER_CHEST",
            "WAXED_WEATHERED_COPPER_CHEST",
            "WAXED_OXIDIZED_COPPER_CHEST"
    );

    private MailboxDesignRegistry() {
    }

    /**
     * Builds a fresh list on every call, in a fixed order. The boolean pair passed to addIfPresent
     * is personalFenceRequired then shelfDesign, so each classic design sets the fence flag and
     * only the shelf design sets the shelf flag.
     */
    public static List<MailboxBuildDesign> getSupportedDesigns() {
        List<MailboxBuildDesign> designs = new ArrayList<>();

        addIfPresent(
                designs,
                "classic_chest",
                "guide-design-classic-chest-title",
                "guide-design-classic-chest-description",
                "guide-design-classic-structure",
                true,
                false,
                "CHEST",
                "TRAPPED_CHEST"
        );

        addIfPresent(
                designs,
                "classic_barrel",
                "guide-design-classic-barrel-title",
                "guide-design-classic-barrel-description",
                "guide-design-classic-structure",
                true,
                false,
                "BARREL"
        );

        addIfPresent(
                designs,
                "classic_shulker",
                "guide-design-classic-shulker-title",
                "guide-design-classic-shulker-description",
                "guide-design-classic-structure",
                true,
                false,
                shulkerBoxNames()
        );

        addIfPresent(
                designs,
                "classic_utility",
                "guide-design-classic-utility-title",
                "guide-design-classic-utility-description",
                "guide-design-classic-structure",
                true,
                false,
                "DROPPER",
                "DISPENSER",
                "ENDER_CHEST"
        );

        addIfPresent(
                designs,
                "classic_bookshelf",
                "guide-design-classic-bookshelf-title",
                "guide-design-classic-bookshelf-description",
                "guide-design-classic-structure",
                true,
                false,
                "CHISELED_BOOKSHELF"
        );

        addIfPresent(
                designs,
                "classic_crafter",
                "guide-design-classic-crafter-title",
                "guide-design-classic-crafter-description",
                "guide-design-classic-structure",
                true,
                false,
                "CRAFTER"
        );

        // Set.of has no defined iteration order, so the copper materials may come out in any
        // order.
        addIfPresent(
                designs,
                "classic_copper",
                "guide-design-classic-copper-title",
                "guide-design-classic-copper-description",
                "guide-design-classic-structure",
                true,
                false,
                COPPER_CHEST_NAMES.toArray(new String[0])
        );

        // Shelf names come from the server's own Material values, so every block ending in _SHELF
        // is offered; on a server with none, the design is skipped.
        addIfPresent(
                designs,
                "wall_shelf",
                "guide-design-shelf-title",
                "guide-design-shelf-description",
                "guide-design-shelf-structure",
                false,
                true,
                shelfNames()
        );

        return designs;
    }

    /**
     * Matches by name rather than by Material constant, so the check runs even where some of these
     * blocks do not exist. The SHULKER_BOX suffix covers the plain box and every dyed one.
     */
    public static boolean isSupportedClassicBody(Material material) {
        if (material == null) {
            return false;
        }

        String name = material.name();
        return name.equals("CHEST")
                || name.equals("TRAPPED_CHEST")
                || name.equals("BARREL")
                || name.equals("DROPPER")
                || name.equals("DISPENSER")
                || name.equals("ENDER_CHEST")
                || name.equals("CHISELED_BOOKSHELF")
                || name.equals("CRAFTER")
                || name.endsWith("SHULKER_BOX")
                || COPPER_CHEST_NAMES.contains(name);
    }

    /**
     * Any material whose name ends in _SHELF counts; null gives false.
     */
    public static boolean isSupportedShelfBody(Material material) {
        return material != null && material.name().endsWith("_SHELF");
    }

    public static boolean isSupportedMailboxBody(Block block) {
        return block != null && (isSupportedClassicBody(block.getType()) || isSupportedShelfBody(block.getType()));
    }

    /**
     * Accepts standing and wall signs such as OAK_SIGN and OAK_WALL_SIGN, and rejects
     * OAK_HANGING_SIGN and OAK_WALL_HANGING_SIGN, since both end in _HANGING_SIGN.
     */
    public static boolean isRegularSign(Material material) {
        if (material == null) {
            return false;
        }

        String name = material.name();
        return (name.endsWith("_SIGN") || name.endsWith("_WALL_SIGN"))
                && !name.endsWith("_HANGING_SIGN")
                && !name.endsWith("_WALL_HANGING_SIGN");
    }

    private static void addIfPresent(
            List<MailboxBuildDesign> designs,
            String id,
            String titleKey,
            String descriptionKey,
            String structureKey,
            boolean personalFenceRequired,
            boolean shelfDesign,
            String... materialNames
    ) {
        // An empty result, for example CRAFTER on a server without that block, means the design is
        // not registered at all.
        List<Material> materials = resolveMaterials(materialNames);
        if (materials.isEmpty()) {
            return;
        }

        // The constructor takes shelfDesign before personalFenceRequired, which is the reverse of
        // this method's parameter order.
        designs.add(new MailboxBuildDesign(
                id,
                titleKey,
                descriptionKey,
                structureKey,
                materials,
                shelfDesign,
                personalFenceRequired
        ));
    }

    private static List<Material> resolveMaterials(String... materialNames) {
        List<Material> materials = new ArrayList<>();
        for (String materialName : materialNames) {
            // Unknown names give null from matchMaterial and are skipped, as are materials that
            // are not blocks.
            Material material = Material.matchMaterial(materialName);
            if (material != null && material.isBlock()) {
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * Yields SHULKER_BOX plus the 16 dyed variants such as WHITE_SHULKER_BOX, 17 names in
     * insertion order.
     */
    private static String[] shulkerBoxNames() {
        Set<String> names = new LinkedHashSet<>();
        names.add("SHULKER_BOX");

        String[] colors = {
                "WHITE",
                "ORANGE",
                "MAGENTA",
                "LIGHT_BLUE",
                "YELLOW",
                "LIME",
                "PINK",
                "GRAY",
                "LIGHT_GRAY",
                "CYAN",
                "PURPLE",
                "BLUE",
                "BROWN",
                "GREEN",
                "RED",
                "BLACK"
        };

        for (String color : colors) {
            names.add(color + "_SHULKER_BOX");
        }

        return names.toArray(new String[0]);
    }

    /**
     * Scans every Material value. The LinkedHashSet keeps enum order and drops duplicates, and the
     * same _SHELF suffix is used by isSupportedShelfBody.
     */
    private static String[] shelfNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Material material : Material.values()) {
            String name = material.name().toUpperCase(Locale.ROOT);
            if (name.endsWith("_SHELF")) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }
}
