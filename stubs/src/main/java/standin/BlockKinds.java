/* Part of the stand-in server (no real server here): which materials get which block data and block state. */
package standin;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;

/**
 * Decides, by material name as the real server's block registry would, the kind of block data
 * (wall sign, directional, plain) and block state (sign, chest, barrel, shulker box, other
 * container, plain) of a block, and the size of a container's inventory.
 */
public final class BlockKinds {
    private BlockKinds() {
    }

    public static BlockData createData(Material material, BlockFace facing) {
        BlockFace face = facing == null ? BlockFace.NORTH : facing;
        if (isWallSign(material)) {
            return new WallSign(material, face);
        }
        if (isDirectional(material)) {
            return new DirectionalBlockData(material, face);
        }
        return new BlockData(material);
    }

    public static boolean isWallSign(Material material) {
        String name = material.name();
        return name.endsWith("_WALL_SIGN") && !name.endsWith("_WALL_HANGING_SIGN");
    }

    public static boolean isSign(Material material) {
        String name = material.name();
        // Hanging signs count as no sign here, so they get a plain state; on a real server their
        // state is a Sign.
        return name.endsWith("_SIGN") && !name.endsWith("HANGING_SIGN");
    }

    public static boolean isDirectional(Material material) {
        String name = material.name();
        return name.endsWith("CHEST") || name.equals("BARREL") || name.equals("DROPPER")
                || name.equals("DISPENSER") || name.endsWith("SHULKER_BOX")
                || name.equals("CHISELED_BOOKSHELF") || name.endsWith("_SHELF") || name.equals("FURNACE");
    }

    /** 0 for blocks without an inventory of their own. */
    public static int containerSize(Material material) {
        String name = material.name();
        if (name.equals("ENDER_CHEST")) {
            return 0;
        }
        if (name.endsWith("CHEST") || name.equals("BARREL") || name.endsWith("SHULKER_BOX")) {
            return 27;
        }
        if (name.equals("DROPPER") || name.equals("DISPENSER") || name.equals("CRAFTER")) {
            return 9;
        }
        if (name.equals("HOPPER")) {
            return 5;
        }
        // Brewing stands fall through to 0 here, though a real server gives them five slots.
        if (name.equals("FURNACE") || name.equals("BLAST_FURNACE") || name.equals("SMOKER")) {
            return 3;
        }
        return 0;
    }

    /** The title a player sees when the container is opened. */
    public static String containerTitle(Material material) {
        String[] words = material.name().toLowerCase(java.util.Locale.ROOT).split("_");
        StringBuilder title = new StringBuilder();
        for (String word : words) {
            if (!title.isEmpty()) {
                title.append(' ');
            }
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return title.toString();
    }

    public static BlockState createState(Block block, Material material) {
        String name = material.name();
        if (isSign(material)) {
            return new Sign(block, material);
        }
        if (containerSize(material) > 0) {
            if (name.endsWith("CHEST")) {
                return new Chest(block, material);
            }
            if (name.equals("BARREL")) {
                return new Barrel(block, material);
            }
            if (name.endsWith("SHULKER_BOX")) {
                return new ShulkerBox(block, material);
            }
            return new Container(block, material);
        }
        return new BlockState(block, material);
    }
}
