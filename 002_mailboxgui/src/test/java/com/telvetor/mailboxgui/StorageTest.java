/*
 * Exercises the storage back ends through start-up and the convert console command. The tests
 * cover a round trip from the default SQLite through YAML into MySQL followed by a restart on
 * MySQL, a fallback to SQLite when MySQL cannot be reached at start, and refusal of a conversion
 * to the current type or to an unreachable server. Mail sent before a change is counted afterwards
 * through the mailbox manager, and configuredType() reads storage.type back from config.yml to
 * show what a conversion or fallback saved. closedPort() supplies a MySQL port with nothing
 * listening.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.storage.StorageType;

import standin.StandInServer;

/** Storage YAML, SQLite and MySQL (the MariaDB on 127.0.0.1:3306, database test), conversion and its refusals. */
class StorageTest extends ServerTestBase {

    /**
     * Used only by the test itself, to count and clean the tables the plug-in creates.
     */
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test";

    private String consoleSees(String line) {
        server.getConsoleSender().clearReceivedMessages();
        console(line);
        StringBuilder text = new StringBuilder();
        server.getConsoleSender().getReceivedMessages().forEach(m -> text.append(ChatColor.stripColor(m)).append('\n'));
        return text.toString();
    }

    private long bobsMail() {
        return Arrays.stream(plugin.getMailboxManager().getMailboxData(StandInServer.offlineUuid("Bob")).getInboxContents())
                .filter(Objects::nonNull).count();
    }

    private String configuredType() {
        return YamlConfiguration.loadConfiguration(serverDir.resolve("plugins/MailboxGUI/config.yml").toFile()).getString("storage.type");
    }

    /**
     * Binds an ephemeral loopback port and closes it on return, so the number is free but nothing
     * listens and connections are refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Drops every table the plug-in made in the test database, so no run sees another's data. */
    private static void dropMysqlTables() throws Exception {
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", ""); Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            // The backslash escapes the underscore, which LIKE otherwise treats as a one-character
            // wildcard, so only names with the literal prefix match.
            try (ResultSet rows = statement.executeQuery("SHOW TABLES LIKE 'mailboxgui\\_%'")) {
                while (rows.next()) {
                    tables.add(rows.getString(1));
                }
            }
            // Names are collected before any drop, because running another statement on the same
            // Statement closes its open ResultSet.
            for (String table : tables) {
                statement.executeUpdate("DROP TABLE `" + table + "`");
            }
        }
    }

    @Test
    void convertsSqliteToYamlToMysqlAndKeepsTheMail() throws Exception {
        // Dropped before and after, so leftovers from an earlier run cannot change the row count
        // below.
        dropMysqlTables();
        try {
            start(config -> config.set("storage.mysql.database", "test"));
            join("Bob", false);
            console("mba sl Bob 'Kept across storages'");
            // Conversion rewrites storage.type in config.yml and writes one YAML file per player
            // under data/playerdata.
            assertTrue(consoleSees("mba convert YAML").contains("Storage reloaded. Active storage: YAML"));
            assertEquals("YAML", configuredType());
            assertTrue(new File(serverDir.toFile(), "plugins/MailboxGUI/data/playerdata/" + StandInServer.offlineUuid("Bob") + ".yml").isFile());
            console("mba convert MYSQL");
            assertTrue(consoleSees("mba convert current").contains("Active storage: MYSQL"));
            try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
                    ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM mailboxgui_playerdata")) {
                rows.next();
                assertEquals(1, rows.getInt(1));
            }
            // A restart with MYSQL configured shows the mail is read back from the converted
            // tables.
            server.stop();
            start(config -> {
                config.set("storage.type", "MYSQL");
                config.set("storage.mysql.database", "test");
            });
            assertEquals(StorageType.MYSQL, plugin.getStorageProvider().getStorageType());
            assertEquals(1, bobsMail());
        } finally {
            if (server != null) {
                server.stop();
            }
            dropMysqlTables();
        }
    }

    @Test
    void unreachableMysqlAtStartFallsBackToSqlite() throws Exception {
        // The configured MySQL port refuses connections, yet start must enable the plug-in, switch
        // to SQLite and save that type.
        int port = closedPort();
        start(config -> {
            config.set("storage.type", "MYSQL");
            config.set("storage.mysql.port", port);
        });
        assertTrue(plugin.isEnabled());
        assertEquals(StorageType.SQLITE, plugin.getStorageProvider().getStorageType());
        assertEquals("SQLITE", configuredType());
        join("Bob", false);
        console("mba sl Bob 'Still delivered'");
        assertEquals(1, bobsMail());
    }

    /** Refused: the same type and an unreachable MySQL target. */
    @Test
    void conversionRefusals() throws Exception {
        int port = closedPort();
        start(config -> config.set("storage.mysql.port", port));
        join("Bob", false);
        console("mba sl Bob 'Stays in SQLite'");
        assertTrue(consoleSees("mba convert SQLITE").contains("Storage is already SQLITE."));
        // A failed conversion keeps SQLite both active and configured, and the mail already stored
        // remains.
        String unreachable = consoleSees("mba convert MYSQL");
        assertTrue(unreachable.contains("Storage conversion failed.") && unreachable.contains("Storage remains SQLITE."), unreachable);
        assertEquals("SQLITE", configuredType());
        assertEquals(1, bobsMail());
    }
}
