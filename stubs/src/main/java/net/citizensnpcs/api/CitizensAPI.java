/* Stand-in for the Citizens API type net.citizensnpcs.api.CitizensAPI, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api;

import java.util.List;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.plugins.CitizensStandIn;

/**
 * Static entry point to the NPC registry of the Citizens stand-in the running server has enabled;
 * like the real API it fails when Citizens is not running, which MailboxGUI checks for first.
 */
public final class CitizensAPI {
    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return implementation().getNPCRegistry();
    }

    /** The stand-in keeps a single registry, so this lists just that one. */
    public static Iterable<NPCRegistry> getNPCRegistries() {
        return List.of(implementation().getNPCRegistry());
    }

    private static CitizensStandIn implementation() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Citizens");
        if (!(plugin instanceof CitizensStandIn citizens) || !citizens.isEnabled()) {
            throw new IllegalStateException("Citizens is not enabled");
        }
        return citizens;
    }
}
