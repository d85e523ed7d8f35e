package com.telvetor.mailboxgui.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and records the scheduled-mail part of the network upgrade journal
 * (.scheduled-network-upgrade.yml in the plugin folder). Tasks whose legacy progress conflicted
 * with shared progress during activation stay suspended until an admin reconciles them. It only
 * keeps the journal; it never starts or enables network mode.
 */
final class ScheduledNetworkActivationMigration {

    private static final String JOURNAL = ".scheduled-network-upgrade.yml";
    private static final String PROGRESS_CONFLICTS = "progress-conflicts";

    private final Path journalFile;

    ScheduledNetworkActivationMigration(Path pluginDataFolder) {
        // The journal sits directly in the plugin data folder.
        this.journalFile = pluginDataFolder.resolve(JOURNAL);
    }

    /**
     * Returns "" when the task may run, otherwise why it is suspended. No journal means no upgrade
     * in progress; an unreadable one throws so the caller suspends every task.
     */
    String suspensionReason(String taskId, ConfigurationSection definition) throws IOException {
        if (!Files.exists(journalFile)) {
            return "";
        }
        // The journal is read again on every call, so an admin's edit to it applies at the next
        // check without a restart.
        if (load().getStringList(PROGRESS_CONFLICTS).contains(taskId)) {
            return "Scheduled task '" + taskId + "' is suspended: its legacy and shared progress differ. "
                    + "Reconcile scheduled-mail-data.yml with the shared progress and reload.";
        }
        return "";
    }

    /**
     * Replaces the recorded conflicts with these task ids; an empty list clears them. No journal
     * file is created just to record that there is nothing to suspend.
     */
    void recordProgressConflicts(List<String> taskIds) throws IOException {
        boolean exists = Files.exists(journalFile);
        if (!exists && taskIds.isEmpty()) {
            return;
        }
        // An existing journal is loaded so its other sections survive; only the conflict list is
        // replaced. An unreadable journal throws here instead of being overwritten.
        YamlConfiguration journal = exists ? load() : new YamlConfiguration();
        // Setting null removes the key. The journal file itself is kept even when no conflicts
        // remain.
        journal.set(PROGRESS_CONFLICTS, taskIds.isEmpty() ? null : new ArrayList<>(taskIds));
        journal.save(journalFile.toFile());
    }

    private YamlConfiguration load() throws IOException {
        YamlConfiguration journal = new YamlConfiguration();
        try {
            journal.load(journalFile.toFile());
        } catch (InvalidConfigurationException invalid) {
            // Wrapped so that callers see every unreadable journal as one IOException and can
            // suspend all tasks.
            throw new IOException("Invalid scheduled network upgrade journal: " + journalFile, invalid);
        }
        return journal;
    }
}
