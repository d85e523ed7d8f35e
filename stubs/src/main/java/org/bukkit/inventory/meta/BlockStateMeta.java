/* Stand-in for the Bukkit API type org.bukkit.inventory.meta.BlockStateMeta, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;

import standin.BlockKinds;

/**
 * The meta of a container item (shulker box, chest, barrel...): the contents its block will have
 * when placed. getBlockState() hands out a detached state holding copies of them.
 */
public class BlockStateMeta extends ItemMeta {
    /** Slot contents (null for empty slots), or null when the item carries no contents. */
    private ItemStack[] contents;

    BlockStateMeta(Material type) {
        super(type);
    }

    /** A detached state of the item's block with copies of the carried contents. */
    public BlockState getBlockState() {
        BlockState state = BlockKinds.createState(null, type());
        if (contents != null && state instanceof Container container) {
            ItemStack[] copy = new ItemStack[container.getInventory().getSize()];
            for (int slot = 0; slot < copy.length && slot < contents.length; slot++) {
                copy[slot] = contents[slot] == null ? null : contents[slot].clone();
            }
            container.getInventory().setContents(copy);
        }
        return state;
    }

    @Override
    void writeExtra(Map<String, Object> map) {
        if (contents != null) {
            List<Object> list = new ArrayList<>();
            for (ItemStack item : contents) {
                list.add(item == null ? null : item.serialize());
            }
            map.put("block-state-contents", list);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    void readExtra(Map<?, ?> map) {
        if (map.get("block-state-contents") instanceof List<?> list) {
            contents = new ItemStack[list.size()];
            for (int slot = 0; slot < contents.length; slot++) {
                Object item = list.get(slot);
                contents[slot] = item == null ? null : ItemStack.deserialize((Map<String, Object>) item);
            }
        }
    }

    @Override
    public BlockStateMeta clone() {
        return (BlockStateMeta) super.clone();
    }
}
