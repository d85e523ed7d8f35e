/*
 * Opens one plain or TLS socket to a Redis server, optionally authenticates and selects a
 * database, subscribes to one channel, then blocks reading RESP replies and passes each pub/sub
 * message payload to a consumer. connectAndSubscribe drives the whole path: connect fills the
 * socket and stream fields, sendCommand writes to them, and readValue with its helpers parses from
 * them. The volatile closed flag is shared between the reading thread and close(), so an end of
 * stream seen after close() returns null or an empty line instead of throwing.
 */
package com.telvetor.mailboxgui.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class RedisNetworkSubscriberClient implements Closeable {
    private final NetworkSettings settings;
    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    /**
     * Written by close(), possibly from another thread, and read by the receive loop and the
     * stream readers, hence volatile.
     */
    private volatile boolean closed;

    public RedisNetworkSubscriberClient(NetworkSettings settings) {
        this.settings = settings;
    }

    /**
     * Blocks the calling thread until closed is set or an IOException escapes; each call opens a
     * new socket and replaces the socket and stream fields.
     */
    public void connectAndSubscribe(String channel, Consumer<String> messageConsumer) throws IOException {
        if (settings == null) {
            throw new IOException("Network settings are not loaded.");
        }

        if (channel == null || channel.isBlank()) {
            throw new IOException("Redis subscribe channel is blank.");
        }

        connect();
        authenticateAndSelectDatabase();
        sendCommand("SUBSCRIBE", channel);

        // readValue returns null only once closed is set, so the skip below falls straight through
        // to this check and exits.
        while (!closed) {
            RedisValue value = readValue();
            if (value == null) {
                continue;
            }

            // The subscribe confirmation is also a three-element array, ["subscribe", channel,
            // count], and is dropped by the message-kind check below.
            if (value.type() != '*') {
                continue;
            }

            // Pub/sub pushes arrive as [kind, channel, payload].
            RedisValue[] array = value.array();
            if (array == null || array.length < 3) {
                continue;
            }

            String messageType = array[0].value();
            if (!"message".equalsIgnoreCase(messageType)) {
                continue;
            }

            String payload = array[2].value();
            if (payload != null && messageConsumer != null) {
                messageConsumer.accept(payload);
            }
        }
    }

    private void connect() throws IOException {
        SocketFactory socketFactory = settings.isRedisUseSsl() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        socket = socketFactory.createSocket();
        socket.connect(new InetSocketAddress(settings.getRedisHost(), settings.getRedisPort()), settings.getRedisTimeoutMillis());
        RedisNetworkClient.verifyHostName(socket);
        // A read timeout of zero makes reads block indefinitely, since pushes may be far apart;
        // the configured timeout only bounds connecting.
        socket.setSoTimeout(0);

        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
    }

    private void authenticateAndSelectDatabase() throws IOException {
        // Uses the single-argument AUTH form, sending the password alone.
        if (settings.getRedisPassword() != null && !settings.getRedisPassword().isBlank()) {
            sendCommand("AUTH", settings.getRedisPassword());
            expectOk("Redis authentication failed.");
        }

        // Database 0 is the server default, so SELECT is skipped for zero or negative values.
        if (settings.getRedisDatabase() > 0) {
            sendCommand("SELECT", String.valueOf(settings.getRedisDatabase()));
            expectOk("Redis database selection failed.");
        }
    }

    private void expectOk(String failureMessage) throws IOException {
        RedisValue response = readValue();
        // An error reply ('-') also fails here, and its text is included in the exception message.
        if (response == null || response.type() != '+' || !"OK".equalsIgnoreCase(response.value())) {
            String reply = response == null ? "<blank>" : response.value();
            throw new IOException(failureMessage + " Redis replied: " + reply);
        }
    }

    private void sendCommand(String... parts) throws IOException {
        if (parts == null || parts.length == 0) {
            throw new IOException("Redis command has no parts.");
        }

        StringBuilder builder = new StringBuilder();
        // Builds a RESP array of bulk strings, e.g. SUBSCRIBE news becomes
        // "*2\r\n$9\r\nSUBSCRIBE\r\n$4\r\nnews\r\n".
        builder.append('*').append(parts.length).append("\r\n");
        for (String part : parts) {
            // A null part is sent as an empty bulk string.
            String safePart = part == null ? "" : part;
            byte[] bytes = safePart.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count, so "é" is announced as $2.
            builder.append('$').append(bytes.length).append("\r\n");
            builder.append(safePart).append("\r\n");
        }

        output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private RedisValue readValue() throws IOException {
        int prefix = input.read();
        if (prefix == -1) {
            if (closed) {
                return null;
            }
            throw new IOException("Redis closed the subscription connection unexpectedly.");
        }

        char type = (char) prefix;
        switch (type) {
            case '+', '-', ':' -> {
                return new RedisValue(type, readLine(), null);
            }
            case '$' -> {
                // A null bulk string ($-1) and an unparseable length both fall back to -1 and
                // yield an empty value.
                int length = (int) parseLong(readLine(), -1);
                if (length < 0) {
                    return new RedisValue(type, "", null);
                }

                // On early end of stream readNBytes returns fewer bytes, and the terminator check
                // that follows then throws.
                byte[] bytes = input.readNBytes(length);
                readExpectedCrLf();
                return new RedisValue(type, new String(bytes, StandardCharsets.UTF_8), null);
            }
            case '*' -> {
                int length = (int) parseLong(readLine(), -1);
                // Both a null array (*-1) and an empty one yield a zero-length array, which the
                // receive loop skips.
                if (length <= 0) {
                    return new RedisValue(type, "", new RedisValue[0]);
                }

                RedisValue[] values = new RedisValue[length];
                for (int i = 0; i < length; i++) {
                    // Recursive, so nested arrays are parsed to any depth.
                    values[i] = readValue();
                }
                return new RedisValue(type, "", values);
            }
            default -> {
                throw new IOException("Unknown Redis response type: " + type);
            }
        }
    }

    private String readLine() throws IOException {
        StringBuilder builder = new StringBuilder();
        int previous = -1;
        int current;

        while ((current = input.read()) != -1) {
            // A line ends only at CR followed by LF; the CR already appended is trimmed, while a
            // lone CR stays in the text.
            if (previous == '\r' && current == '\n') {
                builder.setLength(Math.max(0, builder.length() - 1));
                return builder.toString();
            }

            builder.append((char) current);
            previous = current;
        }

        // End of stream in mid-line after close() yields an empty line, so the caller gets a value
        // instead of an exception.
        if (closed) {
            return "";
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

    @Override
    public void close() throws IOException {
        // The flag is set before the socket closes so that the reader, on seeing end of stream,
        // treats it as shutdown.
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * type holds the RESP prefix character, value holds the text of simple, error, integer and
     * bulk replies, and array is set only for '*' replies.
     */
    private record RedisValue(char type, String value, RedisValue[] array) {
    }
}
