/*
 * Runs the update commands against a local HTTP server at BASE, which serves a JSON release feed
 * for version 99.0.0 and a jar at the feed's fileUrl. The commands follow a fixed order:
 * updatecheck reports the version, update prepares, and only update confirm downloads and stages
 * the jar in plugins/update. jar() builds the download in memory from a plugin.yml with a chosen
 * name, an edition file and the plug-in's compiled main class. This lets the same flow be fed a
 * jar that names another plug-in.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** /mba updatecheck, /mba update and /mba update confirm against the update endpoint the build names (this machine). */
class UpdateCheckTest extends ServerTestBase {

    private static final String BASE = "http://127.0.0.1:18765/mailboxgui/";
    private HttpServer http;

    private String consoleSees(String line) {
        server.getConsoleSender().clearReceivedMessages();
        console(line);
        StringBuilder text = new StringBuilder();
        server.getConsoleSender().getReceivedMessages().forEach(m -> text.append(ChatColor.stripColor(m)).append('\n'));
        return text.toString();
    }

    /** Serves the release feed and the jar it points at, as the update site does. */
    private void serve(byte[] jar) throws Exception {
        String feed = "{\"product\":\"MailboxGUI\",\"edition\":\"free\",\"channel\":\"release\",\"api\":\"2\","
                + "\"latestVersion\":\"99.0.0\",\"title\":\"Big release\",\"fileUrl\":\"" + BASE + "MailboxGUI-99.0.0.jar\"}";
        // Binds loopback on the fixed port in BASE, which must therefore be free; stopHttp()
        // releases it after each test.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
        http.createContext("/mailboxgui/update.json", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of 0 selects chunked encoding, so the feed needs no length up front;
            // closing the exchange ends the body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(feed.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        http.createContext("/mailboxgui/MailboxGUI-99.0.0.jar", exchange -> {
            // Sent with its exact length so the staged bytes can be compared one for one.
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        http.start();
    }

    private static byte[] jar(String pluginName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            // Only the name differs between the accepted and the refused jar; version and main
            // class match the feed and the plug-in.
            out.write(("name: " + pluginName + "\nversion: 99.0.0\nmain: com.telvetor.mailboxgui.MailboxGUIPlugin\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("mailboxgui-edition.properties"));
            out.write("edition=free\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("com/telvetor/mailboxgui/MailboxGUIPlugin.class"));
            // Reads the compiled class from target/classes, so the build must have run first.
            out.write(Files.readAllBytes(Path.of("target/classes/com/telvetor/mailboxgui/MailboxGUIPlugin.class")));
        }
        return bytes.toByteArray();
    }

    @AfterEach
    void stopHttp() {
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    void checksPreparesAndStagesTheUpdate() throws Exception {
        byte[] jar = jar("MailboxGUI");
        serve(jar);
        start();
        String check = consoleSees("mba updatecheck");
        assertTrue(check.contains("Latest version: 99.0.0") && check.contains("Run /mba update to prepare the update."), check);
        assertTrue(consoleSees("mba update").contains("Run /mba update confirm to download it."));
        assertTrue(consoleSees("mba update confirm").contains("The update was downloaded and staged."));
        // The staged file is named after the plug-in, and its bytes must equal the served jar.
        assertArrayEquals(jar, Files.readAllBytes(serverDir.resolve("plugins/update/MailboxGUI.jar")));
    }

    /** Confirm needs a prepared update; a download that is not this plug-in is never staged. */
    @Test
    void refusesWithoutPreparationAndAForeignJar() throws Exception {
        serve(jar("OtherPlugin"));
        start();
        // Confirm before update is refused; after update, a jar naming another plug-in is rejected
        // and nothing is staged.
        assertTrue(consoleSees("mba update confirm").contains("Run /mba update first."));
        consoleSees("mba update");
        assertTrue(consoleSees("mba update confirm").contains("was not a valid MailboxGUI plugin jar"));
        assertFalse(Files.exists(serverDir.resolve("plugins/update/MailboxGUI.jar")));
    }
}
