/*
 * Snapshot of a scheduled task's settings and last-run counts. The definition map is copied
 * unmodifiable or made empty, and Map.copyOf rejects null keys or values, so the map must hold
 * none. A null lastFailure becomes an empty string.
 */
package com.telvetor.mailboxgui.api.model;

import java.util.Map;

public record ScheduledMailTask(String id, boolean enabled, String type, String from,
                                boolean notifyRecipients, long nextDueMillis, boolean valid,
                                boolean completed, long lastRunMillis, int lastDelivered,
                                int lastQueued, int lastFailed, String lastFailure,
                                Map<String, Object> definition) {
    public ScheduledMailTask {
        definition = definition == null ? Map.of() : Map.copyOf(definition);
        lastFailure = lastFailure == null ? "" : lastFailure;
    }
}
