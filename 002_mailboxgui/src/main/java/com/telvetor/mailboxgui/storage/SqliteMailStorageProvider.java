/*
 * Provides the SQLite variant of the JDBC provider. Its database file comes from an optional
 * constructor argument, falling back to the settings. Before delegating to the base initialization
 * it creates the file's parent folder.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SqliteMailStorageProvider extends AbstractJdbcMailStorageProvider {
    /**
     * Null means the file configured in the storage settings is used.
     */
    private final File explicitSqliteFile;

    public SqliteMailStorageProvider(MailboxGUIPlugin plugin, StorageSettings storageSettings) {
        this(plugin, storageSettings, null);
    }

    public SqliteMailStorageProvider(MailboxGUIPlugin plugin, StorageSettings storageSettings, File explicitSqliteFile) {
        super(plugin, storageSettings, StorageType.SQLITE);
        this.explicitSqliteFile = explicitSqliteFile;
    }

    @Override
    public void initialize() {
        File sqliteFile = getSqliteFile();
        // A null file, or one without a parent directory, skips folder creation.
        File parent = sqliteFile != null ? sqliteFile.getParentFile() : null;
        // A failed mkdirs is only logged; base initialization still runs and will fail later if
        // the folder is truly missing.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().severe("Could not create SQLite data folder: " + parent.getPath());
        }
        super.initialize();
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // The resolved file must be non-null here, since this method has no null check of its own.
        return DriverManager.getConnection("jdbc:sqlite:" + getSqliteFile().getPath());
    }

    private File getSqliteFile() {
        return explicitSqliteFile == null ? storageSettings.getSqliteFile() : explicitSqliteFile;
    }
}
