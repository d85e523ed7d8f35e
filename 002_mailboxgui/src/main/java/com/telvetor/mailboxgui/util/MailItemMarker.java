/*
 * Marks a persistent data container as mail by storing a string under the given key, and
 * recognises either that string or a byte value of 1 under the same key.
 */
package com.telvetor.mailboxgui.util;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class MailItemMarker {

    private MailItemMarker() {
    }

    public static void set(PersistentDataContainer data, NamespacedKey mailKey) {
        data.set(mailKey, PersistentDataType.STRING, "mail");
    }

    public static boolean has(PersistentDataContainer data, NamespacedKey mailKey) {
        // Any string value counts, not only the one set writes.
        if (data.has(mailKey, PersistentDataType.STRING)) {
            return true;
        }

        // Also accept the byte marker form.
        return data.has(mailKey, PersistentDataType.BYTE)
                && Byte.valueOf((byte) 1).equals(data.get(mailKey, PersistentDataType.BYTE));
    }
}
