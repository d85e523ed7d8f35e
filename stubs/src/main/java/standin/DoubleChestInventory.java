/* Part of the stand-in server (no real server here): the 54-slot inventory of a double chest. */
package standin;

import java.util.List;

import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Both halves of a double chest as one inventory: slots 0-26 are the left chest's, 27-53 the
 * right chest's, read and written straight through to them. Adding, removing and the other
 * operations are Inventory's own, working through these slots.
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
}
