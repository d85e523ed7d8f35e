/* Stand-in for the Bukkit API type org.bukkit.util.io.BukkitObjectOutputStream, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.bukkit.inventory.ItemStack;

/** A Java object stream that writes items as their map form (ItemStack itself is not Serializable). */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        // Only items are wrapped here; Bukkit wraps every ConfigurationSerializable.
        if (obj instanceof ItemStack item) {
            return new Wrapper(item.serialize());
        }
        return super.replaceObject(obj);
    }
}
