/*
 * Keeps one Redis connection and speaks the Redis serialization protocol over it directly, for
 * publish, ping and simple key locks. Every public command first calls ensureConnected, which
 * opens the socket on first use or after it was closed. The command then writes an array of bulk
 * strings and reads exactly one reply. connect clears the authenticated flag and sends AUTH and
 * SELECT again, so a reconnect restores the same password and database. A failed read closes the
 * socket, so the next command starts on a fresh connection and not on a stream at an unknown
 * position.
 */
package com.telvetor.mailboxgui.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RedisNetworkClient implements Closeable {

    private final NetworkSettings settings;

    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    /**
     * Set only after AUTH and SELECT have both succeeded; connect clears it for each new socket.
     */
    private boolean authenticated;

    public RedisNetworkClient(NetworkSettings settings) {
        this.settings = settings;
    }

    public void connect() throws IOException {
        if (settings == null) {
            throw new IOException("Network settings are not loaded.");
        }

        SocketFactory socketFactory = settings.isRedisUseSsl()
                ? SSLSocketFactory.getDefault()
                : SocketFactory.getDefault();

        socket = socketFactory.createSocket();
        // A fresh connection has to be authenticated again
        authenticated = false;
        socket.connect(new InetSocketAddress(settings.getRedisHost(), settings.getRedisPort()), settings.getRedisTimeoutMillis());
        verifyHostName(socket);
        socket.setSoTimeout(settings.getRedisTimeoutMillis());

        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());

        authenticateAndSelectDatabase();
    }

    /**
     * Returns the integer reply, which Redis defines as the number of subscribers that received
     * the message. 0 means nobody was listening, and a number that cannot be parsed also gives 0.
     * A null payload is sent as an empty message.
     */
    public long publish(String channel, String payload) throws IOException {
        ensureConnected();

        if (channel == null || channel.isBlank()) {
            throw new IOException("Redis publish channel is blank.");
        }
        if (payload == null) {
            payload = "";
        }

        sendCommand("PUBLISH", channel, payload);
        RedisResponse response = readResponse();
        if (response.type == ':') {
            return parseLong(response.value, 0L);
        }
        if (response.type == '-') {
            throw new IOException("Redis PUBLISH failed: " + response.value);
        }
        throw new IOException("Unexpected Redis PUBLISH response: " + response.value);
    }

    public void ping() throws IOException {
        ensureConnected();
        sendCommand("PING");
        RedisResponse response = readResponse();
        if (response.type == '+' && "PONG".equalsIgnoreCase(response.value)) {
            return;
        }
        if (response.type == '-') {
            throw new IOException("Redis PING failed: " + response.value);
        }
        throw new IOException("Unexpected Redis PING response: " + response.value);
    }

    public boolean tryAcquireLock(String key, String value, long expireMillis) throws IOException {
        ensureConnected();
        if (key == null || key.isBlank()) {
            throw new IOException("Redis lock key is blank.");
        }
        if (value == null || value.isBlank()) {
            throw new IOException("Redis lock value is blank.");
        }

        // The expiry is raised to at least one second, so 250 becomes 1000 while 15000 is kept.
        long safeExpireMillis = Math.max(1000L, expireMillis);
        // NX sets the key only if it is absent, and PX gives the expiry in milliseconds. One SET
        // therefore both claims the lock and makes it expire if the owner never releases it.
        sendCommand("SET", key, value, "NX", "PX", String.valueOf(safeExpireMillis));
        RedisResponse response = readResponse();
        if (response.type == '+' && "OK".equalsIgnoreCase(response.value)) {
            return true;
        }
        // When the key already exists, Redis answers with a null bulk string ($-1). readResponse
        // turns that into an empty '$' value, so this branch is the lock-already-held case.
        if (response.type == '$' && response.value.isBlank()) {
            return false;
        }
        if (response.type == '-') {
            throw new IOException("Redis lock acquire failed: " + response.value);
        }
        return false;
    }

    public boolean releaseLock(String key, String value) throws IOException {
        ensureConnected();
        if (key == null || key.isBlank()) {
            throw new IOException("Redis lock key is blank.");
        }
        if (value == null || value.isBlank()) {
            throw new IOException("Redis lock value is blank.");
        }

        // Deletes the key only while it still holds this owner's value
        String script = "if redis.call('GET', KEYS[1]) == ARGV[1] then return redis.call('DEL', KEYS[1]) else return 0 end";
        // EVAL arguments, in order: the script, the key count 1, the key as KEYS[1] and the owner
        // value as ARGV[1].
        sendCommand("EVAL", script, "1", key, value);
        RedisResponse response = readResponse();
        if (response.type == ':') {
            // DEL returns 1 when it removed the key. The script returns 0 when another owner holds
            // the key or it has expired. So true means this caller really released the lock.
            return parseLong(response.value, 0L) > 0L;
        }
        if (response.type == '-') {
            throw new IOException("Redis lock release failed: " + response.value);
        }
        return false;
    }

    /**
     * The flag makes this run once per connection; a reconnect clears the flag first.
     */
    private void authenticateAndSelectDatabase() throws IOException {
        if (authenticated) {
            return;
        }

        if (settings.getRedisPassword() != null && !settings.getRedisPassword().isBlank()) {
            sendCommand("AUTH", settings.getRedisPassword());
            expectOk("Redis authentication failed.");
        }

        if (settings.getRedisDatabase() > 0) {
            sendCommand("SELECT", String.valueOf(settings.getRedisDatabase()));
            expectOk("Redis database selection failed.");
        }

        authenticated = true;
    }

    private void expectOk(String failureMessage) throws IOException {
        RedisResponse response = readResponse();
        if (response.type == '+' && "OK".equalsIgnoreCase(response.value)) {
            return;
        }
        if (response.type == '-') {
            throw new IOException(failureMessage + " " + response.value);
        }
        throw new IOException(failureMessage + " Unexpected response: " + response.value);
    }

    /**
     * Turns on host name checking for a TLS socket, so a certificate issued for another host is
     * refused before the password is sent. Plain sockets are left as they are.
     */
    static void verifyHostName(Socket socket) {
        if (socket instanceof SSLSocket sslSocket) {
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
        }
    }

    private void ensureConnected() throws IOException {
        if (socket == null || socket.isClosed() || input == null || output == null) {
            connect();
        }
    }

    /**
     * Encodes the command as a RESP array of bulk strings: sendCommand("PING") writes
     * "*1\r\n$4\r\nPING\r\n". Lengths count UTF-8 bytes, so "é" is sent as "$2". Null parts are
     * sent as empty strings.
     */
    private void sendCommand(String... parts) throws IOException {
        if (parts == null || parts.length == 0) {
            throw new IOException("Redis command has no parts.");
        }

        StringBuilder builder = new StringBuilder();
        builder.append('*').append(parts.length).append("\r\n");
        for (String part : parts) {
            String safePart = part == null ? "" : part;
            byte[] bytes = safePart.getBytes(StandardCharsets.UTF_8);
            builder.append('$').append(bytes.length).append("\r\n");
            builder.append(safePart).append("\r\n");
        }
        output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Reads the one-byte type marker first. Simple-string, error and integer replies are then read
     * as one line. A bulk string is read as its length line, that many bytes and the closing CRLF.
     * An array is read as its count line only.
     */
    private RedisResponse readResponse() throws IOException {
        try {
            int type = input.read();
            if (type == -1) {
                throw new IOException("Redis closed the connection unexpectedly.");
            }

            char responseType = (char) type;
            if (responseType == '+' || responseType == '-' || responseType == ':') {
                return new RedisResponse(responseType, readLine());
            }
            if (responseType == '$') {
                // A length of -1 marks a null bulk string and comes back as an empty value, just
                // as an empty string does.
                int length = (int) parseLong(readLine(), -1L);
                if (length < 0) {
                    return new RedisResponse(responseType, "");
                }
                byte[] bytes = input.readNBytes(length);
                readExpectedCrLf();
                return new RedisResponse(responseType, new String(bytes, StandardCharsets.UTF_8));
            }
            if (responseType == '*') {
                return new RedisResponse(responseType, readLine());
            }

            throw new IOException("Unknown Redis response type: " + responseType);
        } catch (IOException e) {
            // The stream position is unknown now, so drop the connection; the next command reconnects.
            try {
                close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
    }

    /**
     * Collects bytes until CR LF and strips the CR, so "OK\r\n" read after the '+' marker gives
     * "OK".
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

        throw new IOException("Redis closed the connection while reading a line.");
    }

    private void readExpectedCrLf() throws IOException {
        int carriageReturn = input.read();
        int lineFeed = input.read();
        if (carriageReturn != '\r' || lineFeed != '\n') {
            throw new IOException("Invalid Redis bulk string terminator.");
        }
    }

    /**
     * Trims before parsing and returns the fallback for null, blank or non-numeric text: " 3"
     * gives 3 and "abc" gives the fallback.
     */
    private long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Closing the socket also ends both streams. ensureConnected then sees isClosed and reconnects
     * on the next call.
     */
    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private record RedisResponse(char type, String value) {
    }
}
