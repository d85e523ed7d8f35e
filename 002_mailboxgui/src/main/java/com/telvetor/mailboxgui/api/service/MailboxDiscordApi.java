package com.telvetor.mailboxgui.api.service;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Command boundary of the Discord integration. Callers supply the player or console
 * sender context together with the complete argument vector.
 */
public interface MailboxDiscordApi {

    /**
     * Snapshot of the current Discord integration state.
     * @param available Whether the integration API is active.
     * @param playerCommandsEnabled Whether player commands may be used.
     * @param discordConnected Whether a Discord session is currently connected.
     * @param linkingAvailable Whether account linking is currently available.
     * @param version Integration version.
     * @param backendId Backend identifier.
     * @param integrationProtocol Integration protocol version.
     */
    record Status(
            boolean available,
            boolean playerCommandsEnabled,
            boolean discordConnected,
            boolean linkingAvailable,
            String version,
            String backendId,
            int integrationProtocol) {

        public Status(boolean available, boolean playerCommandsEnabled, boolean discordConnected,
                      boolean linkingAvailable, String version, String backendId) {
            // The six-argument form fixes integrationProtocol at 1, matching the interface
            // default.
            this(available, playerCommandsEnabled, discordConnected, linkingAvailable, version, backendId, 1);
        }
    }

    /**
     * Command execution request.
     * @param playerId Acting player identifier, or null for console.
     * @param name Name of the acting player or console sender.
     * @param locale Locale for responses.
     * @param commandLocale Command locale.
     * @param console Whether the acting sender is the console.
     * @param admin Whether the acting sender is an administrator.
     * @param arguments Complete argument vector.
     * @param permissions Permissions of the acting sender.
     */
    record Request(
            UUID playerId,
            String name,
            String locale,
            String commandLocale,
            boolean console,
            boolean admin,
            List<String> arguments,
            Set<String> permissions) {

        public Request(UUID playerId, String name, String locale, String commandLocale, boolean console,
                       boolean admin, List<String> arguments, Set<String> permissions) {
            // Null name becomes empty and null locales become "en" before the length checks, so
            // the checks never see null.
            name = name == null ? "" : name;
            locale = locale == null ? "en" : locale;
            commandLocale = commandLocale == null ? "en" : commandLocale;
            // List.copyOf and Set.copyOf throw NullPointerException on a null collection or null
            // element, so arguments and permissions must be non-null with no null entries.
            arguments = List.copyOf(arguments);
            permissions = Set.copyOf(permissions);
            // Exactly one actor kind is allowed: console requires a null playerId, and a player
            // requires a non-null one.
            if (console == (playerId != null)) throw new IllegalArgumentException("invalid-actor");
            // Size caps: name up to 64 chars, each locale up to 32, at most 32 arguments of up to
            // 512 chars, at most 64 permissions of up to 128 chars; any excess throws.
            if (name.length() > 64 || locale.length() > 32 || commandLocale.length() > 32
                    || arguments.size() > 32) throw new IllegalArgumentException("oversized-command-request");
            if (arguments.stream().anyMatch(value -> value.length() > 512)) {
                throw new IllegalArgumentException("oversized-command-request");
            }
            if (permissions.size() > 64 || permissions.stream().anyMatch(value -> value.length() > 128)) {
                throw new IllegalArgumentException("oversized-command-request");
            }
            // Fields are assigned from the normalized copies, not the raw parameters.
            this.playerId = playerId;
            this.name = name;
            this.locale = locale;
            this.commandLocale = commandLocale;
            this.console = console;
            this.admin = admin;
            this.arguments = arguments;
            this.permissions = permissions;
        }
    }

    /**
     * Command execution response.
     * @param lines Response lines to send to the requesting sender.
     * @param successful Whether the command completed without error.
     */
    record Response(List<String> lines, boolean successful) {
        /**
         * Copies lines into an immutable list; a null list or null line throws.
         */
        public Response { lines = List.copyOf(lines); }
    }

    /** Returns the latest integration status. */
    Status getStatus();

    /** Returns the integration protocol version; 1 by default. */
    default int integrationProtocol() { return 1; }

    /** Executes a command and returns the response asynchronously. */
    CompletionStage<Response> execute(Request request);

    /** Returns tab-completion suggestions for the supplied command arguments. */
    List<String> complete(Request request);

    /** Whether the request may receive a recovery payload; false by default. */
    default boolean allowsRecoveryPayload(Request request) { return false; }

    /** Refreshes network state; does nothing by default. */
    default void refreshNetworkState() {}
}
