/* Part of the stand-in for the Bukkit API (no server here): how an item travels through the Bukkit object streams. */
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

/** The map form of an item, written in its place by BukkitObjectOutputStream. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    final Map<String, Object> map;

    Wrapper(Map<String, Object> map) {
        this.map = map;
    }
}
