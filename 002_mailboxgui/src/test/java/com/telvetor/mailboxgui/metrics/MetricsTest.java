/*
 * Starts the plug-in with no extra plug-ins and checks that its metrics manager reports enabled
 * and that no log line holds the metrics failure message.
 */
package com.telvetor.mailboxgui.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;

/** The bStats metrics start with the plug-in, without an error. */
class MetricsTest extends ServerTestBase {

    @Test
    void metricsStartWithThePluginWithoutError() throws Exception {
        start();
        assertTrue(plugin.getMetricsManager().isEnabled());
        assertFalse(String.join("\n", server.getLogLines()).contains("metrics could not be enabled"));
    }
}
