/*
 * Works out which Bukkit-style server platform the plugin is running on and returns that as an
 * immutable result holding the platform, a display name and the Bukkit version string. detect
 * reads the server's name, version and Bukkit version once and lowercases them together. It then
 * tests keywords and marker classes in a fixed order, and the first match decides the platform.
 * The result's family checks group the enum values so callers can branch without listing each
 * platform.
 */
package com.telvetor.mailboxgui.util;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerPlatformDetector {

    private ServerPlatformDetector() {
    }

    public static ServerPlatformInfo detect(JavaPlugin plugin) {
        // A missing plugin or server gives UNKNOWN with placeholder strings instead of throwing.
        if (plugin == null || plugin.getServer() == null) {
            return new ServerPlatformInfo(ServerPlatform.UNKNOWN, "Unknown Server", "unknown");
        }

        Server server = plugin.getServer();
        String serverName = safe(server.getName(), "Unknown Server");
        String serverVersion = safe(server.getVersion(), "");
        String bukkitVersion = safe(server.getBukkitVersion(), "");
        // Lowercasing makes the keyword tests case-insensitive, so a server named "Paper" matches
        // "paper".
        String combined = (serverName + " " + serverVersion + " " + bukkitVersion).toLowerCase();

        // The first match wins, so narrower keywords are tested before broader ones; text
        // containing both "paper" and "bukkit" ends up PAPER, not BUKKIT.
        if (combined.contains("purpur") || classExists("org.purpurmc.purpur.PurpurConfig")) {
            return new ServerPlatformInfo(ServerPlatform.PURPUR, buildDisplayName("Purpur", bukkitVersion), bukkitVersion);
        }
        if (combined.contains("paper")
                || classExists("io.papermc.paper.configuration.Configuration")
                || classExists("com.destroystokyo.paper.PaperConfig")) {
            return new ServerPlatformInfo(ServerPlatform.PAPER, buildDisplayName("Paper", bukkitVersion), bukkitVersion);
        }
        if (combined.contains("spigot")) {
            return new ServerPlatformInfo(ServerPlatform.SPIGOT, buildDisplayName("Spigot", bukkitVersion), bukkitVersion);
        }
        if (combined.contains("craftbukkit") || combined.contains("bukkit")) {
            return new ServerPlatformInfo(ServerPlatform.BUKKIT, buildDisplayName("Bukkit", bukkitVersion), bukkitVersion);
        }
        // An unmatched server keeps its own reported name in the display name.
        return new ServerPlatformInfo(ServerPlatform.UNKNOWN, buildDisplayName(serverName, bukkitVersion), bukkitVersion);
    }

    private static boolean classExists(String className) {
        try {
            // Passing false loads the class without initializing it, so the probe runs no static
            // initializers; any Throwable, including linkage errors, counts as absent.
            Class.forName(className, false, ServerPlatformDetector.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * For example, "Paper" with a blank version gives just "Paper", and with a version v it gives
     * "Paper v".
     */
    private static String buildDisplayName(String platformName, String bukkitVersion) {
        String safePlatform = safe(platformName, "Unknown Server");
        if (bukkitVersion == null || bukkitVersion.isBlank()) {
            return safePlatform;
        }
        return safePlatform + " " + bukkitVersion;
    }

    /**
     * Null or whitespace-only input returns the fallback, and anything else is returned trimmed.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    public enum ServerPlatform {
        PURPUR,
        PAPER,
        SPIGOT,
        BUKKIT,
        UNKNOWN
    }

    public static final class ServerPlatformInfo {
        private final ServerPlatform platform;
        private final String displayName;
        private final String minecraftVersion;

        /**
         * Inputs are normalized again here, so the getters never return null or blank strings.
         */
        private ServerPlatformInfo(ServerPlatform platform, String displayName, String minecraftVersion) {
            this.platform = platform == null ? ServerPlatform.UNKNOWN : platform;
            this.displayName = safe(displayName, "Unknown Server");
            this.minecraftVersion = safe(minecraftVersion, "unknown");
        }

        public ServerPlatform getPlatform() {
            return platform;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getMinecraftVersion() {
            return minecraftVersion;
        }

        public boolean isPurpur() {
            return platform == ServerPlatform.PURPUR;
        }

        public boolean isPaperFamily() {
            return platform == ServerPlatform.PURPUR || platform == ServerPlatform.PAPER;
        }

        /**
         * Every platform except UNKNOWN answers true.
         */
        public boolean isSpigotFamily() {
            return platform == ServerPlatform.PURPUR
                    || platform == ServerPlatform.PAPER
                    || platform == ServerPlatform.SPIGOT
                    || platform == ServerPlatform.BUKKIT;
        }
    }
}
