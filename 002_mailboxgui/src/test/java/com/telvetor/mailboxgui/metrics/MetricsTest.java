package com.telvetor.mailboxgui.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;

/** J39: bStats metrics start with the plug-in, under the server's own bStats setting (off here). */
class MetricsTest extends ServerTestBase {

    @Test
    void metricsStartWithoutErrorAndKeepTheServersSetting() throws Exception {
        start();
        assertTrue(plugin.getMetricsManager().isEnabled());
        assertFalse(String.join("\n", server.getLogLines()).contains("metrics could not be enabled"));
        Path bStats = serverDir.resolve("plugins/bStats/config.yml");
        assertTrue(Files.readString(bStats).contains("enabled: false"));
    }
}
