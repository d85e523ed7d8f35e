/*
 * Supplies MySQL connections built from the storage settings to the shared JDBC provider base, and
 * offers a separate check that logs in and creates the plugin's eight tables. The check reports
 * each step through an optional text callback. It records the current stage so that a SQLException
 * can be reported as a failure while connecting or while creating tables. The outcome comes back
 * as a MysqlConnectionValidationResult instead of being thrown. Each call to openConnection opens
 * a new connection, which the caller must close.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

public class MysqlMailStorageProvider extends AbstractJdbcMailStorageProvider {

    public MysqlMailStorageProvider(MailboxGUIPlugin plugin, StorageSettings storageSettings) {
        super(plugin, storageSettings, StorageType.MYSQL);
    }

    /**
     * Runs a full login and table setup in one pass, returning success only after every CREATE
     * statement has run and the connection has been closed.
     */
    public MysqlConnectionValidationResult validateConnectionAndTables(Consumer<String> progress) {
        // Starts as the connecting stage so that a failure in openConnection or createStatement is
        // reported as such, for example "Failed while connecting to database: Access denied".
        String stage = "connecting to database";
        try {
            sendProgress(progress, "Connecting to MySQL database...");
            sendProgress(progress, "Logging in to MySQL database...");
            // Try-with-resources closes the statement and connection on both the success return
            // and an exception, which then reaches the outer catch.
            try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
                sendProgress(progress, "MySQL login successful.");

                // Switched only after login succeeds, so any SQLException from the statements
                // below reads "Failed while creating tables: ...".
                stage = "creating tables";
                sendProgress(progress, "Creating MySQL tables if needed...");
                // IF NOT EXISTS makes the check repeatable; existing tables are left as they are
                // even if their columns differ. The uuid column's 36 characters fit a UUID in its
                // hyphenated text form.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_playerdata (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_postoffice (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_delayedmail (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_itemtemplates (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_scheduledmail (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_networkdata (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "yaml_data LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                // Unlike the YAML blob tables, this table holds version and revision counters
                // keyed by id.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_admin_inbox_meta (" +
                        "id VARCHAR(64) PRIMARY KEY, " +
                        "data_version INT NOT NULL, " +
                        "last_modified_at BIGINT NOT NULL, " +
                        "revision BIGINT NOT NULL)");
                // Keyed by a 36-character mail_id, with an integer ordinal_index and the item's
                // YAML stored alongside each row.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailboxgui_admin_inbox (" +
                        "mail_id VARCHAR(36) PRIMARY KEY, " +
                        "ordinal_index INT NOT NULL, " +
                        "item_yaml LONGTEXT NOT NULL, " +
                        "updated_at BIGINT NOT NULL)");
                sendProgress(progress, "MySQL tables are ready.");
                return MysqlConnectionValidationResult.success();
            }
        } catch (SQLException exception) {
            // Only SQLException is turned into a failure result; runtime exceptions, including any
            // thrown by the progress callback, still propagate.
            return MysqlConnectionValidationResult.failure("Failed while " + stage + ": " + exception.getMessage());
        }
    }

    /**
     * A null callback silently drops messages, so callers that need no progress output can pass
     * null.
     */
    private void sendProgress(Consumer<String> progress, String message) {
        if (progress != null) {
            progress.accept(message);
        }
    }

    @Override
    protected Connection openConnection() throws SQLException {
        String url = "jdbc:mysql://"
                + storageSettings.getMysqlHost()
                + ":"
                + storageSettings.getMysqlPort()
                + "/"
                + storageSettings.getMysqlDatabase()
                + "?useSSL="
                + storageSettings.isMysqlUseSsl()
                + "&allowPublicKeyRetrieval=true"
                + "&characterEncoding=utf8";
        return DriverManager.getConnection(
                url,
                storageSettings.getMysqlUsername(),
                storageSettings.getMysqlPassword()
        );
    }

    /**
     * Immutable result whose message is either the fixed success text or the failure text passed
     * to failure().
     */
    public static class MysqlConnectionValidationResult {
        private final boolean successful;
        private final String message;

        /**
         * Private so that instances come only from the success and failure factories.
         */
        private MysqlConnectionValidationResult(boolean successful, String message) {
            this.successful = successful;
            this.message = message;
        }

        public static MysqlConnectionValidationResult success() {
            return new MysqlConnectionValidationResult(true, "MySQL connection successful.");
        }

        public static MysqlConnectionValidationResult failure(String message) {
            return new MysqlConnectionValidationResult(false, message);
        }

        public boolean isSuccessful() {
            return successful;
        }

        public String getMessage() {
            return message;
        }
    }
}
