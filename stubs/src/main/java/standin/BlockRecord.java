/* Part of the stand-in server (no real server here): what one non-air block of a stand-in world holds. */
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/**
 * The stored state of one block: its type and data, the text of a sign, the inventory of a
 * container (created on first use and kept for the block's lifetime) and whether a lid is open.
 * Block states copy from and write back to this record.
 */
public final class BlockRecord {
    public Material type;
    public BlockData data;
    public final String[] frontLines = {"", "", "", ""};
    public final String[] backLines = {"", "", "", ""};
    public Inventory inventory;
    public boolean lidOpen;

    public BlockRecord(Material type, BlockData data) {
        this.type = type;
        this.data = data;
    }
}
