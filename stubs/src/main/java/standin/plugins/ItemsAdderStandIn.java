/* Stand-in for the ItemsAdder plug-in, which no registry here serves: present under its name, with its data-load event. */
package standin.plugins;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import org.bukkit.Bukkit;

/**
 * ItemsAdder as MailboxGUI sees it: MailboxGUI looks items up through CustomStack (filled with
 * CustomStack.define) only while a plug-in named ItemsAdder is enabled. ItemsAdder loads its items
 * after the server has started (and again on its reloads) and then fires ItemsAdderLoadDataEvent;
 * loadData() is that moment.
 */
public class ItemsAdderStandIn extends StandInPlugin {

    public ItemsAdderStandIn() {
        super("ItemsAdder", "4.0.10-standin");
    }

    /** ItemsAdder has (re)loaded its item definitions: tells the listeners. */
    public void loadData() {
        Bukkit.getPluginManager().callEvent(new ItemsAdderLoadDataEvent());
    }
}
