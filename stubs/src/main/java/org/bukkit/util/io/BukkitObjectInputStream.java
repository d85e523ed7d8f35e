/* Stand-in for the Bukkit API type org.bukkit.util.io.BukkitObjectInputStream, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

/** Reads what BukkitObjectOutputStream wrote, turning item maps back into items. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Bukkit rebuilds any ConfigurationSerializable here; this stub rebuilds only items.
        if (obj instanceof Wrapper wrapper) {
            try {
                return ItemStack.deserialize(wrapper.map);
            } catch (IllegalArgumentException exception) {
                throw new IOException("Unreadable item", exception);
            }
        }
        return super.resolveObject(obj);
    }
}
