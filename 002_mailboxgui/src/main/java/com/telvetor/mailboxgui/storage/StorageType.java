/*
 * Turns a configured storage name into a storage type, falling back to SQLITE when the name is
 * missing or unknown.
 */
package com.telvetor.mailboxgui.storage;

import java.util.Locale;

public enum StorageType {
    YAML,
    SQLITE,
    MYSQL;

    public static StorageType fromConfig(String input) {
        if (input == null || input.isBlank()) {
            return SQLITE;
        }

        try {
            // Trimming and root-locale upper-casing let " mysql " match MYSQL.
            return StorageType.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return SQLITE;
        }
    }
}
