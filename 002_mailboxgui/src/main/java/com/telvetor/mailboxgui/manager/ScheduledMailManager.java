/*
 * Runs admin-defined scheduled mail tasks read from scheduled-mail.yml and keeps per-task progress
 * in a YAML document that is loaded and saved through the plugin's storage provider. A repeating
 * server task calls processDueTasks every 20 ticks. For each enabled task it previews the network
 * plan, computes the next due time with resolveTiming, and passes due tasks to runTask. runTask
 * takes a lease, builds an occurrence receipt and sends through the mailbox API inside
 * commitDeliveryOnce. The config and data fields are shared state: reload replaces them, and scans
 * and runs re-read data before each use. reloadCutoffs moves the timing baseline so that reloads
 * and edits do not fire occurrences that are already past. Console commands, tab completion and
 * API methods for snapshots, runs, enabling, upserting and removing tasks all go through these
 * same paths.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.api.type.CodReturnDestination;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.MailDurationParseResult;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.ApiResultDisplay;
import com.telvetor.mailboxgui.util.MailDurationParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bukkit's runTaskTimer runs its callback on the main server thread, so timer scans run on the
 * same thread as commands, which Bukkit also dispatches there. The class adds no synchronization
 * of its own around config, data or the two maps.
 */
public final class ScheduledMailManager {

    /**
     * 20 ticks is one second at the nominal server rate. It is used both as the initial delay and
     * as the period of the scan timer.
     */
    private static final long PROCESS_PERIOD_TICKS = 20L;
    /**
     * Locale.US pins the patterns so that parsing and formatting do not depend on the server
     * locale. This format only parses the send-at form, yyyy-MM-dd HH:mm:ss.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Parses send-date, and also turns YAML date objects back into text in getScalarString.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    /**
     * Renders a parsed send-time in canonical HH:mm:ss form, so equivalent spellings such as 9:5:0
     * and 09:05:00 give the same schedule key.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);

    private final MailboxGUIPlugin plugin;
    private final File folder;
    private final File configFile;
    /**
     * Parsed task definitions live under the "scheduled-mail" section. Comment parsing is enabled
     * when the file is loaded, so saving the file keeps the admin's YAML comments.
     */
    private YamlConfiguration config;
    /**
     * Holds per-task progress under "tasks.<stateKey>". processDueTasks and runTask reload it from
     * the storage provider before they use it, so edits made in memory only last until the next
     * reload unless saveData or saveDataResult writes them.
     */
    private YamlConfiguration data;
    /**
     * Handle of the repeating scan, or null while stopped. reload resets the cutoff baseline only
     * while this is non-null.
     */
    private BukkitTask task;
    /**
     * Maps a task id to the time of its last logged failure. logFailureThrottled uses it to allow
     * at most one warning per task every 30000 ms. Nothing in the class clears it.
     */
    private final Map<String, Long> lastFailureLogTimes = new HashMap<>();
    /**
     * Maps a task id to the millis of the last reload or edit that touched it. resolveTiming
     * treats this value as a floor for the last run of repeating tasks, and marks a one-time task
     * as completed when its first run is before it.
     */
    private final Map<String, Long> reloadCutoffs = new HashMap<>();

