/* Part of the stand-in server (no real server here): the 54-slot inventory of a double chest. */
package standin;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Both halves of a double chest as one inventory: slots 0-26 are the left chest's, 27-53 the
 * right chest's, read and written straight through to them.
 */
public final class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(DoubleChest holder, Inventory left, Inventory right) {
        super(holder, 0, "Large Chest");
        this.left = left;
        this.right = right;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public List<Player> getViewers() {
        return left.getViewers();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
        }
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        setContents(items);
    }

    /** Matching stacks across both halves first, then empty slots, as for one chest. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int max = Math.min(item.getMaxStackSize(), 64);
            for (int slot = 0; slot < getSize() && item.getAmount() > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                    int moved = Math.min(item.getAmount(), max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < getSize() && item.getAmount() > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(item.getAmount(), max));
                    setItem(slot, placed);
                    item.setAmount(item.getAmount() - placed.getAmount());
                }
            }
            if (item.getAmount() > 0) {
                leftover.put(index, item);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int toRemove = item.getAmount();
            for (int slot = 0; slot < getSize() && toRemove > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(item)) {
                    int taken = Math.min(toRemove, stack.getAmount());
                    stack.setAmount(stack.getAmount() - taken);
                    toRemove -= taken;
                    if (stack.getAmount() <= 0) {
                        setItem(slot, null);
                    }
                }
            }
            if (toRemove > 0) {
                item.setAmount(toRemove);
                leftover.put(index, item);
            }
        }
        return leftover;
    }

    @Override
    public boolean contains(Material material) {
        return left.contains(material) || right.contains(material);
    }

    @Override
    public int firstEmpty() {
        int slot = left.firstEmpty();
        if (slot >= 0) {
            return slot;
        }
        slot = right.firstEmpty();
        return slot < 0 ? -1 : left.getSize() + slot;
    }

    @Override
    public boolean isEmpty() {
        return left.isEmpty() && right.isEmpty();
    }

    @Override
    public void clear() {
        left.clear();
        right.clear();
    }

    @Override
    public void clear(int index) {
        setItem(index, null);
    }
}
