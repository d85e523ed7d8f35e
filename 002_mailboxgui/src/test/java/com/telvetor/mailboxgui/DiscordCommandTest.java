/*
 * Routes Discord command words from the plugin to the MailboxDiscordApi service in the server's
 * services manager. Companion implements that service: it reports a fully working status, records
 * each request and answers with the arguments it got. This lets the test see which words reached
 * it and with which admin and console flags. Before registration the player is told the add-on is
 * missing; after it, admin, player and console commands all arrive, and a refused command sends
 * nothing.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

import standin.plugins.StandInPlugin;

/** /mba discord and /mb settings discord go to the MailboxDiscordApi the companion plug-in registers. */
class DiscordCommandTest extends ServerTestBase {

    /** The companion's command service as it would register it: answers with the words it got. */
    private static final class Companion implements MailboxDiscordApi {
        /**
         * Requests in arrival order, read by the flag checks.
         */
        final List<Request> requests = new ArrayList<>();

        @Override
        public Status getStatus() {
            return new Status(true, true, true, true, "1.2.0", "local");
        }

        @Override
        public CompletionStage<Response> execute(Request request) {
            requests.add(request);
            // An already completed future, so the reply is ready as soon as execute returns.
            return CompletableFuture.completedFuture(new Response(List.of("Bridge got " + request.arguments()), true));
        }

        @Override
        public List<String> complete(Request request) {
            return List.of("status", "link");
        }
    }

    @Test
    void commandsReachTheRegisteredCompanionAndWithoutOneThePlayerIsTold() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        seen(bob);
        command(bob, "/mb settings discord link");
        assertTrue(seen(bob).contains("The Discord add-on is not installed or not compatible."));

        // The plugin is registered first so the service can be registered under it; its version
        // equals the one getStatus reports.
        StandInPlugin bridge = new StandInPlugin("MailboxGUI-DiscBridge", "1.2.0") { };
        server.registerStandInPlugin(bridge);
        Companion companion = new Companion();
        server.getServicesManager().register(MailboxDiscordApi.class, companion, bridge, ServicePriority.Normal);
        seen(admin);
        command(admin, "/mba discord status");
        command(bob, "/mb settings discord link 1234");
        console("/mb admin discord status");
        assertTrue(seen(admin).contains("Bridge got [status]"));
        assertTrue(seen(bob).contains("Bridge got [link, 1234]"));
        // The /mba and console words arrive as admin requests and Bob's settings word does not;
        // the third request is also marked as from the console.
        assertEquals(List.of(true, false, true), companion.requests.stream().map(MailboxDiscordApi.Request::admin).toList());
        assertTrue(companion.requests.get(2).console());

        // Bob lacks the /mba node, so no fourth request reaches the companion.
        command(bob, "/mba discord status");
        assertTrue(seen(bob).contains("You do not have permission."));
        assertEquals(3, companion.requests.size());
    }
}
