/* Stand-in for the Bukkit API type org.bukkit.configuration.InvalidConfigurationException, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration;

/** Thrown when configuration text cannot be read as a configuration (bad YAML, top level not a map). */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
