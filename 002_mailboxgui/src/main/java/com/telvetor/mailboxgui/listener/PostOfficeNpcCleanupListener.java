/*
 * Forwards each Citizens NPC removal to the post office NPC manager.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PostOfficeNpcManager;

import net.citizensnpcs.api.event.NPCRemoveEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PostOfficeNpcCleanupListener implements Listener {

    private final PostOfficeNpcManager postOfficeNpcManager;

    public PostOfficeNpcCleanupListener(MailboxGUIPlugin plugin) {
        // The manager is read once at construction; if it is null at that point, every later event
        // is ignored.
        this.postOfficeNpcManager = plugin.getPostOfficeNpcManager();
    }

    /**
     * MONITOR priority with ignoreCancelled means only removals that no other listener cancelled
     * reach the manager.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNpcRemove(NPCRemoveEvent event) {
        NPC npc = event.getNPC();
        if (npc == null || postOfficeNpcManager == null) {
            return;
        }

        postOfficeNpcManager.handleCitizensNpcRemoved(npc);
    }
}