    /**
     * The constructor loads config and data right away through reload. It throws
     * IllegalStateException if scheduled-mail.yml cannot be parsed, and it does not start the
     * timer.
     */
    public ScheduledMailManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "scheduled-mail");
        this.configFile = new File(folder, "scheduled-mail.yml");
        reload();
    }

    /**
     * Calling shutdown first means a repeated start never leaves two timers running. Cutoffs are
     * cleared after the reload, so the first scan catches up on occurrences missed while the
     * plugin was stopped, following the stored progress and each task's catch-up-missed setting.
     */
    public void start() {
        shutdown();
        reload();
        reloadCutoffs.clear();

        // This scan runs at once, before the timer exists, so due tasks do not wait a full period
        // after startup.
        processDueTasks(false);
        task = Bukkit.getScheduler().runTaskTimer(
                plugin,
                () -> processDueTasks(false),
                PROCESS_PERIOD_TICKS,
                PROCESS_PERIOD_TICKS
        );
    }

    /**
     * Safe to call repeatedly. Each later call finds task already null and does nothing.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * The public reload always sends the refreshed definitions to the network bridge, if one
     * exists.
     */
    public void reload() {
        reload(true);
    }

    /**
     * Loads and publishes the current configuration. Both files are parsed into staged objects
     * before any field changes, so a parse or storage failure throws while the previous config and
     * data stay in place. Once assigned, the progress data may be replaced by an older standalone
     * file, but only when no network bridge is enabled. A networked import goes through
     * prepareNetworkActivation with a lease instead. publishDefinitions is false only in that
     * activation path, which publishes nothing until the import is done.
     */
    private void reload(boolean publishDefinitions) {
        ensureFiles();
        YamlConfiguration stagedConfig = new YamlConfiguration();
        stagedConfig.options().parseComments(true);
        try {
            stagedConfig.load(configFile);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Cannot load scheduled-mail.yml; previous configuration retained.", exception);
        }
        // With no storage provider, progress starts as an empty document, and saveData later
        // discards writes because it checks for the provider.
        YamlConfiguration stagedData = plugin.getStorageProvider() == null
                ? new YamlConfiguration() : plugin.getStorageProvider().loadScheduledMailData();
        config = stagedConfig;
        data = stagedData;
        if (plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) {
            importLegacyStandaloneDataIfNeeded();
        }
        // data-version is only set in memory here. It reaches storage with the next save.
        if (!data.isSet("data-version")) data.set("data-version", 1);

        // With the timer running, every task gets a cutoff of now. For example, a daily 09:00 task
        // reloaded at 12:00 does not send today's missed 09:00 occurrence; it waits for tomorrow.
        if (task != null) resetReloadBaseline();
        if (publishDefinitions) refreshDefinitions();
    }

    /**
     * Reloads and then always stamps every task's cutoff with now, whether or not the timer is
     * running. It does no scan itself, so due work waits for the next timer tick.
     */
    public void reloadAndProcessDueTasks() {
        reload();
        resetReloadBaseline();
    }

    /**
     * Requires a held lease that is not local-only. Without one it throws before touching
     * anything. The reload does not publish definitions, and the import runs in merge mode with
     * the lease, recording conflicting task ids. The last check throws if the lease was lost
     * during the import, so the caller can keep network workers stopped.
     */
    public void prepareNetworkActivation(OperationLock lease) {
        if (lease == null || !lease.isAcquired() || lease.isLocalOnly()) {
            throw new IllegalStateException(
                    "Scheduled network activation requires a distributed state lease.");
        }
        reload(false);
        recordProgressConflicts(List.of());
        importLegacyStandaloneDataIfNeeded(lease);
        if (!lease.isAcquired()) {
            throw new IllegalStateException(
                    "Scheduled migration lease lost; workers must remain stopped.");
        }
    }

    /**
     * Every current id gets the same timestamp. Clearing the map first drops cutoffs for ids that
     * no longer exist.
     */
    private void resetReloadBaseline() {
        long now = System.currentTimeMillis();
        reloadCutoffs.clear();
        for (String id : getTaskIds()) reloadCutoffs.put(id, now);
    }

    /**
     * Ids are sorted alphabetically, so listing, tab completion and the per-tick scan always visit
     * tasks in the same order. Returns an empty list when config or its scheduled-mail section is
     * missing.
     */
    public List<String> getTaskIds() {
        ConfigurationSection section = tasksSection();
        if (section == null) {
            return List.of();
        }
        return section.getKeys(false).stream()
                .sorted()
                .toList();
    }

    public boolean hasTask(String id) {
        return getTaskSection(id) != null;
    }

    /**
     * Returns null for an unknown id. The preview plan supplies the state key, which may differ
     * from the id when the bridge scopes progress. An invalid schedule reports 0 as the next due
     * time and completed as false. A blocked plan shows its reason in place of the stored last
     * failure. The definition is a deep copy from sectionToMap, so changes to it do not reach
     * config.
     */
    public ApiTaskSnapshot getApiTaskSnapshot(String id) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) return null;
        long now = System.currentTimeMillis();
        NetworkBridge.ScheduledTaskPlan plan = previewPlan(id, section, now);
        TaskTiming timing = resolveTiming(id, section, now, plan.stateKey());
        String dataPath = "tasks." + plan.stateKey();
        return new ApiTaskSnapshot(id, section.getBoolean("enabled", true),
                section.getString("type", "UNKNOWN"), getScalarString(section, "from", "&a&lServer"),
                section.getBoolean("notify-recipients", true),
                timing.valid() ? timing.dueAtMillis() : 0L, timing.valid(), timing.valid() && timing.completed(),
                data.getLong(dataPath + ".last-run-at", 0L),
                data.getInt(dataPath + ".last-delivered-count", 0),
                data.getInt(dataPath + ".last-queued-count", 0),
                data.getInt(dataPath + ".last-failed-count", 0),
                plan.allowed() ? data.getString(dataPath + ".last-failure", "") : plan.reason(),
                sectionToMap(section));
    }

    /**
     * API runs are manual, so runTaskLocked skips the enabled check and occurrenceReceipt gives
     * each call a fresh receipt. The returned message prefers the first recipient failure over the
     * general result text.
     */
    public ApiRunResult runTaskFromApi(String id) {
        RunResult result = runTask(id, true);
        return new ApiRunResult(result.status().name(), result.recipientCount(),
                result.delivered(), result.queued(), result.failed(),
                result.failure() != null && !result.failure().isBlank()
                        ? result.failure() : result.message());
    }

    /**
     * On a successful save the cutoff is set to now, so enabling a task does not replay
     * occurrences missed while it was disabled. On a failed save the previous flag is written
     * back, so memory matches the file on disk.
     */
    public boolean setTaskEnabledFromApi(String id, boolean enabled) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) return false;
        boolean previous = section.getBoolean("enabled", true);
        section.set("enabled", enabled);
        if (saveConfigFile()) {
            reloadCutoffs.put(id, System.currentTimeMillis());
            refreshDefinitions();
            return true;
        }
        section.set("enabled", previous);
        return false;
    }

    /**
     * The id must be 1 to 64 letters, digits, underscores or hyphens. Since dots are excluded, the
     * id cannot reach a nested config path. The whole task section is replaced rather than merged.
     * The new definition must resolve to valid timing, otherwise the previous definition is
     * re-applied, or the task stays absent if it is new. For example, send-time "25:00:00" makes
     * parseSendTime return null, resolveTiming reports invalid, and the method returns false
     * without saving.
     */
    public boolean upsertTaskFromApi(String id, Map<String, Object> definition) {
        if (!isValidApiTaskId(id) || definition == null || definition.isEmpty()) return false;
        if (config == null) reload();
        String taskPath = "scheduled-mail." + id;
        Map<String, Object> previous = getTaskSection(id) == null ? null
                : sectionToMap(getTaskSection(id));
        Map<String, List<String>> comments = new LinkedHashMap<>();
        Map<String, List<String>> inlineComments = new LinkedHashMap<>();
        // Comments are collected by full path before the task is cleared, because setting the task
        // path to null discards them together with the values.
        for (String path : config.getKeys(true)) {
            if (path.equals(taskPath) || path.startsWith(taskPath + ".")) {
                comments.put(path, config.getComments(path));
                inlineComments.put(path, config.getInlineComments(path));
            }
        }
        config.set(taskPath, null);
        applyDefinition(taskPath, definition);
        restoreTaskComments(comments, inlineComments);
        ConfigurationSection created = getTaskSection(id);
        TaskTiming timing = created == null ? TaskTiming.invalid()
                : resolveTiming(id, created, System.currentTimeMillis());
        if (created == null || !timing.valid()) {
            config.set(taskPath, null);
            if (previous != null) {
                applyDefinition(taskPath, previous);
                restoreTaskComments(comments, inlineComments);
            }
            return false;
        }
        if (!saveConfigFile()) {
            config.set(taskPath, null);
            if (previous != null) {
                applyDefinition(taskPath, previous);
                restoreTaskComments(comments, inlineComments);
            }
            return false;
        }
        // Only a saved change gets a new cutoff and is published. Both rollback paths return
        // before this point.
        reloadCutoffs.put(id, System.currentTimeMillis());
        refreshDefinitions();
        return true;
    }

    /**
     * Comments are reattached only where a path still exists after the rewrite. Comments on keys
     * the new definition dropped are lost.
     */
    private void restoreTaskComments(Map<String, List<String>> comments,
                                     Map<String, List<String>> inlineComments) {
        comments.forEach((path, lines) -> {
            if (config.contains(path)) config.setComments(path, lines);
        });
        inlineComments.forEach((path, lines) -> {
            if (config.contains(path)) config.setInlineComments(path, lines);
        });
    }

    /**
     * The task's values are copied before deletion so they can be re-applied if saving fails. On
     * success the task's cutoff entry is removed together with the task.
     */
    public boolean removeTaskFromApi(String id) {
        ConfigurationSection existing = getTaskSection(id);
        if (existing == null) return false;
        Map<String, Object> previousTask = sectionToMap(existing);
        config.set("scheduled-mail." + id, null);
        if (saveConfigFile()) {
            reloadCutoffs.remove(id);
            refreshDefinitions();
            return true;
        }
        applyDefinition("scheduled-mail." + id, previousTask);
        return false;
    }

    /**
     * Does nothing without a bridge. Otherwise it sends a full replacement map of every task, in
     * sorted id order, each value a deep copy made by sectionToMap.
     */
    private void refreshDefinitions() {
        if (plugin.getNetworkBridge() == null) return;
        Map<String, Map<String, Object>> definitions = new LinkedHashMap<>();
        for (String id : getTaskIds()) definitions.put(id, sectionToMap(getTaskSection(id)));
        plugin.getNetworkBridge().refreshScheduledTaskDefinitions(definitions);
    }

    /**
     * Produces the plan used to choose a state key and a block reason without committing any state
     * change. A migration suspension takes precedence and keeps the id as the key. Without a
     * bridge the plan is always allowed and the key is the id itself.
     */
    private NetworkBridge.ScheduledTaskPlan previewPlan(
            String id, ConfigurationSection section, long now) {
        String suspended = migrationSuspensionReason(id, section);
        if (!suspended.isBlank()) {
            return new NetworkBridge.ScheduledTaskPlan(false, id, id, suspended);
        }
        if (data == null) {
            data = plugin.getStorageProvider().loadScheduledMailData();
        }
        if (plugin.getNetworkBridge() == null) {
            return new NetworkBridge.ScheduledTaskPlan(true, id, id, "");
        }
        // The bridge works on a copy made by serializing and re-parsing data, so whatever it
        // writes while preparing the plan stays out of the live progress.
        YamlConfiguration snapshot = new YamlConfiguration();
        try {
            snapshot.loadFromString(data.saveToString());
        } catch (InvalidConfigurationException invalid) {
            throw new IllegalStateException("Cannot prepare scheduled state snapshot.", invalid);
        }
        NetworkBridge.ScheduledTaskPlan plan = plugin.getNetworkBridge()
                .prepareScheduledTask(id, section, snapshot, now);
        String scopedPath = "tasks." + plan.stateKey();
        // This covers progress that is still stored under the plain id while the bridge's copy now
        // has it under a scoped key. The plan keeps its namespace and reason but uses the id as
        // the state key, so callers read the live data where the progress actually is.
        if (!data.contains(scopedPath + ".schedule-key")
                && !data.contains(scopedPath + ".last-run-at")
                && data.contains("tasks." + id)
                && (snapshot.contains(scopedPath + ".schedule-key")
                || snapshot.contains(scopedPath + ".last-run-at"))) {
            return new NetworkBridge.ScheduledTaskPlan(plan.allowed(), id,
                    plan.occurrenceNamespace(), plan.reason());
        }
        return plan;
    }

    /**
     * args[1] holds the action and args[2] the task id. The base permission is checked first. The
     * mailboxgui.admin permission passes every check in hasScheduledPermission. list and info need
     * nothing beyond the base permission, while reload, run and enable or disable each need their
     * own node.
     */
    public void handleCommand(CommandSender sender, String[] args) {
        if (!hasScheduledPermission(sender, "mailboxgui.admin.scheduledmail")) {
            sender.sendMessage(message(sender, "scheduledmail-no-permission-use"));
            return;
        }
        if (args.length < 2) {
            sendUsage(sender);
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "reload" -> {
                if (!hasScheduledPermission(sender, "mailboxgui.admin.scheduledmail.reload")) {
                    sender.sendMessage(message(sender, "scheduledmail-no-permission-reload"));
                    return;
                }
                try {
                    reloadAndProcessDueTasks();
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Scheduled mail reload failed; previous configuration retained ("
                            + exception.getClass().getSimpleName() + ").");
                    sender.sendMessage(raw(sender, "scheduledmail-run-failure")
                            .replace("%id%", "scheduled-mail.yml")
                            .replace("%message%", raw(sender, "scheduledmail-invalid-schedule")));
                    return;
                }
                sender.sendMessage(raw(sender, "scheduledmail-reloaded").replace("%count%", String.valueOf(getTaskIds().size())));
            }
            case "list" -> sendList(sender);
            case "info" -> {
                if (args.length < 3) {
                    sender.sendMessage(raw(sender, "scheduledmail-usage-info"));
                    return;
                }
                sendInfo(sender, args[2]);
            }
            case "run" -> {
                if (!hasScheduledPermission(sender, "mailboxgui.admin.scheduledmail.run")) {
                    sender.sendMessage(message(sender, "scheduledmail-no-permission-run"));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(raw(sender, "scheduledmail-usage-run"));
                    return;
                }
                // Command runs are manual, with the same receipt and enabled-flag behavior as
                // runTaskFromApi.
                RunResult result = runTask(args[2], true);
                sender.sendMessage(formatRunResult(sender, args[2], result));
            }
            case "enable", "disable" -> {
                if (!hasScheduledPermission(sender, "mailboxgui.admin.scheduledmail.manage")) {
                    sender.sendMessage(message(sender, "scheduledmail-no-permission-manage"));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(raw(sender, "scheduledmail-usage-manage").replace("%action%", action));
                    return;
                }
                setTaskEnabled(sender, args[2], action.equals("enable"));
            }
            default -> sendUsage(sender);
        }
    }

    /**
     * Suggests actions for the second argument and task ids for the third, for actions that take
     * an id. Suggestions are not filtered by what the player has already typed.
     */
    public List<String> complete(String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            completions.addAll(List.of("reload", "list", "info", "run", "enable", "disable"));
            return completions;
        }
        if (args.length == 3 && List.of("info", "run", "enable", "disable").contains(args[1].toLowerCase(Locale.ROOT))) {
            completions.addAll(getTaskIds());
        }
        return completions;
    }

    /**
     * Called by the timer with manual false. If the definitions cannot be published or the
     * progress cannot be loaded, the tick is logged and skipped, so one storage failure costs one
     * tick and does not stop the timer.
     */
    private void processDueTasks(boolean manual) {
        if (config == null || data == null) reload();
        try {
            refreshDefinitions();
            data = plugin.getStorageProvider().loadScheduledMailData();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not scan scheduled mail: " + exception.getMessage());
            return;
        }
        long now = System.currentTimeMillis();
        for (String id : getTaskIds()) {
            ConfigurationSection section = getTaskSection(id);
            // Disabled tasks are skipped entirely, including their block reasons.
            if (section == null || !section.getBoolean("enabled", true)) continue;
            NetworkBridge.ScheduledTaskPlan plan = previewPlan(id, section, now);
            // A blocked task still goes through runTask so that the block reason is written to
            // progress, which runTask limits to once every 30000 ms. The console warning is
            // throttled separately.
            if (!plan.allowed()) {
                RunResult blocked = runTask(id, manual);
                logFailureThrottled(id, blocked.message(), now);
                continue;
            }
            TaskTiming timing = resolveTiming(id, section, now, plan.stateKey());
            // This due check uses preview state only. runTask repeats it under the lease against
            // freshly loaded data, so a task found due here can still end as "no longer due".
            if (!timing.valid() || timing.completed() || timing.dueAtMillis() > now) continue;
            RunResult result = runTask(id, manual);
            // The "no longer due" and skipped outcomes return SUCCESS, so they are never logged as
            // failures.
            if (result.status() != RunStatus.SUCCESS) {
                logFailureThrottled(id, result.message(), now);
            }
        }
    }

    /**
     * Runs one occurrence from start to finish: suspension check, lease, fresh progress, the plan,
     * the due check, the skip rule, and then delivery inside commitDeliveryOnce under a
     * per-occurrence receipt. Any RuntimeException, including a lost lease, ends as a FAILED
     * result and is never thrown to the caller.
     */
    private RunResult runTask(String id, boolean manual) {
        ConfigurationSection definition = getTaskSection(id);
        if (definition != null) {
            // Migration suspension returns DISABLED before a lease is taken or any progress is
            // written.
            String suspended = migrationSuspensionReason(id, definition);
            if (!suspended.isBlank()) return new RunResult(RunStatus.DISABLED, 0, suspended);
        }
        NetworkBridge bridge = plugin.getNetworkBridge();
        try {
            // Definitions are published before the lease, so the bridge's plan reflects the config
            // that is currently loaded.
            refreshDefinitions();
        } catch (RuntimeException exception) {
            return new RunResult(RunStatus.FAILED, 0, exception.getMessage());
        }
        // Without a bridge a local-only lock is used. Otherwise the lease is requested for
        // "scheduled-mail"/"state" with 30 as the bridge's argument. try-with-resources releases
        // it on every return and throw below.
        try (OperationLock lease = bridge == null
                ? OperationLock.localOnly()
                : bridge.acquire("scheduled-mail", "state", 30)) {
            // A local-only lease returned while the bridge is enabled is rejected, so a networked
            // server never sends without distributed coordination.
            if (lease == null || !lease.isAcquired()
                    || (lease.isLocalOnly() && bridge != null && bridge.isEnabled())) {
                return new RunResult(RunStatus.FAILED, 0,
                        "Scheduled mail coordinator is unavailable.");
            }
            // Progress is reloaded under the lease, so every decision below sees the newest shared
            // state and not the copy from the scan.
            data = plugin.getStorageProvider().loadScheduledMailData();
            ConfigurationSection section = getTaskSection(id);
            if (section == null) return new RunResult(RunStatus.NOT_FOUND, 0, "Unknown scheduled mail task.");
            long now = System.currentTimeMillis();
            // The serialized state before planning lets the not-due branch save only when the
            // bridge actually changed data.
            String originalState = data.saveToString();
            // Unlike previewPlan, this passes the live data, so any state the bridge writes while
            // preparing is kept and saved by the later branches.
            NetworkBridge.ScheduledTaskPlan plan = bridge == null
                    ? new NetworkBridge.ScheduledTaskPlan(true, id, id, "")
                    : bridge.prepareScheduledTask(id, section, data, now);
            if (!plan.allowed()) {
                String path = "tasks." + plan.stateKey();
                // The block is recorded again only when its reason changes or 30000 ms have
                // passed. The same reason first seen at t=0 is saved, skipped at t=20000, and
                // saved again at t=30000. This keeps a blocked task from saving on every tick.
                if (!plan.reason().equals(data.getString(path + ".last-failure", ""))
                        || now - data.getLong(path + ".last-blocked-at", 0L) >= 30000L) {
                    data.set(path + ".last-failure", plan.reason());
                    data.set(path + ".last-blocked-at", now);
                    if (bridge != null) {
                        bridge.recordScheduledOccurrence(data, plan, 0L, now,
                                "BLOCKED", 0, 0, 0, plan.reason());
                    }
                    // Each save is preceded by a lease check. A lost lease throws, the outer catch
                    // turns it into FAILED, and the save never happens.
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException("Scheduled mail lease was lost.");
                    }
                    saveData();
                }
                return new RunResult(RunStatus.DISABLED, 0, plan.reason());
            }
            TaskTiming timing = resolveTiming(id, section, now, plan.stateKey());
            // Only scheduled runs re-check timing. Manual runs send regardless of due time,
            // completion or validity.
            if (!manual && (!timing.valid() || timing.completed() || timing.dueAtMillis() > now)) {
                if (!originalState.equals(data.saveToString())) {
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException("Scheduled mail lease was lost.");
                    }
                    saveData();
                }
                return new RunResult(RunStatus.SUCCESS, 0, "Occurrence is no longer due.");
            }
            // With catch-up-missed off, an occurrence more than a minute late is recorded as
            // SKIPPED and not sent. markSkipped moves last-run-at to its due time, so the next
            // occurrence is calculated after it.
            if (!manual && !timing.catchUpMissed() && timing.missedAtStartup()) {
                if (!lease.isAcquired()) {
                    throw new IllegalStateException("Scheduled mail lease was lost.");
                }
                if (bridge != null) {
                    bridge.recordScheduledOccurrence(data, plan, timing.dueAtMillis(), now,
                            "SKIPPED", 0, 0, 0, "Missed occurrence skipped.");
                }
                markSkipped(id, plan.stateKey(), timing.dueAtMillis(), now);
                return new RunResult(RunStatus.SUCCESS, 0, "Missed occurrence skipped.");
            }
            // Two servers planning the same scheduled occurrence build the same receipt, which
            // commitDeliveryOnce uses to decide whether the delivery was already committed.
            String receipt = occurrenceReceipt(plan.occurrenceNamespace(),
                    timing.dueAtMillis(), manual);
            // A one-element array lets the lambda pass its result out, since a lambda cannot
            // assign an enclosing local variable.
            RunResult[] result = new RunResult[1];
            boolean committed;
            try {
                // Inside the commit body, any non-SUCCESS result is thrown as an exception, so
                // commitDeliveryOnce does not commit a failed send. The lease is checked both
                // before sending and before returning to the commit.
                committed = plugin.getStorageProvider().commitDeliveryOnce(receipt, () -> {
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException("Scheduled mail lease was lost.");
                    }
                    result[0] = runTaskLocked(id, manual, plan, timing.dueAtMillis());
                    if (result[0].status() != RunStatus.SUCCESS) {
                        throw new IllegalStateException(result[0].message());
                    }
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException(
                                "Scheduled mail lease was lost before commit.");
                    }
                });
            } catch (RuntimeException failure) {
                // Any changes the failed attempt made in memory are discarded by reloading. If
                // that reload throws, data stays null, and the next processDueTasks reloads it
                // through its null check.
                data = null;
                data = plugin.getStorageProvider().loadScheduledMailData();
                // A committed receipt means the failure came after the commit, so the occurrence
                // is reported as a success. When the receipt state is unknown (null), or the lease
                // is gone, no failure is recorded, and the result is only returned.
                Boolean receiptCommitted = plugin.getStorageProvider()
                        .hasCommittedDeliveryReceipt(receipt);
                if (Boolean.TRUE.equals(receiptCommitted)) {
                    return result[0] != null && result[0].status() == RunStatus.SUCCESS
                            ? result[0] : new RunResult(RunStatus.SUCCESS, 0,
                            "Occurrence already committed.");
                }
                RunResult failed = result[0] != null
                        && result[0].status() != RunStatus.SUCCESS ? result[0]
                        : new RunResult(RunStatus.FAILED, 0, failure.getMessage());
                // Only a confirmed uncommitted receipt, with the lease still held, records the
                // failure. markFailure leaves last-run-at alone, so a scheduled occurrence stays
                // due and is retried on later ticks with the same receipt.
                if (Boolean.FALSE.equals(receiptCommitted) && lease.isAcquired()) {
                    if (bridge != null) {
                        bridge.recordScheduledOccurrence(data, plan, timing.dueAtMillis(),
                                System.currentTimeMillis(), manual
                                        ? "MANUAL_FAILED" : "FAILED", 0, 0,
                                failed.failed(), failed.message());
                    }
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException("Scheduled mail lease was lost.");
                    }
                    markFailure(id, plan.stateKey(), failed);
                }
                return failed;
            }
            // The code treats false as the receipt already having been committed, which matches
            // its message. For scheduled runs, last-run-at is advanced to at least the due time,
            // and the schedule key and completed flag are stamped, so the same occurrence is not
            // offered again.
            if (!committed) {
                if (!manual) {
                    if (!lease.isAcquired()) {
                        throw new IllegalStateException("Scheduled mail lease was lost.");
                    }
                    String path = "tasks." + plan.stateKey();
                    data.set(path + ".last-run-at", Math.max(data.getLong(path + ".last-run-at"), timing.dueAtMillis()));
                    data.set(path + ".schedule-key", scheduleKey(section));
                    data.set(path + ".completed", isOneTimeTask(id));
                    saveData();
                }
                return new RunResult(RunStatus.SUCCESS, 0, "Occurrence already committed.");
            }
            return result[0];
        } catch (RuntimeException exception) {
            return new RunResult(RunStatus.FAILED, 0, exception.getMessage());
        }
    }

    // Manual runs get a unique receipt; scheduled runs are keyed by their due time.
    static String occurrenceReceipt(String namespace, long dueAt, boolean manual) {
        // The namespace "welcome" with dueAt 5000 gives the identity "welcome:5000".
        // nameUUIDFromBytes hashes it to a fixed version-3 UUID, so every server produces the same
        // "scheduled:<uuid>" for that occurrence. A manual identity contains a random UUID, so
        // each of its receipts is unique.
        String identity = namespace + ":"
                + (manual ? "manual:" + UUID.randomUUID() : Long.toString(dueAt));
        return "scheduled:" + UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs only inside the commitDeliveryOnce body, under the lease. Manual runs skip the enabled
     * flag. Recipients come from the bridge first, and a null answer falls back to local
     * resolution. NPCs are filtered out on both paths. Any status other than SUCCESS makes the
     * caller abort the commit.
     */
    private RunResult runTaskLocked(String id, boolean manual,
                                    NetworkBridge.ScheduledTaskPlan plan, long dueAt) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) return new RunResult(RunStatus.NOT_FOUND, 0, "Unknown scheduled mail task.");
        if (!manual && !section.getBoolean("enabled", true)) {
            return new RunResult(RunStatus.DISABLED, 0, "Scheduled mail task is disabled.");
        }
        List<MailboxApiRecipient> recipients = plugin.getNetworkBridge() == null ? null
                : plugin.getNetworkBridge().resolveScheduledRecipients(
                id, section.getConfigurationSection("recipients"));
        if (recipients == null) {
            recipients = resolveRecipients(section.getConfigurationSection("recipients"));
        }
        recipients = recipients.stream()
                .filter(Objects::nonNull)
                .filter(recipient -> !PlayerIdentityManager.isNpc(plugin, recipient.getUuid()))
                .toList();
        if (recipients.isEmpty()) {
            return new RunResult(RunStatus.NO_RECIPIENTS, 0, "No matching recipients.");
        }

        // An invalid expire-after value is logged and becomes 0, and the send still goes ahead.
        long expirationSeconds = parseOptionalDuration(section.getString("expire-after", "none"), "expire-after", id);
        boolean notify = section.getBoolean("notify-recipients", true);
        String from = section.getString("from");
        // The type is trimmed and upper-cased, so "book", " Book " and "BOOK_LETTER" all choose
        // the book path. PACKAGE and both COD names share sendPackage.
        String type = section.getString("type", "").trim().toUpperCase(Locale.ROOT);

        MailboxSendResult result;
        try {
            result = switch (type) {
            case "LETTER", "PAPER_LETTER", "PAPER" -> sendPaperLetter(section, recipients, from, notify, expirationSeconds);
            case "BOOK_LETTER", "BOOK" -> sendBookLetter(section, recipients, from, notify, expirationSeconds);
            case "PACKAGE", "COD", "COD_PACKAGE" -> sendPackage(section, recipients, from, notify, expirationSeconds);
            case "MONEY", "MONEY_MAIL" -> sendMoney(section, recipients, from, notify, expirationSeconds);
            default -> null;
            };
            } catch (RuntimeException exception) {
                return new RunResult(RunStatus.FAILED, 0, exception.getMessage());
            }
        // A null from the switch means the type matched none of the aliases. It is reported as
        // INVALID, which the caller treats as a failed commit.
        if (result == null) return new RunResult(RunStatus.INVALID, 0, "Unsupported type: " + type);
        int delivered = result.getDeliveredRecipients();
        int queued = result.getQueuedRecipients();
        int failed = result.getFailedRecipients();
        int accepted = delivered + queued;
        String firstFailure = firstFailureMessage(result);
        // On an enabled network an occurrence is all-or-nothing. Even one failed recipient fails
        // the whole run with zero delivered and queued counts, and the caller then rolls back the
        // commit.
        if (failed > 0 && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled()) {
            return new RunResult(RunStatus.FAILED, result.getRequestedRecipients(),
                    "Scheduled network occurrence could not accept every recipient; "
                            + "no deliveries committed. " + firstFailure,
                    0, 0, failed, firstFailure);
        }
        // Without the network requirement, partial success counts. For example, 3 requested with 1
        // delivered, 1 queued and 1 failed gives accepted = 2 and SUCCESS, while 0 delivered and 0
        // queued fails with the first failure attached.
        if (accepted <= 0) {
            return new RunResult(RunStatus.FAILED, result.getRequestedRecipients(),
                    "API accepted no recipients."
                            + (firstFailure.isBlank() ? "" : " First failure: " + firstFailure),
                    delivered, queued, failed, firstFailure);
        }
        long executedAt = System.currentTimeMillis();
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().recordScheduledOccurrence(data, plan, dueAt, executedAt,
                    manual ? "MANUAL_SUCCESS" : "SUCCESS", delivered, queued, failed, firstFailure);
        }
        // Only scheduled runs move last-run-at through markRun. Manual runs save the bridge's
        // occurrence record without changing when the schedule fires next.
        if (!manual) {
            markRun(id, plan.stateKey(), executedAt, accepted, delivered, queued, failed, firstFailure);
        } else {
            saveData();
        }
        // The log line is deferred with afterCommit, so it appears only when the storage provider
        // completes the commit.
        plugin.getStorageProvider().afterCommit(() -> plugin.getLogger().info("[MailboxGUI] Scheduled mail task '"
                + id + "' sent. Delivered: " + delivered + ", queued: " + queued
                + ", failed: " + failed + "."));
        return new RunResult(RunStatus.SUCCESS, accepted, "Sent scheduled mail to " + accepted + " recipient(s).",
                delivered, queued, failed, firstFailure);
    }

    /**
     * Returns the status name of the first null-free unsuccessful recipient, followed by " -
     * message" when that message is not blank. Returns an empty string when the result is null or
     * every recipient succeeded.
     */
    private String firstFailureMessage(MailboxSendResult result) {
        if (result == null) return "";
        for (MailboxRecipientResult recipient : result.getRecipientResults()) {
            if (recipient == null || recipient.isSuccessful()) continue;
            String message = recipient.getMessage();
            return recipient.getStatus().name()
                    + (message == null || message.isBlank() ? "" : " - " + message);
        }
        return "";
    }

    /**
     * The message is read from the "letter" subsection when present, otherwise from the task's
     * top-level message. delivery-delay-seconds defaults to -1 when absent, and that value goes to
     * the API unchanged. Like every send path here, recipients must be known MailboxGUI players.
     */
    private MailboxSendResult sendPaperLetter(ConfigurationSection section, List<MailboxApiRecipient> recipients,
                                              String from, boolean notify, long expirationSeconds) {
        ConfigurationSection letter = section.getConfigurationSection("letter");
        String message = letter == null ? section.getString("message", "") : letter.getString("message", "");
        return plugin.getMailboxGUIApi().sendLetter(LetterMailRequest.builder()
                .recipients(recipients)
                .fromDisplayName(from)
                .message(message)
                .deliveryDelaySeconds(section.getInt("delivery-delay-seconds", -1))
                .notifyRecipients(notify)
                        .recipientPolicy(RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER)
                        .networkDeliveryTarget(scheduledTarget(section))
                        .sourcePluginName("MailboxGUI Scheduled Mail")
                .expirationDurationSeconds(expirationSeconds)
                .build());
    }

    /**
     * The title and message follow the same "letter"-subsection-or-top-level rule as paper
     * letters. The title defaults to "Scheduled Mail".
     */
    private MailboxSendResult sendBookLetter(ConfigurationSection section, List<MailboxApiRecipient> recipients,
                                             String from, boolean notify, long expirationSeconds) {
        ConfigurationSection letter = section.getConfigurationSection("letter");
        String title = letter == null
                ? section.getString("title", "Scheduled Mail")
                : letter.getString("title", "Scheduled Mail");
        String message = letter == null ? section.getString("message", "") : letter.getString("message", "");
        return plugin.getMailboxGUIApi().sendBookLetter(BookLetterMailRequest.builder()
                .recipients(recipients)
                .fromDisplayName(from)
                .title(title)
                .message(message)
                .deliveryDelaySeconds(section.getInt("delivery-delay-seconds", -1))
                .notifyRecipients(notify)
                        .recipientPolicy(RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER)
                        .networkDeliveryTarget(scheduledTarget(section))
                        .sourcePluginName("MailboxGUI Scheduled Mail")
                .expirationDurationSeconds(expirationSeconds)
                .build());
    }

    /**
     * The amount and message come from the "money" subsection when present, otherwise from the
     * task itself. A missing amount is passed as 0.0.
     */
    private MailboxSendResult sendMoney(ConfigurationSection section, List<MailboxApiRecipient> recipients,
                                        String from, boolean notify, long expirationSeconds) {
        ConfigurationSection money = section.getConfigurationSection("money");
        double amount = money == null ? section.getDouble("amount", 0.0) : money.getDouble("amount", 0.0);
        String message = money == null ? section.getString("message", "") : money.getString("message", "");
        return plugin.getMailboxGUIApi().sendMoney(MoneyMailRequest.builder()
                .recipients(recipients)
                .fromDisplayName(from)
                .message(message)
                .amount(amount)
                .deliveryDelaySeconds(section.getInt("delivery-delay-seconds", -1))
                .notifyRecipients(notify)
                        .recipientPolicy(RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER)
                        .networkDeliveryTarget(scheduledTarget(section))
                        .sourcePluginName("MailboxGUI Scheduled Mail")
                .expirationDurationSeconds(expirationSeconds)
                .build());
    }

    /**
     * When there is no "package" subsection, contents, message and cod are read directly from the
     * task. Experience entries are removed from the item list and summed, so "xp:50" twice becomes
     * experienceAmount 100 with no item for either.
     */
    private MailboxSendResult sendPackage(ConfigurationSection section, List<MailboxApiRecipient> recipients,
                                          String from, boolean notify, long expirationSeconds) {
        ConfigurationSection packageSection = section.getConfigurationSection("package");
        if (packageSection == null) {
            packageSection = section;
        }
        List<ItemStack> contents = parseItemList(packageSection.getStringList("contents"),
                section.getName(), "package.contents");
        int experience = 0;
        List<ItemStack> actualContents = new ArrayList<>();
        for (ItemStack item : contents) {
            if (plugin.getPackageManager().isPackageExperienceItem(item)) {
                experience += plugin.getPackageManager().getPackageExperienceAmount(item);
            } else {
                actualContents.add(item);
            }
        }

        ConfigurationSection cod = packageSection.getConfigurationSection("cod");
        PackageMailRequest.Builder builder = PackageMailRequest.builder()
                .recipients(recipients)
                .fromDisplayName(from)
                .message(packageSection.getString("message", ""))
                .contents(actualContents)
                .experienceAmount(experience)
                .deliveryDelaySeconds(section.getInt("delivery-delay-seconds", -1))
                .notifyRecipients(notify)
                .recipientPolicy(RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER)
                        .networkDeliveryTarget(scheduledTarget(section))
                .sourcePluginName("MailboxGUI Scheduled Mail")
                .expirationDurationSeconds(expirationSeconds);

        // COD fields are applied only when cod.enabled is true, whatever the task type says. A
        // negative vault amount is clamped to 0. The admin-inbox destination is set only when at
        // least one return flag is true.
        if (cod != null && cod.getBoolean("enabled", false)) {
            builder.codAmount(Math.max(0.0D, cod.getDouble("vault", 0.0D)));
            builder.codItemCurrencyContents(parseItemList(cod.getStringList("item-currency"),
                    section.getName(), "package.cod.item-currency"));
            ConfigurationSection returns = cod.getConfigurationSection("return-to-admin-inbox");
            boolean payments = returns != null && returns.getBoolean("payments", false);
            boolean declinedExpired = returns != null && returns.getBoolean("declined-or-expired", false);
            if (payments || declinedExpired) {
                builder.codReturnDestination(CodReturnDestination.ADMIN_INBOX);
                builder.returnCodPaymentToAdminInbox(payments);
                builder.returnDeclinedOrExpiredToAdminInbox(declinedExpired);
            }
        }

        return plugin.getMailboxGUIApi().sendPackage(builder.build());
    }

    /**
     * Without a bridge, mail targets the whole network. Otherwise the bridge derives the target
     * from the task section.
     */
    private NetworkDeliveryTarget scheduledTarget(ConfigurationSection section) {
        return plugin.getNetworkBridge() == null ? NetworkDeliveryTarget.wholeNetwork()
                : plugin.getNetworkBridge().scheduledDeliveryTarget(section);
    }

    /**
     * Builds the recipient list in the chosen mode. A missing section or an unknown mode yields an
     * empty list, which runTaskLocked reports as NO_RECIPIENTS. Duplicates are dropped through the
     * shared seen set, keeping the first entry and its order.
     */
    private List<MailboxApiRecipient> resolveRecipients(ConfigurationSection section) {
        if (section == null) {
            return List.of();
        }
        String mode = section.getString("mode", "PLAYERS").trim().toUpperCase(Locale.ROOT);
        Set<String> seen = new LinkedHashSet<>();
        List<MailboxApiRecipient> recipients = new ArrayList<>();
        switch (mode) {
            case "PLAYERS" -> {
                for (String entry : section.getStringList("players")) {
                    addNamedOrUuidRecipient(recipients, seen, entry);
                }
            }
            case "ALL_WITH_MAILBOX_DATA" -> {
                for (MailboxData data : plugin.getMailboxManager().getAllMailboxData()) {
                    addDataRecipient(recipients, seen, data);
                }
            }
            case "ALL_WITH_REGISTERED_MAILBOX" -> {
                for (MailboxData data : plugin.getMailboxManager().getAllMailboxData()) {
                    if (data != null && !data.getMailboxes().isEmpty()) {
                        addDataRecipient(recipients, seen, data);
                    }
                }
            }
            case "ONLINE_PLAYERS" -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (PlayerIdentityManager.isNpc(plugin, player)) continue;
                    // Online players count only if they already have mailbox data. The same rule
                    // applies in PERMISSION mode.
                    if (plugin.getMailboxManager().getMailboxData(player.getUniqueId()) != null) {
                        addRecipient(recipients, seen, MailboxApiRecipient.of(player.getUniqueId(), player.getName()));
                    }
                }
            }
            // A blank permission returns no recipients. online-only false only triggers a warning,
            // and the check still covers online players only.
            case "PERMISSION" -> {
                String permission = section.getString("permission", "");
                boolean onlineOnly = section.getBoolean("online-only", true);
                if (permission == null || permission.isBlank()) return List.of();
                if (!onlineOnly) {
                    plugin.getLogger().warning("[MailboxGUI] Scheduled mail PERMISSION mode currently supports online-only checks. Using online players only.");
                }
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (PlayerIdentityManager.isNpc(plugin, player)) continue;
                    if (player.hasPermission(permission) && plugin.getMailboxManager().getMailboxData(player.getUniqueId()) != null) {
                        addRecipient(recipients, seen, MailboxApiRecipient.of(player.getUniqueId(), player.getName()));
                    }
                }
            }
            default -> plugin.getLogger().warning("[MailboxGUI] Unknown scheduled mail recipient mode: " + mode);
        }
        return recipients;
    }

    /**
     * Valid UUID strings become UUID recipients, with their name taken from the offline player.
     * Anything else is sent as a name-only recipient. For example, "PlayerOne" and "playerone"
     * dedupe to one recipient, because name keys are lower-cased in addRecipient.
     */
    private void addNamedOrUuidRecipient(List<MailboxApiRecipient> recipients, Set<String> seen, String raw) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        String value = raw.trim();
        try {
            UUID uuid = UUID.fromString(value);
            if (PlayerIdentityManager.isNpc(plugin, uuid)) return;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            addRecipient(recipients, seen, MailboxApiRecipient.of(uuid, offline.getName()));
        } catch (IllegalArgumentException ignored) {
            addRecipient(recipients, seen, MailboxApiRecipient.name(value));
        }
    }

    private void addDataRecipient(List<MailboxApiRecipient> recipients, Set<String> seen, MailboxData data) {
        if (data == null || data.getOwnerUuid() == null) {
            return;
        }
        addRecipient(recipients, seen, MailboxApiRecipient.of(data.getOwnerUuid(), data.getLastKnownName()));
    }

    /**
     * A name-only recipient is looked up in stored mailbox data so that NPC owners are excluded
     * too. The dedupe key is the UUID string when there is one, otherwise the lower-cased name.
     */
    private void addRecipient(List<MailboxApiRecipient> recipients, Set<String> seen, MailboxApiRecipient recipient) {
        if (recipient.hasUuid()
                && PlayerIdentityManager.isNpc(plugin, recipient.getUuid())) return;
        if (!recipient.hasUuid() && recipient.hasName()) {
            MailboxData data = plugin.getMailboxManager().getMailboxDataByPlayerName(recipient.getName());
            if (data != null && PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) return;
        }
        String key = recipient.hasUuid() ? recipient.getUuid().toString() : recipient.getName().toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            recipients.add(recipient);
        }
    }

    /**
     * On an enabled network an invalid entry throws, which fails the whole send. The exception
     * text matches the prefix and suffix that displayResultMessage localizes. Otherwise the entry
     * is logged and skipped. A null list yields no items.
     */
    private List<ItemStack> parseItemList(List<String> entries, String taskId, String path) {
        List<ItemStack> items = new ArrayList<>();
        if (entries == null) {
            return items;
        }
        for (String entry : entries) {
            ItemStack item = parseItem(entry);
            if (item == null || item.getType().isAir()) {
                if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled()) {
                    throw new IllegalArgumentException("Invalid item format: " + entry + ". Use item:amount or xp:amount.");
                }
                plugin.getLogger().warning("[MailboxGUI] Scheduled mail task '" + taskId + "' has invalid item at " + path + ": " + entry);
                continue;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Entries split on ':', and the last part is always the amount. "diamond:100" becomes 64
     * diamonds, clamped to the maximum stack size. "xp:50" becomes an experience item of 50.
     * "t:name:3" or "template:name:3" loads a template. A bare "stone" has no amount and returns
     * null. An amount that fails to parse falls back to 1.
     */
    private ItemStack parseItem(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String[] parts = raw.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        String type = parts[0].trim();
        int amount = parsePositiveInt(parts[parts.length - 1], 1);
        if (type.equalsIgnoreCase("xp")) {
            return plugin.getPackageManager().createPackageExperienceItem(amount);
        }
        if (type.equalsIgnoreCase("t") || type.equalsIgnoreCase("template")) {
            if (parts.length < 3) {
                return null;
            }
            ItemStack template = plugin.getItemTemplateManager().getTemplate(parts[1].trim()).orElse(null);
            if (template == null) {
                return null;
            }
            template.setAmount(Math.max(1, Math.min(template.getMaxStackSize(), amount)));
            return template;
        }
        Material material = Material.matchMaterial(type);
        if (material == null || material.isAir()) {
            return null;
        }
        return new ItemStack(material, Math.max(1, Math.min(material.getMaxStackSize(), amount)));
    }

    /**
     * Any parsed number below 1 becomes 1, so "0" and "-5" both give 1. Text that is not a number,
     * or a null raw value, returns the fallback.
     */
    private int parsePositiveInt(String raw, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(raw.trim()));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * This overload runs a fresh preview only to obtain the state key, for callers such as
     * upsertTaskFromApi that do not have a plan yet.
     */
    private TaskTiming resolveTiming(String id, ConfigurationSection section, long now) {
        return resolveTiming(id, section, now, previewPlan(id, section, now).stateKey());
    }

    /**
     * Combines the config with stored progress into the next due time. Invalid repeat values, and
     * invalid or missing start fields, make the result invalid, and such tasks are never run by
     * the scan. An invalid timezone only falls back to the server zone.
     */
    private TaskTiming resolveTiming(String id, ConfigurationSection section, long now,
                                     String stateKey) {
        ZoneId zone = resolveZone(getScalarString(section, "timezone", "server"), id);
        RepeatSpec repeat = parseRepeat(getScalarString(section, "repeat", "none"), id);
        if (!repeat.valid()) return TaskTiming.invalid();
        ScheduleStart start = parseScheduleStart(section, zone, id, now, repeat);
        if (!start.valid()) {
            return TaskTiming.invalid();
        }
        // A send-time without a send-date always behaves as daily, even when repeat is none.
        if (start.timeOnly()) {
            repeat = new RepeatSpec(RepeatType.DAILY, 0L, true);
        }
        String currentScheduleKey = scheduleKey(section);
        String storedScheduleKey = data.getString("tasks." + stateKey + ".schedule-key", "");
        // Stored progress counts only while the schedule key still matches. Changing the date,
        // time, send-at, repeat or timezone resets last-run-at to 0 and completed to false.
        boolean sameSchedule = currentScheduleKey.equals(storedScheduleKey);
        long lastRun = sameSchedule
                ? data.getLong("tasks." + stateKey + ".last-run-at", 0L) : 0L;
        boolean completed = sameSchedule
                && data.getBoolean("tasks." + stateKey + ".completed", false) && isOneTimeTask(id);
        boolean catchUp = section.getBoolean("catch-up-missed", true);
        long cutoff = reloadCutoffs == null ? 0L : reloadCutoffs.getOrDefault(id, 0L);
        // A one-time task whose moment is before its cutoff counts as completed. For a repeating
        // task the cutoff becomes the earliest last run, so occurrences before the last reload or
        // edit are never fired.
        if (repeat.type() == RepeatType.NONE && start.firstRunMillis() < cutoff) {
            completed = true;
        }
        if (repeat.type() != RepeatType.NONE) {
            lastRun = Math.max(lastRun, cutoff);
        }
        long dueAt;
        try {
            // Exact-arithmetic overflow and a non-positive interval both come back as invalid
            // timing and never as an exception.
            dueAt = nextDueAt(start.firstRunMillis(), lastRun, repeat, zone);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return TaskTiming.invalid();
        }
        // When today's send-time is still ahead, it wins over anything derived from stored
        // progress.
        if (start.timeOnly() && start.firstRunMillis() > now) {
            dueAt = start.firstRunMillis();
        }
        // Missed means catch-up is off and the due time is more than 60000 ms in the past.
        boolean missed = !catchUp && dueAt < now - 60000L;
        return new TaskTiming(true, completed, dueAt, catchUp, missed);
    }

    /**
     * Without prior progress, or when the last run is earlier than the first, this returns the
     * first run itself. Otherwise it steps forward from the first run until it passes the last run
     * strictly, so an occurrence that exactly equals last-run-at counts as done. DAILY and WEEKLY
     * step with zone-aware arithmetic, which keeps local wall time across offset changes.
     */
    private long nextDueAt(long firstRun, long lastRun, RepeatSpec repeat, ZoneId zone) {
        if (repeat.type() == RepeatType.EVERY) {
            return nextFixedIntervalDueAt(firstRun, lastRun, repeat.everySeconds());
        }
        if (repeat.type() == RepeatType.NONE) {
            return firstRun;
        }
        ZonedDateTime next = ZonedDateTime.ofInstant(Instant.ofEpochMilli(firstRun), zone);
        if (lastRun <= 0L || lastRun < firstRun) {
            return firstRun;
        }
        ZonedDateTime first = next;
        long months = 0L;
        do {
            next = switch (repeat.type()) {
                case DAILY -> next.plusDays(1L);
                case WEEKLY -> next.plusWeeks(1L);
                // Months are counted from the first run, not from the previous step, so
                // day-of-month does not drift. A first run on the 31st falls on the 30th in a
                // 30-day month and returns to the 31st the month after.
                case MONTHLY -> first.plusMonths(++months);
                case EVERY -> next.plusSeconds(repeat.everySeconds());
                case NONE -> next;
            };
        } while (next.toInstant().toEpochMilli() <= lastRun);
        return next.toInstant().toEpochMilli();
    }

    /**
     * Finds the next slot on the fixed grid anchored at the first run. With firstRun 1000, a 60 s
     * interval (60000 ms) and lastRun 130000: elapsed is 129000, floorDiv gives 2, occurrences is
     * 3, and the result is 181000. With lastRun exactly 61000, the result is 121000, the next slot
     * after it. A late run therefore never shifts the grid.
     */
    static long nextFixedIntervalDueAt(long firstRun, long lastRun, long everySeconds) {
        if (everySeconds <= 0L) {
            throw new IllegalArgumentException("Repeat interval must be positive.");
        }
        long interval = Math.multiplyExact(everySeconds, 1000L);
        if (lastRun <= 0L || lastRun < firstRun) return firstRun;
        long elapsed = Math.subtractExact(lastRun, firstRun);
        long occurrences = Math.addExact(Math.floorDiv(elapsed, interval), 1L);
        return Math.addExact(firstRun, Math.multiplyExact(occurrences, interval));
    }

    /**
     * send-at is used only when send-date and send-time are both blank. Otherwise send-time is
     * required: a date without a time is invalid. A date plus a time gives a fixed instant. A time
     * alone takes today's date in the task zone and allows only repeat none or daily, so its first
     * run moves forward each day.
     */
    private ScheduleStart parseScheduleStart(ConfigurationSection section, ZoneId zone, String taskId, long now, RepeatSpec repeat) {
        String rawDate = getScalarString(section, "send-date", "");
        String rawTime = getScalarString(section, "send-time", "");
        String legacySendAt = getScalarString(section, "send-at", "");

        if ((rawDate == null || rawDate.isBlank())
                && (rawTime == null || rawTime.isBlank())
                && legacySendAt != null
                && !legacySendAt.isBlank()) {
            try {
                long firstRun = LocalDateTime.parse(legacySendAt.trim(), DATE_TIME_FORMAT)
                        .atZone(zone)
                        .toInstant()
                        .toEpochMilli();
                return new ScheduleStart(firstRun, false, true);
            } catch (DateTimeParseException exception) {
                plugin.getLogger().warning("Scheduled mail task '" + taskId + "' has invalid legacy send-at. Use send-date yyyy-MM-dd and send-time HH:mm:ss.");
                return ScheduleStart.invalid();
            }
        }

        if (rawTime == null || rawTime.isBlank()) {
            plugin.getLogger().warning("Scheduled mail task '" + taskId + "' is missing send-time.");
            return ScheduleStart.invalid();
        }

        LocalTime time = parseSendTime(rawTime);
        if (time == null) {
            plugin.getLogger().warning("Scheduled mail task '" + taskId + "' has invalid send-time. Use HH:mm:ss.");
            return ScheduleStart.invalid();
        }

        if (rawDate != null && !rawDate.isBlank()) {
            try {
                LocalDate date = LocalDate.parse(rawDate.trim(), DATE_FORMAT);
                long firstRun = LocalDateTime.of(date, time)
                        .atZone(zone)
                        .toInstant()
                        .toEpochMilli();
                return new ScheduleStart(firstRun, false, true);
            } catch (DateTimeParseException exception) {
                plugin.getLogger().warning("Scheduled mail task '" + taskId + "' has invalid send-date. Use yyyy-MM-dd.");
                return ScheduleStart.invalid();
            }
        }

        if (repeat.type() != RepeatType.NONE && repeat.type() != RepeatType.DAILY) {
            plugin.getLogger().warning("Scheduled mail task '" + taskId + "' uses send-time without send-date. Only repeat: daily is valid for time-only schedules.");
            return ScheduleStart.invalid();
        }

        ZonedDateTime firstRun = Instant.ofEpochMilli(now)
                .atZone(zone)
                .toLocalDate()
                .atTime(time)
                .atZone(zone);
        return new ScheduleStart(firstRun.toInstant().toEpochMilli(), true, true);
    }

    /**
     * Reads a value as text even when YAML loaded it as another type. java.sql.Date is checked
     * before java.util.Date because it is a subclass. A plain Date is read at UTC and rendered as
     * yyyy-MM-dd. Numbers pass through String.valueOf, so a send-time of 3600 becomes "3600",
     * which parseSendTime reads as 01:00:00.
     */
    private String getScalarString(ConfigurationSection section, String path, String fallback) {
        if (section == null) {
            return fallback;
        }
        Object value = section.get(path);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String string) {
            return string;
        }
        if (value instanceof Date sqlDate) {
            return sqlDate.toLocalDate().format(DATE_FORMAT);
        }
        if (value instanceof java.util.Date date) {
            return date.toInstant()
                    .atZone(ZoneId.of("UTC"))
                    .toLocalDate()
                    .format(DATE_FORMAT);
        }
        return String.valueOf(value);
    }

    /**
     * Builds a fingerprint of every field that affects timing. A daily time-only task at 09:00
     * gives "|09:00:00||daily|server". Because send-time is normalized, rewriting "9:00:00" as
     * "09:00:00" keeps the key and its progress.
     */
    private String scheduleKey(ConfigurationSection section) {
        return String.join("|",
                getScalarString(section, "send-date", ""),
                normalizeSendTime(section),
                getScalarString(section, "send-at", ""),
                getScalarString(section, "repeat", "none").toLowerCase(Locale.ROOT),
                getScalarString(section, "timezone", "server"));
    }

    /**
     * "server" (any case), blank and null all mean the JVM default zone. An unknown zone id is
     * logged and also falls back, so it does not invalidate the task.
     */
    private ZoneId resolveZone(String raw, String taskId) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("server")) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(raw.trim());
        } catch (DateTimeException exception) {
            plugin.getLogger().warning("Scheduled mail task '" + taskId + "' has invalid timezone. Using server timezone.");
            return ZoneId.systemDefault();
        }
    }

    /**
     * Matching is case-insensitive. "every:" is followed by a duration string that
     * MailDurationParser parses into seconds. An unparsable value is logged and returned with
     * valid false, which invalidates the task's timing.
     */
    private RepeatSpec parseRepeat(String raw, String taskId) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("none")) {
            return new RepeatSpec(RepeatType.NONE, 0L, true);
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "daily" -> new RepeatSpec(RepeatType.DAILY, 0L, true);
            case "weekly" -> new RepeatSpec(RepeatType.WEEKLY, 0L, true);
            case "monthly" -> new RepeatSpec(RepeatType.MONTHLY, 0L, true);
            default -> {
                if (normalized.startsWith("every:")) {
                    MailDurationParseResult parsed = MailDurationParser.parse(normalized.substring("every:".length()));
                    if (parsed.isSuccessful()) {
                        yield new RepeatSpec(RepeatType.EVERY, parsed.seconds(), true);
                    }
                }
                plugin.getLogger().warning("Scheduled mail task '" + taskId + "' has invalid repeat: " + raw);
                yield new RepeatSpec(RepeatType.NONE, 0L, false);
            }
        };
    }

    /**
     * Accepts two forms. A bare integer is read as seconds of the day, from 0 to 86399. Otherwise
     * exactly three colon-separated numbers are required, so "9:5:0" gives 09:05:00, while "09:00"
     * and out-of-range values such as 24:00:00 give null.
     */
    private LocalTime parseSendTime(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.matches("\\d+")) {
            try {
                int seconds = Integer.parseInt(trimmed);
                if (seconds < 0 || seconds >= 86_400) return null;
                return LocalTime.ofSecondOfDay(seconds);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        String[] parts = trimmed.split(":");
        if (parts.length != 3) {
            return null;
        }
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            int second = Integer.parseInt(parts[2]);
            return LocalTime.of(hour, minute, second);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * An unparsable send-time is kept as raw text, so it still changes the schedule key when
     * edited.
     */
    private String normalizeSendTime(ConfigurationSection section) {
        String rawTime = getScalarString(section, "send-time", "");
        LocalTime parsed = parseSendTime(rawTime);
        if (parsed == null) return rawTime == null ? "" : rawTime;
        return parsed.format(TIME_FORMAT);
    }

    /**
     * Mirrors resolveTiming: a time without a date and without a repeat is shown as daily. An
     * every: interval is split into day, hour, minute and second parts, each formatted on its own.
     * 90061 s gives one part each of 86400, 3600, 60 and 1 seconds. Unrecognized values are shown
     * exactly as written.
     */
    private String displayRepeat(CommandSender sender, ConfigurationSection section) {
        String rawRepeat = getScalarString(section, "repeat", "none");
        String rawDate = getScalarString(section, "send-date", "");
        String rawTime = getScalarString(section, "send-time", "");

        if ((rawDate == null || rawDate.isBlank())
                && parseSendTime(rawTime) != null
                && (rawRepeat == null || rawRepeat.isBlank() || rawRepeat.equalsIgnoreCase("none"))) {
            return raw(sender, "scheduledmail-repeat-daily");
        }
        if (rawRepeat == null || rawRepeat.isBlank()) {
            return raw(sender, "scheduledmail-repeat-none");
        }
        String normalized = rawRepeat.trim().toLowerCase(Locale.ROOT);
        if (List.of("none", "daily", "weekly", "monthly").contains(normalized)) {
            return raw(sender, "scheduledmail-repeat-" + normalized);
        }
        if (normalized.startsWith("every:")) {
            MailDurationParseResult parsed = MailDurationParser.parse(normalized.substring(6));
            if (parsed.isSuccessful()) {
                List<String> units = new ArrayList<>();
                long remaining = parsed.seconds();
                for (long unit : new long[] {86_400L, 3_600L, 60L, 1L}) {
                    long amount = remaining / unit;
                    if (amount > 0) {
                        units.add(plugin.getMailNotificationManager()
                                .formatRemainingDuration(sender instanceof Player player ? player : null,
                                        amount * unit * 1000L));
                        remaining %= unit;
                    }
                }
                String time = String.join(" ", units);
                return raw(sender, "scheduledmail-repeat-every").replace("%time%", time);
            }
        }
        return rawRepeat;
    }

    /**
     * Blank, "none" and "false" (any case) mean no expiration and return 0. An invalid duration is
     * logged and also returns 0.
     */
    private long parseOptionalDuration(String raw, String path, String taskId) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("false")) {
            return 0L;
        }
        MailDurationParseResult parsed = MailDurationParser.parse(raw);
        if (!parsed.isSuccessful()) {
            plugin.getLogger()
                    .warning("Scheduled mail task '" + taskId + "' has invalid " + path + ": " + raw);
            return 0L;
        }
        return parsed.seconds();
    }

    /**
     * last-run-at stores the execution time, not the due time. Since nextDueAt steps past it, a
     * daily 09:00 run that executed at 09:00:01 is next due at 09:00 the following day. Fixed
     * intervals stay on their grid. Stamping the schedule key is what makes resolveTiming trust
     * this progress.
     */
    private void markRun(String id, String stateKey, long now, int recipients, int delivered, int queued,
                         int failed, String firstFailure) {
        ConfigurationSection section = getTaskSection(id);
        String path = "tasks." + stateKey;
        data.set(path + ".last-run-at", now);
        data.set(path + ".last-recipient-count", recipients);
        data.set(path + ".last-delivered-count", delivered);
        data.set(path + ".last-queued-count", queued);
        data.set(path + ".last-failed-count", failed);
        data.set(path + ".last-failure", firstFailure == null ? "" : firstFailure);
        if (section != null) {
            data.set(path + ".schedule-key", scheduleKey(section));
        }
        data.set(path + ".completed", isOneTimeTask(id));
        saveData();
    }

    /**
     * Only last-attempt-at changes, so the schedule does not move and the failed occurrence stays
     * due for the next scan. The stored failure prefers the per-recipient detail over the general
     * message.
     */
    private void markFailure(String id, String stateKey, RunResult result) {
        data.set("tasks." + stateKey + ".last-attempt-at", System.currentTimeMillis());
        data.set("tasks." + stateKey + ".last-recipient-count", result.recipientCount());
        data.set("tasks." + stateKey + ".last-delivered-count", result.delivered());
        data.set("tasks." + stateKey + ".last-queued-count", result.queued());
        data.set("tasks." + stateKey + ".last-failed-count", result.failed());
        data.set("tasks." + stateKey + ".last-failure",
                result.failure() == null || result.failure().isBlank()
                        ? result.message() : result.failure());
        saveData();
    }

    /**
     * Setting last-run-at to the skipped due time makes nextDueAt return the occurrence after it.
     * A one-time task is marked completed.
     */
    private void markSkipped(String id, String stateKey, long dueAt, long now) {
        ConfigurationSection section = getTaskSection(id);
        data.set("tasks." + stateKey + ".last-skipped-at", now);
        data.set("tasks." + stateKey + ".last-skipped-due-at", dueAt);
        data.set("tasks." + stateKey + ".last-run-at", dueAt);
        if (section != null) {
            data.set("tasks." + stateKey + ".schedule-key", scheduleKey(section));
        }
        data.set("tasks." + stateKey + ".completed", isOneTimeTask(id));
        saveData();
    }

    /**
     * Allows at most one warning per task every 30000 ms. The bridge may localize the message. If
     * it returns the text unchanged, only five known fixed messages are shown, and anything else
     * is replaced with a generic line, so raw API text never reaches the log.
     */
    private void logFailureThrottled(String id, String message, long now) {
        long lastLog = lastFailureLogTimes.getOrDefault(id, 0L);
        if (now - lastLog < 30_000L) {
            return;
        }
        lastFailureLogTimes.put(id, now);
        String safeDetail = plugin.getNetworkBridge() == null ? message
                : plugin.getNetworkBridge().localizeDeliveryDetail(null, message);
        if (Objects.equals(safeDetail, message)) {
            safeDetail = switch (message == null ? "" : message) {
                case "Scheduled mail coordinator is unavailable.",
                     "Unknown scheduled mail task.",
                     "Scheduled mail task is disabled.",
                     "No matching recipients.",
                     "API accepted no recipients." -> displayResultMessage(null, message);
                default -> "Execution failed; external diagnostic details omitted from logs.";
            };
        }
        plugin.getLogger().warning("Scheduled mail task '" + id + "' failed: "
                + ChatColor.stripColor(safeDetail));
    }

    /**
     * A missing task counts as one-time. A time without a date never does. Otherwise the task is
     * one-time only when repeat is none, which includes send-at tasks without a repeat.
     */
    private boolean isOneTimeTask(String id) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) {
            return true;
        }
        String sendDate = getScalarString(section, "send-date", "");
        String sendTime = getScalarString(section, "send-time", "");
        // A send-time without a send-date is a daily schedule.
        if ((sendDate == null || sendDate.isBlank()) && sendTime != null && !sendTime.isBlank()) {
            return false;
        }
        return getScalarString(section, "repeat", "none").equalsIgnoreCase("none");
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(raw(sender, "scheduledmail-usage-header"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-reload"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-list"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-info"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-run"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-enable"));
        sender.sendMessage(raw(sender, "scheduledmail-usage-disable"));
    }

    /**
     * Each id is colored green when enabled and red when disabled, followed by its localized type.
     */
    private void sendList(CommandSender sender) {
        List<String> ids = getTaskIds();
        if (ids.isEmpty()) {
            sender.sendMessage(raw(sender, "scheduledmail-list-empty"));
            return;
        }
        sender.sendMessage(raw(sender, "scheduledmail-list-header"));
        for (String id : ids) {
            ConfigurationSection section = getTaskSection(id);
            boolean enabled = section != null && section.getBoolean("enabled", true);
            String type = section == null ? "UNKNOWN" : section.getString("type", "UNKNOWN");
            sender.sendMessage((enabled ? ChatColor.GREEN : ChatColor.RED) + id
                    + ChatColor.GRAY + " - " + ChatColor.WHITE + displayType(sender, type));
        }
    }

    /**
     * When send-time is blank, the send-at value is shown in the send-time line. Progress is read
     * under the preview plan's state key, and a blocked plan shows its reason instead of the
     * stored last failure.
     */
    private void sendInfo(CommandSender sender, String id) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) {
            sender.sendMessage(raw(sender, "scheduledmail-task-unknown").replace("%id%", id));
            return;
        }

        sender.sendMessage(raw(sender, "scheduledmail-info-header").replace("%id%", id));
        sender.sendMessage(raw(sender, "scheduledmail-info-enabled")
                .replace("%value%", displayBoolean(sender, section.getBoolean("enabled", true))));
        sender.sendMessage(raw(sender, "scheduledmail-info-type")
                .replace("%value%", displayType(sender, section.getString("type", "UNKNOWN"))));
        String from = getScalarString(section, "from", "&a&lServer");
        sender.sendMessage(raw(sender, "scheduledmail-info-from")
                .replace("%value%", MailTextFormatting.legacy(from)));
        sender.sendMessage(raw(sender, "scheduledmail-info-notify")
                .replace("%value%", displayBoolean(sender, section.getBoolean("notify-recipients", true))));

        String sendDate = getScalarString(section, "send-date", "");
        if (sendDate != null && !sendDate.isBlank()) {
            sender.sendMessage(raw(sender, "scheduledmail-info-send-date").replace("%value%", sendDate));
        }

        String sendTime = normalizeSendTime(section);
        if (sendTime == null || sendTime.isBlank()) {
            sendTime = getScalarString(section, "send-at", "");
        }
        sender.sendMessage(raw(sender, "scheduledmail-info-send-time").replace("%value%", sendTime));

        sender.sendMessage(raw(sender, "scheduledmail-info-repeat")
                .replace("%value%", displayRepeat(sender, section)));

        String expireAfter = getScalarString(section, "expire-after", "none");
        if (expireAfter != null && !expireAfter.isBlank() && !expireAfter.equalsIgnoreCase("none")) {
            sender.sendMessage(raw(sender, "scheduledmail-info-expires-in").replace("%value%", expireAfter));
        }

        long now = System.currentTimeMillis();
        NetworkBridge.ScheduledTaskPlan plan = previewPlan(id, section, now);
        String statePath = "tasks." + plan.stateKey();
        TaskTiming timing = resolveTiming(id, section, now, plan.stateKey());
        sender.sendMessage(raw(sender, "scheduledmail-info-completed")
                .replace("%value%", displayBoolean(sender, timing.valid() && timing.completed())));
        sender.sendMessage(raw(sender, "scheduledmail-info-next-due")
                .replace("%value%", timing.valid() ? formatTimestamp(sender, timing.dueAtMillis())
                        : raw(sender, "scheduledmail-invalid-schedule")));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-run")
                .replace("%value%", formatTimestamp(sender, data.getLong(statePath + ".last-run-at", 0L))));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-attempt")
                .replace("%value%", formatTimestamp(sender, data.getLong(statePath + ".last-attempt-at", 0L))));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-count")
                .replace("%value%", String.valueOf(data.getInt(statePath + ".last-recipient-count", 0))));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-delivered")
                .replace("%value%", String.valueOf(data.getInt(statePath + ".last-delivered-count", 0))));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-queued")
                .replace("%value%", String.valueOf(data.getInt(statePath + ".last-queued-count", 0))));
        sender.sendMessage(raw(sender, "scheduledmail-info-last-failed")
                .replace("%value%", String.valueOf(data.getInt(statePath + ".last-failed-count", 0))));
        String lastFailure = plan.allowed() ? data.getString(statePath + ".last-failure", "") : plan.reason();
        if (lastFailure != null && !lastFailure.isBlank()) {
            sender.sendMessage(raw(sender, "scheduledmail-info-last-failure")
                    .replace("%value%", displayResultMessage(sender, lastFailure)));
        }
    }

    /**
     * Timestamps of 0 or below print as "never", which covers tasks that have never run or been
     * attempted.
     */
    private String formatTimestamp(CommandSender sender, long timestampMillis) {
        if (timestampMillis <= 0L) {
            return raw(sender, "scheduledmail-never");
        }
        return plugin.getMailLoreManager()
                .formatServerTime(sender instanceof Player player ? player : null, timestampMillis);
    }

    /**
     * A successful save sets the cutoff to now, so enabling a task does not replay occurrences
     * missed while it was off. The save error text is passed to the sender.
     */
    private void setTaskEnabled(CommandSender sender, String id, boolean enabled) {
        ConfigurationSection section = getTaskSection(id);
        if (section == null) {
            sender.sendMessage(raw(sender, "scheduledmail-task-unknown").replace("%id%", id));
            return;
        }

        section.set("enabled", enabled);
        try {
            config.save(configFile);
            reloadCutoffs.put(id, System.currentTimeMillis());
            refreshDefinitions();
            sender.sendMessage(raw(sender, enabled ? "scheduledmail-task-enabled" : "scheduledmail-task-disabled")
                    .replace("%id%", id));
        } catch (IOException exception) {
            sender.sendMessage(raw(sender, "scheduledmail-save-failed").replace("%error%", exception.getMessage()));
        }
    }

    private String formatRunResult(CommandSender sender, String id, RunResult result) {
        String key = result.status() == RunStatus.SUCCESS ? "scheduledmail-run-success" : "scheduledmail-run-failure";
        return raw(sender, key)
                .replace("%id%", id)
                .replace("%message%", displayResultMessage(sender, result.message()));
    }

    private String displayBoolean(CommandSender sender, boolean value) {
        return raw(sender, value ? "scheduledmail-value-true" : "scheduledmail-value-false");
    }

    /**
     * PACKAGE and the COD names share one send path but map to different display keys. Anything
     * unrecognized, including null, shows as unknown.
     */
    private String displayType(CommandSender sender, String type) {
        String key = switch (type == null ? "" : type.toUpperCase(Locale.ROOT)) {
            case "LETTER", "PAPER_LETTER", "PAPER" -> "mail-type-letter";
            case "BOOK_LETTER", "BOOK" -> "mail-type-book-letter";
            case "PACKAGE" -> "mail-type-package";
            case "COD", "COD_PACKAGE" -> "mail-type-cod-package";
            case "MONEY", "MONEY_MAIL" -> "mail-type-money-mail";
            default -> "gui-common-unknown";
        };
        return raw(sender, key);
    }

    /**
     * Turns stored English result text into the sender's language. The bridge gets the first
     * chance, and any change it makes is returned as is. Known fixed messages map to keys.
     * Prefixed messages are localized again on their inner failure text. "Sent scheduled mail to 3
     * recipient(s)." becomes the sent message with %count% set to 3. Everything else goes to
     * ApiResultDisplay.
     */
    private String displayResultMessage(CommandSender sender, String original) {
        if (original == null || original.isBlank()) return "";
        if (plugin.getNetworkBridge() != null) {
            String localized = plugin.getNetworkBridge().localizeDeliveryDetail(
                    sender instanceof Player player ? player : null, original);
            if (!original.equals(localized)) return localized;
        }
        String invalidItemPrefix = "Invalid item format: ";
        String invalidItemSuffix = ". Use item:amount or xp:amount.";
        if (original.startsWith(invalidItemPrefix) && original.endsWith(invalidItemSuffix)) {
            return raw(sender, "adminsend-package-invalid-item-format").replace("%token%",
                    original.substring(invalidItemPrefix.length(),
                            original.length() - invalidItemSuffix.length()));
        }
        String key = switch (original) {
            case "Scheduled mail coordinator is unavailable." -> "scheduledmail-result-coordinator-unavailable";
            case "Unknown scheduled mail task." -> "scheduledmail-result-task-unknown";
            case "Scheduled mail task is disabled." -> "scheduledmail-result-task-disabled";
            case "This backend does not own this scheduled task." -> "scheduledmail-result-backend-not-owner";
            case "Occurrence is no longer due." -> "scheduledmail-result-not-due";
            case "Missed occurrence skipped." -> "scheduledmail-result-missed-skipped";
            case "Occurrence already committed." -> "scheduledmail-result-already-committed";
            case "No matching recipients." -> "scheduledmail-result-no-recipients";
            case "API accepted no recipients." -> "scheduledmail-result-none-accepted";
            default -> null;
        };
        if (key != null) return raw(sender, key);
        if (original.startsWith("Unsupported type: ")) {
            return raw(sender, "scheduledmail-result-unsupported-type")
                    .replace("%type%", original.substring("Unsupported type: ".length()));
        }
        String firstFailurePrefix = "API accepted no recipients. First failure: ";
        if (original.startsWith(firstFailurePrefix)) {
            return raw(sender, "scheduledmail-result-first-failure")
                    .replace("%message%", raw(sender, "scheduledmail-result-none-accepted"))
                    .replace("%failure%", displayResultMessage(sender,
                            original.substring(firstFailurePrefix.length())));
        }
        String networkPrefix = "Scheduled network occurrence could not accept every recipient; "
                + "no deliveries committed. ";
        if (original.startsWith(networkPrefix)) {
            return raw(sender, "scheduledmail-result-network-uncommitted")
                    .replace("%failure%", displayResultMessage(sender,
                            original.substring(networkPrefix.length())));
        }
        Matcher sent = Pattern
                .compile("Sent scheduled mail to ([0-9]+) recipient\\(s\\)\\.")
                .matcher(original);
        if (sent.matches()) {
            return raw(sender, "scheduledmail-result-sent").replace("%count%", sent.group(1));
        }
        return ApiResultDisplay.warning(original, messageKey -> raw(sender, messageKey));
    }

    /**
     * Player senders get their own language, while the console gets the default message.
     */
    private String message(CommandSender sender, String key) {
        return sender instanceof Player player
                ? plugin.getMessageManager().getMessage(player, key)
                : plugin.getMessageManager().getMessage(key);
    }

    private String raw(CommandSender sender, String key) {
        return sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);
    }

    private ConfigurationSection tasksSection() {
        return config == null ? null : config.getConfigurationSection("scheduled-mail");
    }

    /**
     * A null or blank id, a missing scheduled-mail section, or a missing or non-section child all
     * return null.
     */
    private ConfigurationSection getTaskSection(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        ConfigurationSection tasks = tasksSection();
        return tasks == null ? null : tasks.getConfigurationSection(id);
    }


    private boolean isValidApiTaskId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /**
     * Logs the IO error and returns false. Callers use that to roll back their in-memory change.
     */
    private boolean saveConfigFile() {
        try { config.save(configFile); return true; }
        catch (IOException exception) {
            plugin.getLogger().warning("[MailboxGUI] Could not save Scheduled Mail configuration: "
                    + exception.getMessage());
            return false;
        }
    }

    private void applyDefinition(String path, Map<String, Object> values) {
        applyDefinition(config, path, values);
    }

    /**
     * Keys must match [A-Za-z0-9_-]+, so a key containing a dot cannot write outside the task
     * path. Other keys are dropped silently. Nested maps are walked recursively with their keys
     * converted to strings. Every other value, lists included, is set as is, and a null value
     * removes the path.
     */
    private void applyDefinition(YamlConfiguration target, String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.matches("[A-Za-z0-9_-]+")) continue;
            String childPath = path + "." + key;
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                Map<String, Object> normalized = new LinkedHashMap<>();
                for (Map.Entry<?, ?> nestedEntry : nested.entrySet()) {
                    if (nestedEntry.getKey() != null) {
                        normalized.put(String.valueOf(nestedEntry.getKey()), nestedEntry.getValue());
                    }
                }
                applyDefinition(target, childPath, normalized);
            } else {
                target.set(childPath, value);
            }
        }
    }

    /**
     * Returns a deep copy built from plain maps and copied lists, which can be compared,
     * re-applied and published without holding on to live config sections. A null section yields
     * an empty map.
     */
    private Map<String, Object> sectionToMap(ConfigurationSection section) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (section == null) return copy;
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                copy.put(key, sectionToMap(child));
            } else if (value instanceof List<?> list) {
                copy.put(key, List.copyOf(list));
            } else {
                copy.put(key, value);
            }
        }
        return copy;
    }

    /**
     * A missing folder is only logged. A missing config is copied from the bundled resource at the
     * same relative path, and existing files are left alone.
     */
    private void ensureFiles() {
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("[MailboxGUI] Could not create scheduled-mail folder.");
        }
        if (!configFile.exists()) {
            plugin.saveResource("scheduled-mail/scheduled-mail.yml", false);
        }
    }

    private void importLegacyStandaloneDataIfNeeded() {
        importLegacyStandaloneDataIfNeeded(null);
    }

    /**
     * Without a lease, the import runs only when the provider data has no tasks section. The file
     * then replaces the data, keeping the storage revision, and is renamed to ".imported-<millis>"
     * afterwards. With a lease, only missing progress is merged, conflicting ids are recorded and
     * logged, and the file is never renamed. Two candidate files, or an unreadable one, throw
     * before anything is imported.
     */
    private void importLegacyStandaloneDataIfNeeded(OperationLock lease) {
        if (plugin.getStorageProvider() == null || data == null
                || (lease == null && hasScheduledData(data))) return;
        File legacy = new File(folder, "scheduled-mail-data.yml");
        File alternate = new File(new File(plugin.getDataFolder(), "ScheduledMail"), "scheduled-mail-data.yml");
        if (legacy.isFile() && alternate.isFile()) throw new IllegalStateException(
                "Two legacy scheduled progress files exist; reconcile scheduled-mail and "
                        + "ScheduledMail before activation. No progress imported.");
        File file = legacy.exists() && legacy.isFile() ? legacy : alternate;
        if (!file.exists() || !file.isFile()) return;
        YamlConfiguration imported = new YamlConfiguration();
        try { imported.load(file); }
        catch (IOException | InvalidConfigurationException invalid) {
            throw new IllegalStateException("Invalid legacy scheduled progress; restore/reconcile it before activation. No progress imported.");
        }
        if (!hasScheduledData(imported)) return;
        boolean changed;
        if (lease != null) {
            List<String> conflicts = ScheduledLegacyProgressImport.conflictingTaskIds(data, imported);
            recordProgressConflicts(conflicts);
            for (String id : conflicts) {
                plugin.getLogger().warning("Scheduled task '" + id + "' suspended: legacy file and"
                        + " provider progress differ. Reconcile scheduled-mail-data.yml with shared"
                        + " progress and reload; no existing history overwritten.");
            }
            changed = ScheduledLegacyProgressImport.mergeMissing(data, imported);
        } else {
            long revision = data.getLong("mailboxgui.storage-revision", 0L);
            data = imported; data.set("mailboxgui.storage-revision", revision); changed = true;
        }
        if (changed) {
            if (lease != null && !lease.isAcquired()) throw new IllegalStateException(
                    "Legacy progress import lease lost; original progress retained.");
            // A failed save restores the provider's copy in memory and throws, so the old file is
            // neither archived nor reported as imported.
            if (!saveDataResult()) {
                data = plugin.getStorageProvider().loadScheduledMailData();
                throw new IllegalStateException("Legacy scheduled progress import failed;"
                        + " workers must remain stopped. Original progress file retained.");
            }
        }
        if (lease != null) return;
        File archived = new File(file.getParentFile(), file.getName() + ".imported-" + System.currentTimeMillis());
        if (!file.renameTo(archived)) {
            plugin.getLogger().warning("[MailboxGUI] Imported legacy scheduled mail data but could not archive: " + file.getPath());
        }
    }

    private boolean hasScheduledData(YamlConfiguration configuration) {
        return configuration != null && configuration.getConfigurationSection("tasks") != null;
    }

    /**
     * Returns an empty string unless a network bridge is enabled. The migration journal is read
     * from the plugin data folder. An unreadable journal becomes a suspension reason, so tasks
     * stay blocked until it is restored.
     */
    private String migrationSuspensionReason(String id, ConfigurationSection definition) {
        if (plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) return "";
        try {
            return new ScheduledNetworkActivationMigration(folder.toPath().getParent())
                    .suspensionReason(id, definition);
        } catch (IOException invalid) {
            return "Scheduled network upgrade journal is unreadable; restore it before running tasks.";
        }
    }

    /**
     * Any IO failure is rethrown as IllegalStateException, which stops prepareNetworkActivation.
     */
    private void recordProgressConflicts(List<String> ids) {
        try {
            new ScheduledNetworkActivationMigration(folder.toPath().getParent())
                    .recordProgressConflicts(ids);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot persist scheduled progress review; "
                    + "network workers must remain stopped.", failure);
        }
    }

    /**
     * Storage exceptions pass through to the caller. Inside runTask they either abort the commit
     * or reach the outer catch as FAILED. With no provider, nothing is written.
     */
    private void saveData() {
        if (data != null && plugin.getStorageProvider() != null) {
            plugin.getStorageProvider().saveScheduledMailData(data);
        }
    }

    /**
     * The same save, reported as a boolean: false when data or the provider is missing, or when
     * the provider throws. Used only by the import, which must know the outcome.
     */
    private boolean saveDataResult() {
        if (data == null || plugin.getStorageProvider() == null) return false;
        try {
            plugin.getStorageProvider().saveScheduledMailData(data);
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("[MailboxGUI] Could not save Scheduled Mail runtime data: "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * The mailboxgui.admin permission grants every scheduled-mail command. A null sender is always
     * denied.
     */
    private boolean hasScheduledPermission(CommandSender sender, String permission) {
        return sender != null && (sender.hasPermission("mailboxgui.admin") || sender.hasPermission(permission));
    }

    /**
     * firstRunMillis is a boxed Long so that invalid() can hold null. Callers check valid before
     * they read it. timeOnly marks a start built from today's date and send-time.
     */
    private record ScheduleStart(Long firstRunMillis, boolean timeOnly, boolean valid) {
        static ScheduleStart invalid() {
            return new ScheduleStart(null, false, false);
        }
    }

    /**
     * everySeconds matters only for EVERY and is 0 for the other types. valid false comes only
     * from an unparsable repeat value.
     */
    private record RepeatSpec(RepeatType type, long everySeconds, boolean valid) {
    }

    private enum RepeatType {
        NONE,
        DAILY,
        WEEKLY,
        MONTHLY,
        EVERY
    }

    /**
     * invalid() sets catchUpMissed true and missedAtStartup false, so an invalid schedule can
     * never be taken for a skipped occurrence.
     */
    private record TaskTiming(boolean valid, boolean completed, long dueAtMillis,
                              boolean catchUpMissed, boolean missedAtStartup) {
        static TaskTiming invalid() {
            return new TaskTiming(false, false, 0L, true, false);
        }
    }

    /**
     * message holds the English result text that displayResultMessage and logFailureThrottled
     * recognize. failure holds the first per-recipient failure. The three-argument form sets all
     * counts to zero and failure to an empty string.
     */
    private record RunResult(RunStatus status, int recipientCount, String message,
                             int delivered, int queued, int failed, String failure) {
        RunResult(RunStatus status, int recipientCount, String message) {
            this(status, recipientCount, message, 0, 0, 0, "");
        }
    }

    /**
     * Returned by getApiTaskSnapshot. nextDueMillis is 0 and completed is false when valid is
     * false.
     */
    public record ApiTaskSnapshot(String id, boolean enabled, String type, String from,
                                  boolean notifyRecipients, long nextDueMillis, boolean valid,
                                  boolean completed, long lastRunMillis,
                                  int lastDelivered, int lastQueued, int lastFailed,
                                  String lastFailure, Map<String, Object> definition) {
    }

    /**
     * status is the RunStatus constant name. message is the first recipient failure when there is
     * one, otherwise the general result text.
     */
    public record ApiRunResult(String status, int recipients, int delivered,
                               int queued, int failed, String message) {
    }

    /**
     * Only SUCCESS lets the commit body finish. Every other status is thrown inside
     * commitDeliveryOnce, so that delivery is not committed.
     */
    private enum RunStatus {
        SUCCESS,
        NOT_FOUND,
        DISABLED,
        INVALID,
        NO_RECIPIENTS,
        FAILED
    }
}
