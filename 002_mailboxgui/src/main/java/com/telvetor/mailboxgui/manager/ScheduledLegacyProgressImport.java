/*
 * Imports scheduled-task progress from a legacy YAML file into the current one, where both keep
 * tasks under "tasks.<id>". conflictingTaskIds lists tasks present in both whose leaf values
 * differ. mergeMissing copies only tasks absent from the destination and never overwrites existing
 * ones. Both compare or copy leaf values only, by their paths relative to each task.
 */
package com.telvetor.mailboxgui.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ScheduledLegacyProgressImport {
    private ScheduledLegacyProgressImport() {}

    /**
     * Example: legacy tasks.daily.count is 3 and the destination's is 5, so "daily" is listed. A
     * task that is present but is not a section on either side also counts as a conflict.
     */
    public static List<String> conflictingTaskIds(YamlConfiguration destination,
                                                  YamlConfiguration legacy) {
        List<String> conflicts = new ArrayList<>();
        ConfigurationSection tasks = legacy.getConfigurationSection("tasks");
        if (tasks == null) return conflicts;
        for (String id : tasks.getKeys(false)) {
            ConfigurationSection source = tasks.getConfigurationSection(id);
            ConfigurationSection existing = destination.getConfigurationSection("tasks." + id);
            // Tasks missing from the destination are not conflicts, because mergeMissing would add
            // them.
            if (!destination.contains("tasks." + id)) continue;
            if (existing == null || source == null
                    || !leaves(existing).equals(leaves(source))) {
                conflicts.add(id);
            }
        }
        return conflicts;
    }

    /**
     * getValues(true) also returns intermediate sections. Dropping them limits the comparison to
     * leaf paths, and Map.equals ignores insertion order.
     */
    private static Map<String, Object> leaves(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(true).forEach((key, value) -> {
            if (!(value instanceof ConfigurationSection)) values.put(key, value);
        });
        return values;
    }

    /**
     * Any legacy task that is not a section throws before the contains check, even if the
     * destination already has that task. Tasks copied before the throw stay in the destination. A
     * copied task with no leaves writes nothing but still makes this return true.
     */
    public static boolean mergeMissing(YamlConfiguration destination, YamlConfiguration legacy) {
        ConfigurationSection tasks = legacy.getConfigurationSection("tasks");
        if (tasks == null) return false;
        boolean changed = false;
        for (String id : tasks.getKeys(false)) {
            ConfigurationSection source = tasks.getConfigurationSection(id);
            if (source == null) throw new IllegalStateException(
                    "Invalid legacy scheduled task progress; reconcile original state before activation.");
            String target = "tasks." + id;
            if (destination.contains(target)) continue;
            for (Map.Entry<String, Object> entry : source.getValues(true).entrySet()) {
                if (!(entry.getValue() instanceof ConfigurationSection)) {
                    destination.set(target + "." + entry.getKey(), entry.getValue());
                }
            }
            changed = true;
        }
        return changed;
    }
}
