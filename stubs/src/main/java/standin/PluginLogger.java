/* Part of the stand-in server (no real server here): a plug-in's logger. */
package standin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prefixes every line with "[PluginName] " and hands it to the server's log, as a real server does. */
public final class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(String pluginName, Logger serverLogger) {
        super(pluginName, null);
        // Always the name, unlike Bukkit, which prefers a plugin.yml prefix when one is set.
        this.prefix = "[" + pluginName + "] ";
        setParent(serverLogger);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
