package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.model.ScheduledMailRunResult;
import com.telvetor.mailboxgui.api.model.ScheduledMailTask;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Contract for reading and managing scheduled mail tasks.
 */
public interface MailboxScheduledMailApi {

    /**
     * Returns all configured scheduled mail tasks.
     *
     * @return task snapshot
     */
    List<ScheduledMailTask> getTasks();

    /**
     * Returns one scheduled mail task by its identifier.
     *
     * @param id scheduled task identifier
     * @return task snapshot, or empty when no task uses that identifier
     */
    Optional<ScheduledMailTask> getTask(String id);

    /**
     * Creates or updates a scheduled mail definition.
     *
     * @param id task identifier
     * @param values field values
     * @return operation status
     */
    ApiOperationStatus upsertTask(String id, Map<String, Object> values);

    /**
     * Removes a scheduled mail definition.
     *
     * @param id task identifier
     * @return operation status
     */
    ApiOperationStatus removeTask(String id);

    /**
     * Enables or disables a scheduled mail task.
     *
     * @param id task identifier
     * @param enabled requested activation state
     * @return operation status
     */
    ApiOperationStatus setEnabled(String id, boolean enabled);

    /**
     * Executes a scheduled mail task immediately.
     *
     * @param id task identifier
     * @return run result
     */
    ScheduledMailRunResult runNow(String id);

    /**
     * Reloads scheduled mail configuration.
     */
    void reload();
}
