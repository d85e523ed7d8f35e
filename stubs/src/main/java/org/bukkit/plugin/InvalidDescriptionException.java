/* Stand-in for the Bukkit API type org.bukkit.plugin.InvalidDescriptionException, which no registry here serves: thrown by the stand-in server's plugin.yml reader. */
package org.bukkit.plugin;

/** plugin.yml is missing, unreadable or lacks a required key. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }
}
