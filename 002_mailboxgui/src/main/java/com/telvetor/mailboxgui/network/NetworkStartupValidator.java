/*
 * Checks at startup that network mode can run. When network mode is enabled, it needs shared MySQL
 * storage that is reachable and has its tables, and a Redis server that accepts the configured
 * password and database and answers PING. validate runs the storage check and then the Redis
 * check. It collects each failure message into one list and returns it in a ValidationResult. The
 * Redis check uses a short-lived probe client that writes raw protocol commands over a plain or
 * TLS socket and closes it afterwards.
 */
package com.telvetor.mailboxgui.network;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.storage.MysqlMailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageSettings;
import com.telvetor.mailboxgui.storage.StorageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class NetworkStartupValidator {

    private final MailboxGUIPlugin plugin;
    private final NetworkSettings networkSettings;
    private final StorageSettings storageSettings;

    public NetworkStartupValidator(MailboxGUIPlugin plugin, NetworkSettings networkSettings, StorageSettings storageSettings) {
        this.plugin = plugin;
        this.networkSettings = networkSettings;
        this.storageSettings = storageSettings;
    }

    public ValidationResult validate() {
        // Disabled or absent settings count as success, so a single-server setup skips every
        // check, including both connections.
        if (networkSettings == null || !networkSettings.isEnabled()) {
            return ValidationResult.success();
        }

        List<String> errors = new ArrayList<String>();
        // Both checks run even when the first one fails, so one startup can report a storage error
        // and a Redis error together.
        validateSharedStorage(errors);
        validateRedis(errors);

        if (errors.isEmpty()) {
            // The notice is added only when neither check produced an error.
            plugin.addStartupNotice("Network mode validated for server '" + networkSettings.getServerId() + "'.");
            return ValidationResult.success();
        }

        return ValidationResult.failure(errors);
    }

    /**
     * Stops at the first failed condition, tested in this order: settings loaded, shared storage
     * still required, storage type MySQL, then a live connection and table check. So this method
     * adds at most one message.
     */
    private void validateSharedStorage(List<String> errors) {
        if (storageSettings == null) {
            errors.add("Network mode is enabled, but storage settings could not be loaded.");
            return;
        }

        if (!networkSettings.isRequireSharedStorage()) {
            errors.add("network.require-shared-storage must remain true when network mode is enabled.");
            return;
        }

        if (storageSettings.getStorageType() != StorageType.MYSQL) {
            errors.add("Network mode requires shared MySQL/MariaDB storage. Current storage type is "
                    + storageSettings.getStorageType().name() + ".");
            return;
        }

        // A provider is built here only for the check. Its progress messages reach the log only
        // when network debug is on.
        MysqlMailStorageProvider mysqlProvider = new MysqlMailStorageProvider(plugin, storageSettings);
        MysqlMailStorageProvider.MysqlConnectionValidationResult result = mysqlProvider.validateConnectionAndTables(message -> {
            if (networkSettings.isDebugEnabled()) {
                plugin.getLogger().info("[Network] " + message);
            }
        });

        if (!result.isSuccessful()) {
            errors.add("Network mode requires a valid MySQL/MariaDB connection. " + result.getMessage());
        }
    }

    private void validateRedis(List<String> errors) {
        if (networkSettings.getRedisHost() == null || networkSettings.getRedisHost().isBlank()) {
            errors.add("Network mode requires redis.host in network/config.yml.");
            return;
        }

        // NetworkSettings replaces only non-positive ports, so a configured 70000 gets this far
        // and is rejected here.
        if (networkSettings.getRedisPort() <= 0 || networkSettings.getRedisPort() > 65535) {
            errors.add("Network mode requires a valid redis.port in network/config.yml.");
            return;
        }

        // try-with-resources closes the socket whether the exchange succeeds or throws.
        try (RedisProbeClient redis = new RedisProbeClient(networkSettings)) {
            redis.connect();
            // AUTH is sent before SELECT and PING because a password-protected server refuses
            // other commands until the client authenticates.
            if (networkSettings.getRedisPassword() != null && !networkSettings.getRedisPassword().isBlank()) {
                redis.sendCommand("AUTH", networkSettings.getRedisPassword());
                redis.expectOkOrSimple("Redis authentication failed.");
            }
            // A new connection already uses database 0, so SELECT is sent only for higher indexes.
            if (networkSettings.getRedisDatabase() > 0) {
                redis.sendCommand("SELECT", String.valueOf(networkSettings.getRedisDatabase()));
                redis.expectOkOrSimple("Redis database selection failed.");
            }
            redis.sendCommand("PING");
            redis.expectPong();
        } catch (IOException e) {
            errors.add("Network mode requires Redis, but Redis validation failed: " + e.getMessage());
        }
    }

    public static class ValidationResult {
        private final boolean successful;
        private final List<String> errors;

        private ValidationResult(boolean successful, List<String> errors) {
            this.successful = successful;
            this.errors = errors;
        }

        public static ValidationResult success() {
            return new ValidationResult(true, Collections.<String>emptyList());
        }

        public static ValidationResult failure(List<String> errors) {
            // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do
            // not show up in the result.
            return new ValidationResult(false, List.copyOf(errors));
        }

        public boolean isSuccessful() {
            return successful;
        }

        public List<String> getErrors() {
            return errors;
        }
    }

    /**
     * A one-shot connection used only by validateRedis. It writes commands, reads single-line
     * replies and checks only how each reply begins.
     */
    private static class RedisProbeClient implements AutoCloseable {
        private final NetworkSettings settings;
        private Socket socket;
        private BufferedInputStream input;
        private BufferedOutputStream output;

        private RedisProbeClient(NetworkSettings settings) {
            this.settings = settings;
        }

        private void connect() throws IOException {
            SocketFactory socketFactory = settings.isRedisUseSsl() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
            socket = socketFactory.createSocket();
            socket.connect(new InetSocketAddress(settings.getRedisHost(), settings.getRedisPort()), settings.getRedisTimeoutMillis());
            RedisNetworkClient.verifyHostName(socket);
            socket.setSoTimeout(settings.getRedisTimeoutMillis());
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
        }

        private void sendCommand(String... parts) throws IOException {
            StringBuilder builder = new StringBuilder();
            builder.append('*').append(parts.length).append("\r\n");
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                builder.append('$').append(bytes.length).append("\r\n");
                builder.append(part).append("\r\n");
            }
            output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }

        /**
         * Accepts any simple-string reply ("+...") or integer reply (":..."). An error reply such
         * as "-NOAUTH ..." or a bulk reply fails with the given message.
         */
        private void expectOkOrSimple(String failureMessage) throws IOException {
            String response = readLine();
            if (!response.startsWith("+OK") && !response.startsWith("+") && !response.startsWith(":")) {
                throw new IOException(failureMessage + " Redis replied: " + sanitize(response));
            }
        }

        private void expectPong() throws IOException {
            String response = readLine();
            if (response.startsWith("+PONG")) {
                return;
            }
            throw new IOException("Redis PING failed. Redis replied: " + sanitize(response));
        }

        /**
         * Reads bytes up to the first CRLF and drops the CR, so "+PONG\r\n" gives "+PONG". The
         * type prefix stays on the line, which the startsWith checks depend on.
         */
        private String readLine() throws IOException {
            StringBuilder builder = new StringBuilder();
            int previous = -1;
            int current;

            while ((current = input.read()) != -1) {
                if (previous == '\r' && current == '\n') {
                    builder.setLength(Math.max(0, builder.length() - 1));
                    return builder.toString();
                }
                builder.append((char) current);
                previous = current;
            }

            throw new IOException("Redis closed the connection unexpectedly.");
        }

        /**
         * Keeps the reply on one log line; an empty reply prints as <blank>.
         */
        private String sanitize(String response) {
            if (response == null || response.isBlank()) {
                return "<blank>";
            }
            return response.replace('\r', ' ').replace('\n', ' ');
        }

        @Override
        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
