/*
 * Keeps the mailbox plugin's YAML documents in JDBC tables. Each player has one row, the post
 * office, delayed mail, item templates, scheduled mail and network index each have a single fixed
 * row, and the shared admin inbox is stored as one row per item plus a meta row. Writes go through
 * an optimistic revision counter in mailboxgui_storage_revisions: loads stamp
 * "mailboxgui.storage-revision" into the returned config, saves compare and bump it, and clears
 * bump it unconditionally as a tombstone. While commitDeliveryOnce runs, it binds its connection
 * to the current thread, so loads, saves and quarantines made by the delivery share one
 * transaction with the delivery receipt. Callbacks queued through afterCommit run only after that
 * commit succeeds. Subclasses supply openConnection, and the storage type picks MySQL or standard
 * SQL syntax for string concatenation and exact text comparison.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.util.RawNpcReferenceCleanup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public abstract class AbstractJdbcMailStorageProvider implements MailStorageProvider {
    /**
     * Fixed primary keys for the single-row documents; the revision resource for each is
     * "table:id", such as "mailboxgui_postoffice:mailboxes".
     */
    private static final String POST_OFFICE_ROW_ID = "mailboxes";
    private static final String DELAYED_MAIL_ROW_ID = "delayed-mail";
    private static final String ITEM_TEMPLATES_ROW_ID = "itemtemplates";
    private static final String SCHEDULED_MAIL_ROW_ID = "scheduled-mail-data";
    private static final String NETWORK_PLAYER_INDEX_ROW_ID = "player-index";

    protected final MailboxGUIPlugin plugin;
    protected final StorageSettings storageSettings;

    private final StorageType storageType;
    /**
     * Holds the connection of the outermost commitDeliveryOnce on this thread and is non-null only
     * while that call runs; the other operations check it so their reads see the delivery's
     * uncommitted writes and their writes commit or roll back with the receipt.
     */
    private final ThreadLocal<Connection> deliveryTransaction = new ThreadLocal<>();
    /**
     * Callbacks queued by afterCommit during a delivery; it is set and cleared together with
     * deliveryTransaction, and a failed nested delivery trims back the entries it added.
     */
    private final ThreadLocal<List<Runnable>> commitNotifications = new ThreadLocal<>();

    protected AbstractJdbcMailStorageProvider(MailboxGUIPlugin plugin, StorageSettings storageSettings, StorageType storageType) {
        this.plugin = plugin;
        this.storageSettings = storageSettings;
        this.storageType = storageType;
    }

    @Override
    public StorageType getStorageType() {
        return storageType;
    }

    @Override
    public Map<String, Long> loadStorageRevisions() {
        // Builds one UNION ALL query that lists every stored row as "table:key" with its revision,
        // using 0 when no revision row exists; a never-saved player row with uuid U yields
        // "mailboxgui_playerdata:U" → 0.
        List<String> selects = new ArrayList<>();
        for (String table : List.of(
                "mailboxgui_playerdata",
                "mailboxgui_postoffice",
                "mailboxgui_delayedmail",
                "mailboxgui_itemtemplates",
                "mailboxgui_scheduledmail",
                "mailboxgui_networkdata")) {
            // Player rows are keyed by uuid and every other table by id, so the resource id must
            // be built from the right column to match what advanceRevision writes.
            String id = "mailboxgui_playerdata".equals(table) ? "uuid" : "id";
            // MySQL uses CONCAT while the other dialect uses the || operator; both produce the
            // same "table:key" text used as resource_id everywhere else.
            String resource = storageType == StorageType.MYSQL
                    ? "CONCAT('" + table + ":', data." + id + ")"
                    : "'" + table + ":' || data." + id;
            selects.add("SELECT " + resource
                    + " AS resource_id, COALESCE(fence.revision, 0) AS revision FROM " + table
                    + " data LEFT JOIN mailboxgui_storage_revisions fence ON fence.resource_id = " + resource);
        }
        // The admin inbox counts as one resource whatever its item rows are; the revision table
        // wins, then the meta row's own revision column, then 0, and this row is emitted even when
        // neither table has data.
        selects.add("SELECT 'admin-inbox' AS resource_id, COALESCE((SELECT revision FROM mailboxgui_storage_revisions WHERE resource_id = 'admin-inbox'), (SELECT revision FROM mailboxgui_admin_inbox_meta WHERE id = 'admin-inbox'), 0) AS revision");
        String sql = String.join(" UNION ALL ", selects);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            Map<String, Long> revisions = new HashMap<>();
            while (rows.next()) {
                revisions.put(rows.getString("resource_id"), rows.getLong("revision"));
            }
            // The result is unmodifiable; a resource id seen twice would keep its last value from
            // the HashMap.
            return Map.copyOf(revisions);
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot read durable storage revisions.", exception);
        }
    }

    @Override
    public boolean hasConversionHistory() {
        // Each table, its backup copy, the revision table and the receipt table adds one EXISTS
        // check; any single row anywhere counts as history.
        List<String> checks = new ArrayList<>();
        for (String table : List.of(
                "mailboxgui_playerdata",
                "mailboxgui_postoffice",
                "mailboxgui_delayedmail",
                "mailboxgui_itemtemplates",
                "mailboxgui_scheduledmail",
                "mailboxgui_networkdata",
                "mailboxgui_admin_inbox_meta",
                "mailboxgui_admin_inbox")) {
            checks.add("EXISTS (SELECT 1 FROM " + table + ")");
            checks.add("EXISTS (SELECT 1 FROM " + table + "_pre_revision_backup)");
        }
        checks.add("EXISTS (SELECT 1 FROM mailboxgui_storage_revisions)");
        checks.add("EXISTS (SELECT 1 FROM mailboxgui_delivery_receipts)");
        // The query returns a row only when at least one EXISTS is true, so whether rows.next()
        // finds a row is the answer.
        String sql = "SELECT 1 WHERE " + String.join(" OR ", checks);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            return rows.next();
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot read destination conversion history.", exception);
        }
    }

    @Override
    public void initialize() {
        // Every statement uses IF NOT EXISTS, so calling initialize on an existing database leaves
        // its tables and data in place.
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_playerdata (uuid VARCHAR(36) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_postoffice (id VARCHAR(64) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_delayedmail (id VARCHAR(64) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_itemtemplates (id VARCHAR(64) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_scheduledmail (id VARCHAR(64) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_networkdata (id VARCHAR(64) PRIMARY KEY, yaml_data LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_admin_inbox_meta (id VARCHAR(64) PRIMARY KEY, data_version INT NOT NULL, last_modified_at BIGINT NOT NULL, revision BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_admin_inbox (mail_id VARCHAR(36) PRIMARY KEY, ordinal_index INT NOT NULL, item_yaml LONGTEXT NOT NULL, updated_at BIGINT NOT NULL)");
            for (String table : List.of(
                    "mailboxgui_playerdata",
                    "mailboxgui_postoffice",
                    "mailboxgui_delayedmail",
                    "mailboxgui_itemtemplates",
                    "mailboxgui_scheduledmail",
                    "mailboxgui_networkdata",
                    "mailboxgui_admin_inbox_meta",
                    "mailboxgui_admin_inbox")) {
                // Each backup table is filled by CREATE TABLE AS SELECT only when it is first
                // created; because of IF NOT EXISTS, later runs never refresh it, so it keeps the
                // contents from that first run.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                        + "_pre_revision_backup AS SELECT * FROM " + table);
            }
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_storage_revisions (resource_id VARCHAR(128) PRIMARY KEY, revision BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_delivery_receipts (delivery_id VARCHAR(128) PRIMARY KEY, committed_at BIGINT NOT NULL)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize " + storageType.name() + " storage tables.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Cannot initialize durable mailbox storage.", e);
        }
    }

    @Override
    public boolean hasPlayerData(UUID uuid) {
        // A null owner is answered without touching the database.
        if (uuid == null) {
            return false;
        }

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM mailboxgui_playerdata WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to check " + storageType.name() + " player data for " + uuid);
            plugin.getLogger().severe("Reason: " + e.getMessage());
            // Throwing instead of returning false keeps a read failure from being taken as "no
            // mailbox", which could lead a caller to create a fresh mailbox over existing data.
            throw new IllegalStateException("Cannot verify existing mailbox data; refusing to treat it as a new mailbox.", e);
        }
    }

    @Override
    public Set<UUID> listPlayerUuids() {
        // LinkedHashSet keeps the ORDER BY uuid sequence, which is the text order of the stored
        // uuid strings.
        Set<UUID> uuids = new LinkedHashSet<>();

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT uuid FROM mailboxgui_playerdata ORDER BY uuid");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String rawUuid = resultSet.getString("uuid");

                try {
                    // A malformed uuid string is logged and skipped, so one bad row does not fail
                    // the whole listing.
                    uuids.add(UUID.fromString(rawUuid));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Skipping invalid " + storageType.name() + " mailbox UUID: " + rawUuid);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to list " + storageType.name() + " player data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Cannot list stored mailbox owners.", e);
        }

        return uuids;
    }

    @Override
    public YamlConfiguration loadPlayerData(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("Mailbox owner is required.");
        }
        // The "player" sanitizer key makes loadYamlRow run PlayerDataYamlSanitizer before parsing.
        return loadYamlRow("mailboxgui_playerdata", "uuid", uuid.toString(), "player");
    }

    @Override
    public void savePlayerData(UUID uuid, YamlConfiguration config) {
        // A null owner or config is ignored without an error and without a revision change.
        if (uuid == null || config == null) {
            return;
        }
        saveYamlRow("mailboxgui_playerdata", "uuid", uuid.toString(), config);
    }

    @Override
    public boolean quarantinePlayerData(UUID uuid, Path backupFile) {
        if (uuid == null || backupFile == null) {
            throw new IllegalArgumentException("Mailbox owner and backup file are required.");
        }
        // Returns false when the player has no row; otherwise it backs up the raw YAML and deletes
        // the row, all within one transaction or savepoint.
        return runQuarantineTransaction(uuid, connection ->
                quarantinePlayerDataInTransaction(connection, uuid, backupFile));
    }

    @Override
    public boolean quarantinePlayerReferences(UUID uuid, Path backupFolder, boolean includeNetworkIndex) {
        if (uuid == null || backupFolder == null) {
            throw new IllegalArgumentException("Mailbox owner and backup folder are required.");
        }
        // Removes references to the uuid from the delayed-mail document and, when requested, from
        // the network player index, backing up each document's original text first.
        return runQuarantineTransaction(uuid, connection -> {
            List<RawReferenceChange> changes = new ArrayList<>();
            collectReferenceChange(connection, changes, "mailboxgui_delayedmail", DELAYED_MAIL_ROW_ID,
                    "delayed-mail.yml", uuid, false);
            if (includeNetworkIndex) {
                collectReferenceChange(connection, changes, "mailboxgui_networkdata", NETWORK_PLAYER_INDEX_ROW_ID,
                        "network-player-index.yml", uuid, true);
            }
            // When neither document mentions the uuid, nothing is backed up and no revision is
            // advanced.
            if (changes.isEmpty()) {
                return false;
            }
            // All backups are written before any database change, so a failed backup write aborts
            // the transaction before either document is touched.
            for (RawReferenceChange change : changes) {
                RawNpcReferenceCleanup.backup(backupFolder.resolve(change.backupName),
                        change.raw.getBytes(StandardCharsets.UTF_8));
            }
            for (RawReferenceChange change : changes) {
                // Uses the revision read together with the raw text; if another save bumped it
                // since the read, this throws and the transaction is rolled back.
                advanceRevision(connection, change.table + ":" + change.id, change.revision);
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE " + change.table
                                + " SET yaml_data = ?, updated_at = ? WHERE id = ? AND "
                                + rawYamlComparison())) {
                    update.setString(1, change.cleaned);
                    update.setLong(2, System.currentTimeMillis());
                    update.setString(3, change.id);
                    update.setString(4, change.raw);
                    // The update also requires the stored text to equal the text that was read, so
                    // exactly one row must change; any other count means the document moved
                    // underneath and everything is undone.
                    if (update.executeUpdate() != 1) {
                        throw new IllegalStateException("Shared references changed during quarantine: "
                                + change.table);
                    }
                }
            }
            return true;
        });
    }

    private void collectReferenceChange(Connection connection, List<RawReferenceChange> changes, String table,
                                        String id, String backupName, UUID uuid, boolean networkIndex)
            throws SQLException {
        // Reads the document and its revision in one query, defaulting to 0 when the resource has
        // never been revised.
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT yaml_data, COALESCE((SELECT revision FROM mailboxgui_storage_revisions WHERE resource_id = ?), 0)"
                        + " AS storage_revision FROM " + table + " WHERE id = ?")) {
            select.setString(1, table + ":" + id);
            select.setString(2, id);
            try (ResultSet rows = select.executeQuery()) {
                // A missing document adds no change.
                if (!rows.next()) {
                    return;
                }
                String raw = rows.getString("yaml_data");
                String cleaned = RawNpcReferenceCleanup.removeReferences(raw, uuid, networkIndex);
                // Only documents whose text actually changes after cleanup are recorded, so the
                // list can stay empty.
                if (!raw.equals(cleaned)) {
                    changes.add(new RawReferenceChange(table, id, backupName, raw, cleaned,
                            rows.getLong("storage_revision")));
                }
            }
        }
    }

    private String rawYamlComparison() {
        // On MySQL, BINARY forces a byte-exact match, which collation-based equality might not
        // give for case or trailing spaces; the other dialect uses plain equality.
        return storageType == StorageType.MYSQL ? "BINARY yaml_data = BINARY ?" : "yaml_data = ?";
    }

    /**
     * Pairs the text that was read with its cleaned form, the revision seen and the backup file
     * name, so the update can be checked against exactly what was read.
     */
    private record RawReferenceChange(String table, String id, String backupName, String raw, String cleaned,
                                      long revision) {
    }

    @FunctionalInterface
    private interface QuarantineAction {
        /**
         * May throw IOException because quarantine actions write backup files.
         */
        boolean run(Connection connection) throws SQLException, IOException;
    }

    /**
     * Inside a delivery, a savepoint confines a failure to the quarantine's own changes and leaves
     * the outer transaction usable; otherwise the work runs in its own serializable transaction.
     */
    private boolean runQuarantineTransaction(UUID uuid, QuarantineAction action) {
        Connection transaction = deliveryTransaction.get();
        if (transaction != null) {
            Savepoint savepoint = null;
            try {
                savepoint = transaction.setSavepoint();
                boolean quarantined = action.run(transaction);
                // Releasing the savepoint keeps the changes; they still commit or roll back with
                // the outer delivery.
                transaction.releaseSavepoint(savepoint);
                return quarantined;
            } catch (SQLException | IOException | RuntimeException exception) {
                try {
                    // A null savepoint means setSavepoint itself failed, so there is nothing to
                    // roll back.
                    if (savepoint != null) {
                        transaction.rollback(savepoint);
                    }
                } catch (SQLException rollback) {
                    exception.addSuppressed(rollback);
                }
                // Backup files already written stay on disk even though the database changes are
                // rolled back.
                throw new IllegalStateException("Could not quarantine player data for " + uuid, exception);
            }
        }
        try (Connection connection = openConnection()) {
            // Isolation is set before auto-commit is turned off, so it applies to the transaction
            // the action runs in.
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            connection.setAutoCommit(false);
            try {
                boolean quarantined = action.run(connection);
                connection.commit();
                return quarantined;
            } catch (SQLException | IOException | RuntimeException exception) {
                rollbackQuietly(connection);
                // After rollback, SQL and IO failures are wrapped by the outer catch, while
                // runtime exceptions pass through unwrapped; a failure while closing the
                // connection is wrapped as well.
                throw exception;
            }
        } catch (SQLException | IOException exception) {
            throw new IllegalStateException("Could not quarantine player data for " + uuid, exception);
        }
    }

    private boolean quarantinePlayerDataInTransaction(Connection connection, UUID uuid, Path backupFile)
            throws SQLException, IOException {
        String id = uuid.toString();
        String resource = "mailboxgui_playerdata:" + id;
        String raw;
        long revision;
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT yaml_data, COALESCE((SELECT revision FROM mailboxgui_storage_revisions WHERE resource_id = ?), 0) AS storage_revision"
                        + " FROM mailboxgui_playerdata WHERE uuid = ?")) {
            select.setString(1, resource);
            select.setString(2, id);
            try (ResultSet rows = select.executeQuery()) {
                if (!rows.next()) {
                    return false;
                }
                raw = rows.getString("yaml_data");
                revision = rows.getLong("storage_revision");
            }
        }
        // The backup is written before the revision is advanced or the row is deleted, so a failed
        // write leaves the row intact.
        RawNpcReferenceCleanup.backup(backupFile, raw.getBytes(StandardCharsets.UTF_8));
        // The revision is advanced even though the row is being removed, so a config loaded
        // earlier cannot recreate it; one loaded at revision 3 becomes stale when the stored value
        // moves to 4, and its save then fails.
        advanceRevision(connection, resource, revision);
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM mailboxgui_playerdata WHERE uuid = ? AND " + rawYamlComparison())) {
            delete.setString(1, id);
            delete.setString(2, raw);
            // Deleting by uuid and exact text means an edit made after the read leaves zero rows
            // deleted, which aborts the quarantine.
            if (delete.executeUpdate() != 1) {
                throw new IllegalStateException("Player data changed during quarantine for " + uuid);
            }
        }
        return true;
    }

    @Override
    public YamlConfiguration loadPostOfficeData() {
        // An empty sanitizer key matches neither sanitizer, so the post office YAML is parsed as
        // stored.
        return loadYamlRow("mailboxgui_postoffice", "id", POST_OFFICE_ROW_ID, "");
    }

    @Override
    public void savePostOfficeData(YamlConfiguration config) {
        if (config == null) {
            return;
        }
        saveYamlRow("mailboxgui_postoffice", "id", POST_OFFICE_ROW_ID, config);
    }

    @Override
    public YamlConfiguration loadDelayedMailData() {
        return loadYamlRow("mailboxgui_delayedmail", "id", DELAYED_MAIL_ROW_ID, "");
    }

    @Override
    public void saveDelayedMailData(YamlConfiguration config) {
        if (config == null) {
            return;
        }
        saveYamlRow("mailboxgui_delayedmail", "id", DELAYED_MAIL_ROW_ID, config);
    }

    @Override
    public YamlConfiguration loadItemTemplateData() {
        // The "template" key routes the text through ItemTemplateYamlSanitizer before parsing.
        return loadYamlRow("mailboxgui_itemtemplates", "id", ITEM_TEMPLATES_ROW_ID, "template");
    }

    @Override
    public void saveItemTemplateData(YamlConfiguration config) {
        if (config == null) {
            return;
        }
        saveYamlRow("mailboxgui_itemtemplates", "id", ITEM_TEMPLATES_ROW_ID, config);
    }

    @Override
    public YamlConfiguration loadScheduledMailData() {
        return loadYamlRow("mailboxgui_scheduledmail", "id", SCHEDULED_MAIL_ROW_ID, "");
    }

    @Override
    public void saveScheduledMailData(YamlConfiguration config) {
        if (config == null) {
            return;
        }
        saveYamlRow("mailboxgui_scheduledmail", "id", SCHEDULED_MAIL_ROW_ID, config);
    }

    @Override
    public YamlConfiguration loadNetworkPlayerIndexData() {
        return loadYamlRow("mailboxgui_networkdata", "id", NETWORK_PLAYER_INDEX_ROW_ID, "");
    }

    @Override
    public void saveNetworkPlayerIndexData(YamlConfiguration config) {
        if (config == null) {
            return;
        }
        saveYamlRow("mailboxgui_networkdata", "id", NETWORK_PLAYER_INDEX_ROW_ID, config);
    }

    @Override
    public boolean hasAdminInboxData() {
        // Reports data when either a meta row exists or any item row exists, so items without a
        // meta row still count.
        try (Connection connection = openConnection();
             PreparedStatement metaStatement = connection.prepareStatement("SELECT 1 FROM mailboxgui_admin_inbox_meta WHERE id = ?");
             PreparedStatement itemStatement = connection.prepareStatement("SELECT 1 FROM mailboxgui_admin_inbox LIMIT 1")) {
            metaStatement.setString(1, "admin-inbox");

            try (ResultSet resultSet = metaStatement.executeQuery()) {
                if (resultSet.next()) {
                    return true;
                }
            }

            try (ResultSet resultSet = itemStatement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to check " + storageType.name() + " Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not check Shared Admin Inbox data.", e);
        }
    }

    @Override
    public YamlConfiguration loadAdminInboxData() {
        // Uses the delivery's connection when one is bound; otherwise it opens its own connection
        // in a serializable transaction so the revision, meta row and items are read as one
        // consistent view.
        try (ConnectionScope scope = adminInboxConnection()) {
            Connection connection = scope.connection();
            if (scope.owned()) {
                connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                connection.setAutoCommit(false);
            }
            YamlConfiguration config = new YamlConfiguration();

            try (PreparedStatement snapshot = connection.prepareStatement(
                    "SELECT revision FROM mailboxgui_storage_revisions WHERE resource_id = ?")) {
                snapshot.setString(1, "admin-inbox");
                try (ResultSet rows = snapshot.executeQuery()) {
                    // The storage revision comes only from the revision table, 0 when absent;
                    // saveAdminInboxData checks this value, not the meta row's revision column.
                    config.set("mailboxgui.storage-revision", rows.next() ? rows.getLong(1) : 0L);
                }
            }

            // These defaults stand when no meta row exists; the data version matches the default
            // saveAdminInboxData writes.
            int dataVersion = 7;
            long lastModifiedAt = 0L;
            long revision = 0L;

            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT data_version, last_modified_at, revision FROM mailboxgui_admin_inbox_meta WHERE id = ?")) {
                statement.setString(1, "admin-inbox");

                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        dataVersion = resultSet.getInt("data_version");
                        lastModifiedAt = resultSet.getLong("last_modified_at");
                        revision = resultSet.getLong("revision");
                    }
                }
            }

            List<ItemRow> items = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT mail_id, item_yaml FROM mailboxgui_admin_inbox ORDER BY ordinal_index, mail_id");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String itemYaml = resultSet.getString("item_yaml");
                    // A malformed item YAML throws instead of being skipped, so the inbox never
                    // loads with silently missing items.
                    YamlConfiguration itemConfig = loadYamlStrict(itemYaml);
                    MailItemStorageCodec.decodeAdminItemRowFromStorage(itemConfig);
                    // Validation compares the decoded config with the raw stored text, using
                    // "mailboxgui_admin_inbox:<mail_id>" as the resource label.
                    MailYamlLoadGuard.validateLoadedMail(itemYaml, itemConfig,
                            "mailboxgui_admin_inbox:" + resultSet.getString("mail_id"));
                    items.add(new ItemRow(resultSet.getString("mail_id"), itemConfig.getItemStack("item")));
                }
            }

            config.set("mailboxgui.data-version", dataVersion);
            config.set("admin-inbox.logical-id", "admin-inbox");
            config.set("admin-inbox.last-modified-at-millis", lastModifiedAt);
            config.set("admin-inbox.revision", revision);
            config.set("admin-inbox.size", items.size());

            for (int index = 0; index < items.size(); index++) {
                config.set("admin-inbox.items." + index, items.get(index).item());
            }

            // Only an owned connection is committed here; a shared delivery connection is left to
            // commitDeliveryOnce.
            if (scope.owned()) {
                connection.commit();
            }
            return config;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load " + storageType.name() + " Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not load Shared Admin Inbox data.", e);
        }
    }

    @Override
    public void saveAdminInboxData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        // Replaces the whole inbox: after the revision check, every item and the meta row are
        // deleted and then rewritten from the config.
        try (ConnectionScope scope = adminInboxConnection()) {
            Connection connection = scope.connection();
            if (scope.owned()) {
                connection.setAutoCommit(false);
            }
            try {
                // The revision check comes before any delete, so a stale config fails before rows
                // are removed.
                advanceRevision(connection, "admin-inbox",
                        config.getLong("mailboxgui.storage-revision", 0L));
                try (PreparedStatement deleteItems = connection.prepareStatement("DELETE FROM mailboxgui_admin_inbox")) {
                    deleteItems.executeUpdate();
                }

                try (PreparedStatement deleteMeta = connection.prepareStatement("DELETE FROM mailboxgui_admin_inbox_meta WHERE id = ?")) {
                    deleteMeta.setString(1, "admin-inbox");
                    deleteMeta.executeUpdate();
                }

                try (PreparedStatement insertMeta = connection.prepareStatement("INSERT INTO mailboxgui_admin_inbox_meta (id, data_version, last_modified_at, revision) VALUES (?, ?, ?, ?)")) {
                    insertMeta.setString(1, "admin-inbox");
                    insertMeta.setInt(2, config.getInt("mailboxgui.data-version", 7));
                    insertMeta.setLong(3, config.getLong("admin-inbox.last-modified-at-millis", 0L));
                    insertMeta.setLong(4, config.getLong("admin-inbox.revision", 0L));
                    insertMeta.executeUpdate();
                }

                // A missing or negative size becomes 0, which leaves the inbox with no items after
                // the deletes.
                int size = Math.max(0, config.getInt("admin-inbox.size", 0));
                try (PreparedStatement insertItem = connection.prepareStatement("INSERT INTO mailboxgui_admin_inbox (mail_id, ordinal_index, item_yaml, updated_at) VALUES (?, ?, ?, ?)")) {
                    for (int index = 0; index < size; index++) {
                        ItemStack item = config.getItemStack("admin-inbox.items." + index);
                        // Null and air slots are skipped but keep their index as the ordinal, so
                        // stored ordinals can have gaps that loading closes.
                        if (item == null || item.getType().isAir()) {
                            continue;
                        }

                        String mailId = plugin.getMailMetadataManager() == null
                                ? null
                                : plugin.getMailMetadataManager().getMailId(item);
                        // The mail id is the table's primary key, so every item needs one, and two
                        // items sharing an id would also fail on insert; the SQLException rolls
                        // back an owned transaction.
                        if (mailId == null || mailId.isBlank()) {
                            throw new SQLException("Shared Admin Inbox item is missing a permanent mail ID.");
                        }

                        YamlConfiguration itemConfig = new YamlConfiguration();
                        itemConfig.set("item", item.clone());
                        insertItem.setString(1, mailId);
                        insertItem.setInt(2, index);
                        insertItem.setString(3,
                                MailItemStorageCodec.encodeAdminItemRowForStorage(itemConfig).saveToString());
                        insertItem.setLong(4, System.currentTimeMillis());
                        insertItem.executeUpdate();
                    }
                }
                if (scope.owned()) {
                    connection.commit();
                }
                // The config's revision is raised only after the writes and any owned commit
                // succeed, matching the stored value; a config loaded at 4 is stored as 5 and then
                // holds 5, so saving it again passes the check.
                config.set("mailboxgui.storage-revision",
                        config.getLong("mailboxgui.storage-revision", 0L) + 1L);
            } catch (SQLException | RuntimeException exception) {
                // On a shared connection nothing is rolled back here; the exception reaches
                // commitDeliveryOnce, whose rollback covers these writes.
                if (scope.owned()) {
                    rollbackQuietly(connection);
                }
                throw exception;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save " + storageType.name() + " Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not save Shared Admin Inbox data.", e);
        }
    }

    /**
     * Borrows the thread's delivery connection as not owned, or opens a new owned connection when
     * no delivery is running.
     */
    private ConnectionScope adminInboxConnection() throws SQLException {
        Connection shared = deliveryTransaction.get();
        return shared == null
                ? new ConnectionScope(openConnection(), true)
                : new ConnectionScope(shared, false);
    }

    /**
     * close() closes only owned connections, so leaving a try-with-resources block never closes
     * the delivery's shared connection.
     */
    private record ConnectionScope(Connection connection, boolean owned) implements AutoCloseable {
        @Override
        public void close() throws SQLException {
            if (owned) {
                connection.close();
            }
        }
    }

    @Override
    public void clearAdminInboxData() {
        // Always uses its own serializable transaction, even during a delivery.
        try (Connection connection = openConnection()) {
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            connection.setAutoCommit(false);
            try {
                // The unconditional bump makes any config loaded before the clear stale; a
                // revision of 5 becomes 6, so saving the old copy fails.
                advanceTombstone(connection, "admin-inbox");
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM mailboxgui_admin_inbox");
                    statement.executeUpdate("DELETE FROM mailboxgui_admin_inbox_meta");
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear " + storageType.name() + " Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not clear Shared Admin Inbox data.", e);
        }
    }

    @Override
    public void clearAllData() {
        try (Connection connection = openConnection()) {
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            connection.setAutoCommit(false);
            try {
                // Gathers every resource to tombstone: the fixed documents, every stored player
                // and every revision row except the admin inbox; the set removes duplicates so
                // each is bumped exactly once.
                Set<String> resources = new LinkedHashSet<>(List.of(
                        "mailboxgui_postoffice:mailboxes",
                        "mailboxgui_delayedmail:delayed-mail",
                        "mailboxgui_itemtemplates:itemtemplates",
                        "mailboxgui_scheduledmail:scheduled-mail-data",
                        "mailboxgui_networkdata:player-index"));
                try (Statement statement = connection.createStatement();
                     ResultSet rows = statement.executeQuery("SELECT uuid FROM mailboxgui_playerdata")) {
                    while (rows.next()) {
                        resources.add("mailboxgui_playerdata:" + rows.getString(1));
                    }
                }
                try (Statement statement = connection.createStatement();
                     ResultSet rows = statement.executeQuery(
                             "SELECT resource_id FROM mailboxgui_storage_revisions WHERE resource_id <> 'admin-inbox'")) {
                    while (rows.next()) {
                        resources.add(rows.getString(1));
                    }
                }
                for (String resource : resources) {
                    advanceTombstone(connection, resource);
                }
                // Admin inbox tables, the revision table and the backup tables are left as they
                // are; only document rows and delivery receipts are deleted.
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM mailboxgui_playerdata");
                    statement.executeUpdate("DELETE FROM mailboxgui_postoffice");
                    statement.executeUpdate("DELETE FROM mailboxgui_delayedmail");
                    statement.executeUpdate("DELETE FROM mailboxgui_itemtemplates");
                    statement.executeUpdate("DELETE FROM mailboxgui_scheduledmail");
                    statement.executeUpdate("DELETE FROM mailboxgui_networkdata");
                    // Deleting receipts means delivery ids recorded before the clear are no longer
                    // recognized by commitDeliveryOnce or hasCommittedDeliveryReceipt.
                    statement.executeUpdate("DELETE FROM mailboxgui_delivery_receipts");
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear " + storageType.name() + " storage before conversion copy.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably clear mailbox storage.", e);
        }
    }

    // Bumps the revision unconditionally so stale copies of a deleted resource can no longer be saved.
    private void advanceTombstone(Connection connection, String resource) throws SQLException {
        // A resource with no revision row gets one at 1; readers who saw it as absent, and so hold
        // 0, then fail the optimistic check.
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE mailboxgui_storage_revisions SET revision = revision + 1 WHERE resource_id = ?")) {
            update.setString(1, resource);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO mailboxgui_storage_revisions (resource_id, revision) VALUES (?, 1)")) {
            insert.setString(1, resource);
            insert.executeUpdate();
        }
    }

    /**
     * Each call must supply a new connection; every caller shown closes it with
     * try-with-resources, except the delivery connection, which stays open until
     * commitDeliveryOnce finishes.
     */
    protected abstract Connection openConnection() throws SQLException;

    private YamlConfiguration loadYamlRow(String table,
                                          String idColumn,
                                          String id,
                                          String sanitizer) {
        // During a delivery, the read runs on the delivery's connection so it sees writes the
        // delivery has not yet committed.
        Connection transaction = deliveryTransaction.get();
        if (transaction != null) {
            try {
                return loadYamlRow(transaction, table, idColumn, id, sanitizer);
            } catch (SQLException exception) {
                throw new IllegalStateException("Cannot load delivery destination.", exception);
            }
        }
        try (Connection connection = openConnection()) {
            return loadYamlRow(connection, table, idColumn, id, sanitizer);
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot load durable storage row " + table + ":" + id, exception);
        }
    }

    private YamlConfiguration loadYamlRow(Connection connection,
                                          String table,
                                          String idColumn,
                                          String id,
                                          String sanitizer) throws SQLException {
        String resource = table + ":" + id;
        // Both values come from scalar subqueries, so one row returns even when the document row
        // is absent; the YAML is then null while the revision still comes from the revision table,
        // so a tombstoned resource at revision 2 loads as an empty config stamped 2.
        String sql = "SELECT (SELECT yaml_data FROM " + table + " WHERE " + idColumn
                + " = ?) AS yaml_data, COALESCE((SELECT revision FROM mailboxgui_storage_revisions WHERE resource_id = ?), 0)"
                + " AS storage_revision";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            statement.setString(2, resource);
            try (ResultSet rows = statement.executeQuery()) {
                // If no row comes back at all, the result is an empty config at revision 0.
                if (!rows.next()) {
                    YamlConfiguration empty = new YamlConfiguration();
                    empty.set("mailboxgui.storage-revision", 0L);
                    return empty;
                }
                String yaml = rows.getString("yaml_data");
                String originalYaml = yaml;
                // Sanitizers rewrite the text before parsing, while the unsanitized original is
                // kept for validation.
                if ("player".equals(sanitizer)) {
                    yaml = PlayerDataYamlSanitizer.sanitize(plugin, yaml, resource);
                } else if ("template".equals(sanitizer)) {
                    yaml = ItemTemplateYamlSanitizer.sanitize(plugin, yaml, resource);
                }
                // Null YAML from an absent row parses to an empty config.
                YamlConfiguration config = loadYamlStrict(yaml);
                // Only player and delayed-mail documents hold encoded mail items, so only they are
                // decoded and checked against the original stored text.
                if ("mailboxgui_playerdata".equals(table) || "mailboxgui_delayedmail".equals(table)) {
                    MailItemStorageCodec.decodeFromStorage(config);
                    MailYamlLoadGuard.validateLoadedMail(originalYaml, config, resource);
                }
                // The stamp is the value the next saveYamlRow call for this document must match.
                config.set("mailboxgui.storage-revision", rows.getLong("storage_revision"));
                return config;
            }
        }
    }

    private void saveYamlRow(String table, String idColumn, String id, YamlConfiguration config) {
        // A config that was never loaded has no stamp and counts as revision 0, which only
        // succeeds when the resource has no revision row yet.
        long expected = config.getLong("mailboxgui.storage-revision", 0L);
        Connection transaction = deliveryTransaction.get();
        if (transaction != null) {
            try {
                saveYamlRowInTransaction(transaction, table, idColumn, id, config, expected);
                // Inside a delivery, the config shows the new revision at once, before the outer
                // transaction commits.
                config.set("mailboxgui.storage-revision", expected + 1L);
                return;
            } catch (SQLException exception) {
                throw new IllegalStateException("Cannot save delivery destination.", exception);
            }
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                saveYamlRowInTransaction(connection, table, idColumn, id, config, expected);
                connection.commit();
                // The config's revision moves only after a successful commit; on failure it keeps
                // the old value.
                config.set("mailboxgui.storage-revision", expected + 1L);
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot durably save storage row " + table + ":" + id, exception);
        }
    }

    private void saveYamlRowInTransaction(Connection connection,
                                          String table,
                                          String idColumn,
                                          String id,
                                          YamlConfiguration config,
                                          long expected) throws SQLException {
        // Player and delayed-mail documents are encoded with MailItemStorageCodec before saving;
        // the others are saved as plain YAML.
        String yamlData = "mailboxgui_playerdata".equals(table)
                || "mailboxgui_delayedmail".equals(table)
                ? MailItemStorageCodec.encodeForStorage(config).saveToString()
                : config.saveToString();
        // The revision check runs before the row is written, so a conflict throws and nothing is
        // written.
        advanceRevision(connection, table + ":" + id, expected);
        int changed;
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE " + table + " SET yaml_data = ?, updated_at = ? WHERE " + idColumn + " = ?")) {
            update.setString(1, yamlData);
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, id);
            changed = update.executeUpdate();
        }
        // An update that changes no row means the document is new, so it is inserted instead; the
        // revision row advanced just before guards this update-or-insert.
        if (changed == 0) {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table + " (" + idColumn + ", yaml_data, updated_at) VALUES (?, ?, ?)")) {
                insert.setString(1, id);
                insert.setString(2, yamlData);
                insert.setLong(3, System.currentTimeMillis());
                insert.executeUpdate();
            }
        }
    }

    @Override
    public boolean commitDeliveryOnce(String deliveryId, Runnable delivery) {
        if (deliveryId == null || deliveryId.isBlank() || delivery == null) {
            throw new IllegalArgumentException("A delivery identity and action are required.");
        }
        Connection existing = deliveryTransaction.get();
        if (existing != null) {
            Savepoint savepoint = null;
            // Records how many callbacks are already queued so a failed nested delivery can drop
            // only the ones it added.
            int notificationCount = commitNotifications.get().size();
            try {
                savepoint = existing.setSavepoint();
                boolean committed = deliveryInTransaction(existing, deliveryId, delivery);
                existing.releaseSavepoint(savepoint);
                return committed;
            } catch (SQLException | RuntimeException exception) {
                List<Runnable> pending = commitNotifications.get();
                // Clears the callbacks queued by the failed nested delivery so they never run
                // after the outer commit.
                pending.subList(notificationCount, pending.size()).clear();
                try {
                    if (savepoint != null) {
                        existing.rollback(savepoint);
                    }
                } catch (SQLException rollback) {
                    exception.addSuppressed(rollback);
                    // When the savepoint rollback fails, the nested writes may still sit in the
                    // outer transaction, so the outcome is reported as ambiguous.
                    throw new AmbiguousDeliveryCommitException(
                            "Cannot confirm nested delivery rollback for " + deliveryId, exception);
                }
                if (savepoint == null) {
                    throw new AmbiguousDeliveryCommitException(
                            "Cannot establish nested delivery rollback for " + deliveryId, exception);
                }
                // After a clean savepoint rollback, the nested delivery certainly left no trace
                // and the outer transaction can carry on.
                throw new IllegalStateException("Cannot record nested delivery.", exception);
            }
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            boolean commitAttempted = false;
            try {
                // Binding the connection makes every storage call made by the delivery on this
                // thread join this transaction.
                deliveryTransaction.set(connection);
                commitNotifications.set(new ArrayList<>());
                boolean committed = deliveryInTransaction(connection, deliveryId, delivery);
                // Set just before commit(), because an exception thrown by commit itself leaves
                // unknown whether the server applied it.
                commitAttempted = true;
                connection.commit();
                List<Runnable> notifications = commitNotifications.get();
                // The thread binding is cleared before callbacks run, so storage calls they make
                // open their own connections and afterCommit runs immediately.
                deliveryTransaction.remove();
                commitNotifications.remove();
                for (Runnable notification : notifications) {
                    try {
                        notification.run();
                    } catch (RuntimeException exception) {
                        if (plugin != null) {
                            plugin.getLogger().warning("Post-commit mail notification failed: "
                                    + exception.getMessage());
                        }
                    }
                }
                return committed;
            } catch (SQLException | RuntimeException exception) {
                boolean rollbackConfirmed = false;
                try {
                    connection.rollback();
                    rollbackConfirmed = true;
                } catch (SQLException rollback) {
                    exception.addSuppressed(rollback);
                }
                // A failure before commit with a confirmed rollback rethrows the original
                // exception, meaning the delivery was not recorded; any other case is reported as
                // ambiguous.
                if (commitAttempted || !rollbackConfirmed) {
                    throw new AmbiguousDeliveryCommitException(
                            "Delivery commit outcome is unknown for " + deliveryId, exception);
                }
                throw exception;
            } finally {
                // Clears the thread binding on every path, so a later call on the same thread
                // never reuses a finished connection.
                deliveryTransaction.remove();
                commitNotifications.remove();
            }
        } catch (SQLException exception) {
            // Failure to open the connection, switch off auto-commit or close it is also reported
            // as an ambiguous outcome.
            throw new AmbiguousDeliveryCommitException(
                    "Cannot confirm delivery commit/connection closure for " + deliveryId, exception);
        }
    }

    @Override
    public Boolean hasCommittedDeliveryReceipt(String deliveryId) {
        if (deliveryId == null || deliveryId.isBlank()) {
            throw new IllegalArgumentException("A delivery identity is required.");
        }
        try (Connection connection = openConnection();
             PreparedStatement lookup = connection.prepareStatement(
                     "SELECT 1 FROM mailboxgui_delivery_receipts WHERE delivery_id = ?")) {
            lookup.setString(1, deliveryId);
            try (ResultSet rows = lookup.executeQuery()) {
                return rows.next();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot confirm delivery receipt " + deliveryId, exception);
        }
    }

    @Override
    public void afterCommit(Runnable notification) {
        if (notification == null) {
            return;
        }
        List<Runnable> pending = commitNotifications.get();
        if (pending == null) {
            notification.run();
        } else {
            pending.add(notification);
        }
    }

    /**
     * The receipt is checked, then inserted before the delivery runs; two concurrent deliveries
     * with the same id conflict on the receipt's primary key, so at most one commits.
     */
    private boolean deliveryInTransaction(Connection connection, String deliveryId, Runnable delivery)
            throws SQLException {
        try (PreparedStatement lookup = connection.prepareStatement(
                "SELECT 1 FROM mailboxgui_delivery_receipts WHERE delivery_id = ?")) {
            lookup.setString(1, deliveryId);
            try (ResultSet rows = lookup.executeQuery()) {
                if (rows.next()) {
                    return false;
                }
            }
        }
        try (PreparedStatement receipt = connection.prepareStatement(
                "INSERT INTO mailboxgui_delivery_receipts (delivery_id, committed_at) VALUES (?, ?)")) {
            receipt.setString(1, deliveryId);
            receipt.setLong(2, System.currentTimeMillis());
            receipt.executeUpdate();
        }
        // An exception from the delivery propagates, and the caller's rollback removes the receipt
        // together with any partial writes.
        delivery.run();
        return true;
    }

    // Optimistic lock: the stored revision must still match the one the caller loaded.
    private void advanceRevision(Connection connection, String resource, long expected) throws SQLException {
        // A negative revision, or one at Long.MAX_VALUE that could not be incremented, is rejected
        // before any SQL runs.
        if (expected < 0L || expected == Long.MAX_VALUE) {
            throw new IllegalStateException("Invalid storage revision for " + resource);
        }
        // Compare-and-increment: an expected value of 3 with a stored value of 3 moves it to 4 and
        // succeeds; any other stored value changes no row.
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE mailboxgui_storage_revisions SET revision = revision + 1 WHERE resource_id = ? AND revision = ?")) {
            update.setString(1, resource);
            update.setLong(2, expected);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        // A nonzero expectation that did not match means another writer moved the revision or
        // deleted it, so the caller must reload.
        if (expected != 0L) {
            throw new IllegalStateException("Storage revision conflict for " + resource
                    + "; reload before retrying.");
        }
        // An expectation of 0 with no row inserts revision 1; if a row already exists, for example
        // at 2 or inserted concurrently, the primary key rejects the insert and it is reported as
        // a conflict.
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO mailboxgui_storage_revisions (resource_id, revision) VALUES (?, 1)")) {
            insert.setString(1, resource);
            insert.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Storage revision conflict for " + resource
                    + "; reload before retrying.", exception);
        }
    }

    /**
     * Null or blank text becomes an empty config, while text that fails to parse throws so it can
     * never be saved back as an empty document.
     */
    private YamlConfiguration loadYamlStrict(String yamlData) {
        YamlConfiguration config = new YamlConfiguration();
        if (yamlData == null || yamlData.isBlank()) {
            return config;
        }

        try {
            config.loadFromString(yamlData);
            return config;
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().severe("Failed to parse " + storageType.name() + " mailbox YAML.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException(
                    "Malformed mailbox YAML; refusing to replace stored data with an empty mailbox.", e);
        }
    }

    /**
     * Rollback errors are swallowed so the exception that triggered the rollback is the one that
     * propagates.
     */
    private void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }

        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Pairs each item row's mail id with its decoded stack, in load order.
     */
    private record ItemRow(String mailId, ItemStack item) {
    }
}
