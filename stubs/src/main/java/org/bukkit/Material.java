/* Stand-in for the Bukkit API type org.bukkit.Material, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Item and block types: every type MailboxGUI, its bundled files and the stand-in server name,
 * each with whether it is a block, whether it exists as an item, and its stack size.
 */
public enum Material {
    /**
     * Only the types listed here exist. Bukkit's Material names every block and item of the game
     * plus its LEGACY_ constants, so any other name gives null from getMaterial and matchMaterial
     * here, where Bukkit finds a constant.
     */
    AIR(Kind.AIR, 64),
    CAVE_AIR(Kind.BLOCK_AIR, 64),
    VOID_AIR(Kind.BLOCK_AIR, 64),
    CHEST(Kind.BLOCK, 64),
    TRAPPED_CHEST(Kind.BLOCK, 64),
    ENDER_CHEST(Kind.BLOCK, 64),
    BARREL(Kind.BLOCK, 64),
    FURNACE(Kind.BLOCK, 64),
    BLAST_FURNACE(Kind.BLOCK, 64),
    SMOKER(Kind.BLOCK, 64),
    HOPPER(Kind.BLOCK, 64),
    DISPENSER(Kind.BLOCK, 64),
    DROPPER(Kind.BLOCK, 64),
    BREWING_STAND(Kind.BLOCK, 64),
    CHISELED_BOOKSHELF(Kind.BLOCK, 64),
    DECORATED_POT(Kind.BLOCK, 64),
    CRAFTER(Kind.BLOCK, 64),
    JUKEBOX(Kind.BLOCK, 64),
    COPPER_CHEST(Kind.BLOCK, 64),
    EXPOSED_COPPER_CHEST(Kind.BLOCK, 64),
    WEATHERED_COPPER_CHEST(Kind.BLOCK, 64),
    OXIDIZED_COPPER_CHEST(Kind.BLOCK, 64),
    WAXED_COPPER_CHEST(Kind.BLOCK, 64),
    WAXED_EXPOSED_COPPER_CHEST(Kind.BLOCK, 64),
    WAXED_WEATHERED_COPPER_CHEST(Kind.BLOCK, 64),
    WAXED_OXIDIZED_COPPER_CHEST(Kind.BLOCK, 64),
    SHULKER_BOX(Kind.BLOCK, 1),
    WHITE_SHULKER_BOX(Kind.BLOCK, 1),
    ORANGE_SHULKER_BOX(Kind.BLOCK, 1),
    MAGENTA_SHULKER_BOX(Kind.BLOCK, 1),
    LIGHT_BLUE_SHULKER_BOX(Kind.BLOCK, 1),
    YELLOW_SHULKER_BOX(Kind.BLOCK, 1),
    LIME_SHULKER_BOX(Kind.BLOCK, 1),
    PINK_SHULKER_BOX(Kind.BLOCK, 1),
    GRAY_SHULKER_BOX(Kind.BLOCK, 1),
    LIGHT_GRAY_SHULKER_BOX(Kind.BLOCK, 1),
    CYAN_SHULKER_BOX(Kind.BLOCK, 1),
    PURPLE_SHULKER_BOX(Kind.BLOCK, 1),
    BLUE_SHULKER_BOX(Kind.BLOCK, 1),
    BROWN_SHULKER_BOX(Kind.BLOCK, 1),
    GREEN_SHULKER_BOX(Kind.BLOCK, 1),
    RED_SHULKER_BOX(Kind.BLOCK, 1),
    BLACK_SHULKER_BOX(Kind.BLOCK, 1),
    BUNDLE(Kind.ITEM, 1),
    WHITE_BUNDLE(Kind.ITEM, 1),
    ORANGE_BUNDLE(Kind.ITEM, 1),
    MAGENTA_BUNDLE(Kind.ITEM, 1),
    LIGHT_BLUE_BUNDLE(Kind.ITEM, 1),
    YELLOW_BUNDLE(Kind.ITEM, 1),
    LIME_BUNDLE(Kind.ITEM, 1),
    PINK_BUNDLE(Kind.ITEM, 1),
    GRAY_BUNDLE(Kind.ITEM, 1),
    LIGHT_GRAY_BUNDLE(Kind.ITEM, 1),
    CYAN_BUNDLE(Kind.ITEM, 1),
    PURPLE_BUNDLE(Kind.ITEM, 1),
    BLUE_BUNDLE(Kind.ITEM, 1),
    BROWN_BUNDLE(Kind.ITEM, 1),
    GREEN_BUNDLE(Kind.ITEM, 1),
    RED_BUNDLE(Kind.ITEM, 1),
    BLACK_BUNDLE(Kind.ITEM, 1),
    WHITE_WOOL(Kind.BLOCK, 64),
    ORANGE_WOOL(Kind.BLOCK, 64),
    MAGENTA_WOOL(Kind.BLOCK, 64),
    LIGHT_BLUE_WOOL(Kind.BLOCK, 64),
    YELLOW_WOOL(Kind.BLOCK, 64),
    LIME_WOOL(Kind.BLOCK, 64),
    PINK_WOOL(Kind.BLOCK, 64),
    GRAY_WOOL(Kind.BLOCK, 64),
    LIGHT_GRAY_WOOL(Kind.BLOCK, 64),
    CYAN_WOOL(Kind.BLOCK, 64),
    PURPLE_WOOL(Kind.BLOCK, 64),
    BLUE_WOOL(Kind.BLOCK, 64),
    BROWN_WOOL(Kind.BLOCK, 64),
    GREEN_WOOL(Kind.BLOCK, 64),
    RED_WOOL(Kind.BLOCK, 64),
    BLACK_WOOL(Kind.BLOCK, 64),
    WHITE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    ORANGE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    MAGENTA_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    LIGHT_BLUE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    YELLOW_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    LIME_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    PINK_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    GRAY_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    CYAN_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    PURPLE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    BLUE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    BROWN_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    GREEN_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    RED_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    BLACK_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    WHITE_DYE(Kind.ITEM, 64),
    ORANGE_DYE(Kind.ITEM, 64),
    MAGENTA_DYE(Kind.ITEM, 64),
    LIGHT_BLUE_DYE(Kind.ITEM, 64),
    YELLOW_DYE(Kind.ITEM, 64),
    LIME_DYE(Kind.ITEM, 64),
    PINK_DYE(Kind.ITEM, 64),
    GRAY_DYE(Kind.ITEM, 64),
    LIGHT_GRAY_DYE(Kind.ITEM, 64),
    CYAN_DYE(Kind.ITEM, 64),
    PURPLE_DYE(Kind.ITEM, 64),
    BLUE_DYE(Kind.ITEM, 64),
    BROWN_DYE(Kind.ITEM, 64),
    GREEN_DYE(Kind.ITEM, 64),
    RED_DYE(Kind.ITEM, 64),
    BLACK_DYE(Kind.ITEM, 64),
    OAK_SIGN(Kind.BLOCK, 16),
    OAK_WALL_SIGN(Kind.NONITEM, 64),
    OAK_HANGING_SIGN(Kind.BLOCK, 16),
    OAK_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    OAK_FENCE(Kind.BLOCK, 64),
    OAK_FENCE_GATE(Kind.BLOCK, 64),
    OAK_SHELF(Kind.BLOCK, 64),
    OAK_PLANKS(Kind.BLOCK, 64),
    OAK_LOG(Kind.BLOCK, 64),
    SPRUCE_SIGN(Kind.BLOCK, 16),
    SPRUCE_WALL_SIGN(Kind.NONITEM, 64),
    SPRUCE_HANGING_SIGN(Kind.BLOCK, 16),
    SPRUCE_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    SPRUCE_FENCE(Kind.BLOCK, 64),
    SPRUCE_FENCE_GATE(Kind.BLOCK, 64),
    SPRUCE_SHELF(Kind.BLOCK, 64),
    SPRUCE_PLANKS(Kind.BLOCK, 64),
    SPRUCE_LOG(Kind.BLOCK, 64),
    BIRCH_SIGN(Kind.BLOCK, 16),
    BIRCH_WALL_SIGN(Kind.NONITEM, 64),
    BIRCH_HANGING_SIGN(Kind.BLOCK, 16),
    BIRCH_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    BIRCH_FENCE(Kind.BLOCK, 64),
    BIRCH_FENCE_GATE(Kind.BLOCK, 64),
    BIRCH_SHELF(Kind.BLOCK, 64),
    BIRCH_PLANKS(Kind.BLOCK, 64),
    BIRCH_LOG(Kind.BLOCK, 64),
    JUNGLE_SIGN(Kind.BLOCK, 16),
    JUNGLE_WALL_SIGN(Kind.NONITEM, 64),
    JUNGLE_HANGING_SIGN(Kind.BLOCK, 16),
    JUNGLE_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    JUNGLE_FENCE(Kind.BLOCK, 64),
    JUNGLE_FENCE_GATE(Kind.BLOCK, 64),
    JUNGLE_SHELF(Kind.BLOCK, 64),
    JUNGLE_PLANKS(Kind.BLOCK, 64),
    JUNGLE_LOG(Kind.BLOCK, 64),
    ACACIA_SIGN(Kind.BLOCK, 16),
    ACACIA_WALL_SIGN(Kind.NONITEM, 64),
    ACACIA_HANGING_SIGN(Kind.BLOCK, 16),
    ACACIA_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    ACACIA_FENCE(Kind.BLOCK, 64),
    ACACIA_FENCE_GATE(Kind.BLOCK, 64),
    ACACIA_SHELF(Kind.BLOCK, 64),
    ACACIA_PLANKS(Kind.BLOCK, 64),
    ACACIA_LOG(Kind.BLOCK, 64),
    DARK_OAK_SIGN(Kind.BLOCK, 16),
    DARK_OAK_WALL_SIGN(Kind.NONITEM, 64),
    DARK_OAK_HANGING_SIGN(Kind.BLOCK, 16),
    DARK_OAK_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    DARK_OAK_FENCE(Kind.BLOCK, 64),
    DARK_OAK_FENCE_GATE(Kind.BLOCK, 64),
    DARK_OAK_SHELF(Kind.BLOCK, 64),
    DARK_OAK_PLANKS(Kind.BLOCK, 64),
    DARK_OAK_LOG(Kind.BLOCK, 64),
    MANGROVE_SIGN(Kind.BLOCK, 16),
    MANGROVE_WALL_SIGN(Kind.NONITEM, 64),
    MANGROVE_HANGING_SIGN(Kind.BLOCK, 16),
    MANGROVE_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    MANGROVE_FENCE(Kind.BLOCK, 64),
    MANGROVE_FENCE_GATE(Kind.BLOCK, 64),
    MANGROVE_SHELF(Kind.BLOCK, 64),
    MANGROVE_PLANKS(Kind.BLOCK, 64),
    MANGROVE_LOG(Kind.BLOCK, 64),
    CHERRY_SIGN(Kind.BLOCK, 16),
    CHERRY_WALL_SIGN(Kind.NONITEM, 64),
    CHERRY_HANGING_SIGN(Kind.BLOCK, 16),
    CHERRY_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    CHERRY_FENCE(Kind.BLOCK, 64),
    CHERRY_FENCE_GATE(Kind.BLOCK, 64),
    CHERRY_SHELF(Kind.BLOCK, 64),
    CHERRY_PLANKS(Kind.BLOCK, 64),
    CHERRY_LOG(Kind.BLOCK, 64),
    PALE_OAK_SIGN(Kind.BLOCK, 16),
    PALE_OAK_WALL_SIGN(Kind.NONITEM, 64),
    PALE_OAK_HANGING_SIGN(Kind.BLOCK, 16),
    PALE_OAK_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    PALE_OAK_FENCE(Kind.BLOCK, 64),
    PALE_OAK_FENCE_GATE(Kind.BLOCK, 64),
    PALE_OAK_SHELF(Kind.BLOCK, 64),
    PALE_OAK_PLANKS(Kind.BLOCK, 64),
    PALE_OAK_LOG(Kind.BLOCK, 64),
    BAMBOO_SIGN(Kind.BLOCK, 16),
    BAMBOO_WALL_SIGN(Kind.NONITEM, 64),
    BAMBOO_HANGING_SIGN(Kind.BLOCK, 16),
    BAMBOO_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    BAMBOO_FENCE(Kind.BLOCK, 64),
    BAMBOO_FENCE_GATE(Kind.BLOCK, 64),
    BAMBOO_SHELF(Kind.BLOCK, 64),
    BAMBOO_PLANKS(Kind.BLOCK, 64),
    CRIMSON_SIGN(Kind.BLOCK, 16),
    CRIMSON_WALL_SIGN(Kind.NONITEM, 64),
    CRIMSON_HANGING_SIGN(Kind.BLOCK, 16),
    CRIMSON_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    CRIMSON_FENCE(Kind.BLOCK, 64),
    CRIMSON_FENCE_GATE(Kind.BLOCK, 64),
    CRIMSON_SHELF(Kind.BLOCK, 64),
    CRIMSON_PLANKS(Kind.BLOCK, 64),
    WARPED_SIGN(Kind.BLOCK, 16),
    WARPED_WALL_SIGN(Kind.NONITEM, 64),
    WARPED_HANGING_SIGN(Kind.BLOCK, 16),
    WARPED_WALL_HANGING_SIGN(Kind.NONITEM, 64),
    WARPED_FENCE(Kind.BLOCK, 64),
    WARPED_FENCE_GATE(Kind.BLOCK, 64),
    WARPED_SHELF(Kind.BLOCK, 64),
    WARPED_PLANKS(Kind.BLOCK, 64),
    NETHER_BRICK_FENCE(Kind.BLOCK, 64),
    BARRIER(Kind.BLOCK, 64),
    EMERALD_BLOCK(Kind.BLOCK, 64),
    REDSTONE_BLOCK(Kind.BLOCK, 64),
    REDSTONE_TORCH(Kind.BLOCK, 64),
    TNT(Kind.BLOCK, 64),
    PLAYER_HEAD(Kind.BLOCK, 64),
    STONE(Kind.BLOCK, 64),
    DIRT(Kind.BLOCK, 64),
    GRASS_BLOCK(Kind.BLOCK, 64),
    COBBLESTONE(Kind.BLOCK, 64),
    GLASS(Kind.BLOCK, 64),
    TORCH(Kind.BLOCK, 64),
    ARROW(Kind.ITEM, 64),
    BOOK(Kind.ITEM, 64),
    CLOCK(Kind.ITEM, 64),
    COMPASS(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    EMERALD(Kind.ITEM, 64),
    ENDER_EYE(Kind.ITEM, 64),
    EXPERIENCE_BOTTLE(Kind.ITEM, 64),
    GOLD_INGOT(Kind.ITEM, 64),
    GOLD_NUGGET(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    MAP(Kind.ITEM, 64),
    NAME_TAG(Kind.ITEM, 64),
    PAPER(Kind.ITEM, 64),
    REDSTONE(Kind.ITEM, 64),
    STICK(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16),
    SNOWBALL(Kind.ITEM, 16),
    EGG(Kind.ITEM, 16),
    BUCKET(Kind.ITEM, 16),
    WRITTEN_BOOK(Kind.ITEM, 16),
    WRITABLE_BOOK(Kind.ITEM, 1),
    ENCHANTED_BOOK(Kind.ITEM, 1),
    LAVA_BUCKET(Kind.ITEM, 1),
    WATER_BUCKET(Kind.ITEM, 1),
    GOLDEN_HELMET(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1),
    DIAMOND_PICKAXE(Kind.ITEM, 1),
    IRON_SWORD(Kind.ITEM, 1);

    /** What a type is in the world and in an inventory. */
    private enum Kind {
        /** Empty space: a block, and the type of an empty stack. */
        AIR,
        /** A kind of air that only exists as a block. */
        BLOCK_AIR,
        /** A block that can also be held as an item. */
        BLOCK,
        /** A block that no item places directly (wall variants). */
        NONITEM,
        /** An item that is not a block. */
        ITEM
    }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return kind == Kind.AIR || kind == Kind.BLOCK_AIR;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isItem() {
        return kind == Kind.AIR || kind == Kind.BLOCK || kind == Kind.ITEM;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    /**
     * Lenient lookup: an optional "minecraft:" prefix, any case, spaces as underscores, other
     * non-word characters dropped ("minecraft:oak_sign", "Oak Sign" and "OAK_SIGN" all match).
     */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit's matchMaterial rejects null with an
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
