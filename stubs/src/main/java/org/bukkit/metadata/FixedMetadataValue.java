/* Stand-in for the Bukkit API type org.bukkit.metadata.FixedMetadataValue, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes once set. */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
