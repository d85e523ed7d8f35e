/* Part of the stand-in server (no real server here): the console as a command sender. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * The server console: an operator with no explicit permissions (so, as on a real server, it holds
 * every node except those declared "default: false"). What it is sent is kept and passed to the
 * server's message listener under the name CONSOLE.
 */
public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> receivedMessages = Collections.synchronizedList(new ArrayList<>());

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        receivedMessages.add(message);
        server.deliverMessage(getName(), message);
    }

    public List<String> getReceivedMessages() {
        synchronized (receivedMessages) {
            return new ArrayList<>(receivedMessages);
        }
    }

    public void clearReceivedMessages() {
        receivedMessages.clear();
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(true, Map.of(), name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.effectivePermissions(true, Map.of()).containsKey(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        server.effectivePermissions(true, Map.of()).forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }
}
