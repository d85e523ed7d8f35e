/* Stand-in for the Bukkit API type org.bukkit.metadata.MetadataValue, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plug-in attached to an entity at run time (not saved). */
public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
