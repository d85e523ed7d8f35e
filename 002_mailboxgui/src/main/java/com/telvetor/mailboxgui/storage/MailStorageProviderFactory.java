/*
 * Builds the mail storage backend for the plugin by matching a storage type to its provider class,
 * passing the same plugin and settings to each.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

public final class MailStorageProviderFactory {
    private MailStorageProviderFactory() {
    }

    public static MailStorageProvider create(MailboxGUIPlugin plugin, StorageSettings storageSettings, StorageType storageType) {
        // A null type falls back to YAML here, unlike the SQLITE fallback that
        // StorageType.fromConfig uses.
        StorageType resolvedType = storageType != null ? storageType : StorageType.YAML;
        return switch (resolvedType) {
            case YAML -> new YamlMailStorageProvider(plugin, storageSettings);
            case SQLITE -> new SqliteMailStorageProvider(plugin, storageSettings);
            case MYSQL -> new MysqlMailStorageProvider(plugin, storageSettings);
        };
    }
}
