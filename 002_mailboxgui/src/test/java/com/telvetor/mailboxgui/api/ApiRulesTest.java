/*
 * Exercises the mail API's failure paths on a started test server: each send or inbox call is
 * built to break exactly one rule, and the test checks the status that comes back. Every test must
 * call startApi first, because it starts the server and stores the API that the inbox helper
 * reads. Veto is registered as an event listener to force cancellation results. LoreCodec is a
 * configurable codec used to observe ordering, replacement and failure handling in the item codec
 * registry.
 */
package com.telvetor.mailboxgui.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;
import com.telvetor.mailboxgui.api.event.MailboxMailPreMutationEvent;
import com.telvetor.mailboxgui.api.event.MailboxMailPreSendEvent;
import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.result.RecipientStatus;
import com.telvetor.mailboxgui.api.service.MailboxItemCodecApi;
import com.telvetor.mailboxgui.api.spi.CustomItemCodec;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;
import com.telvetor.mailboxgui.api.type.CodReturnDestination;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;

import net.citizensnpcs.api.npc.NPC;
import standin.plugins.CitizensStandIn;

/** The API's request checks, recipient policies, operation statuses and the item codec rules. */
class ApiRulesTest extends ServerTestBase {

    /**
     * Set only by startApi; inbox dereferences it, so that helper fails if no server has been
     * started.
     */
    private MailboxGUIApi api;

    /**
     * Starts the server with the given extra plug-ins, then reads the provider so it returns the
     * API of this server rather than of an earlier one.
     */
    private MailboxGUIApi startApi(org.bukkit.plugin.Plugin... standIns) throws Exception {
        start(standIns);
        api = MailboxGUIApiProvider.get();
        return api;
    }

    /**
     * Status of the first recipient only; the checks that use it send to a single recipient, so
     * index 0 is the whole answer.
     */
    private static RecipientStatus status(MailboxSendResult result) {
        return result.getRecipientResults().get(0).getStatus();
    }

    private static PackageMailRequest.Builder packageTo(String name) {
        return PackageMailRequest.builder().recipient(name);
    }

    /**
     * First page of the player's inbox through the public query API, used to count and inspect
     * delivered mail.
     */
    private List<InboxMailEntry> inbox(Player player) {
        return api.inbox().query(player.getUniqueId(), InboxQuery.firstPage()).entries();
    }

    /** Cancels every send, and every mutation of mail whose id it is given. */
    public static final class Veto implements Listener {
        /**
         * When true, every pre-send event is cancelled; when false, onSend writes false, which
         * would also clear a cancellation set by an earlier listener.
         */
        boolean sends;
        /**
         * Id of the mail whose mutations are cancelled; null vetoes none.
         */
        String mailId;

        @EventHandler
        public void onSend(MailboxMailPreSendEvent event) {
            event.setCancelled(sends);
        }

        @EventHandler
        public void onMutation(MailboxMailPreMutationEvent event) {
            // The null check comes first so a listener with no id never matches; the comparison is
            // exact and case-sensitive.
            event.setCancelled(mailId != null && mailId.equals(event.getMailId()));
        }
    }

    @Test
    void sendRequestsAreCheckedBeforeAnythingIsDelivered() throws Exception {
        startApi();
        Player alice = join("Alice", false);
        // Delivers one real package first, so that its inbox snapshot can later be sent back as
        // package content.
        assertTrue(api.sendPackage(packageTo("Alice").addItem(new ItemStack(Material.DIRT)).build()).isSuccessful());
        // The snapshot is the item form of the inbox entry; putting it inside a new package is
        // what triggers NESTED_PACKAGE_BLOCKED.
        ItemStack packageItem = inbox(alice).get(0).snapshot();
        // One copy over the limit; for example, a limit of 27 gives 28 dirt stacks, so only the
        // count rule can reject the request.
        List<ItemStack> tooMany = java.util.Collections.nCopies(api.getPackageContentLimit() + 1, new ItemStack(Material.DIRT));

        // A null request and a message of a single space are both reported as INVALID_REQUEST
        // instead of throwing.
        assertEquals(RecipientStatus.INVALID_REQUEST, status(api.sendLetter(null)));
        assertEquals(RecipientStatus.INVALID_REQUEST, status(api.sendLetter(LetterMailRequest.builder().recipient("Alice").message(" ").build())));
        // Has a message but no recipient.
        assertEquals(RecipientStatus.INVALID_REQUEST, status(api.sendLetter(LetterMailRequest.builder().message("Hi").build())));
        // A book letter built without a title is rejected.
        assertEquals(RecipientStatus.INVALID_REQUEST, status(api.sendBookLetter(BookLetterMailRequest.builder().recipient("Alice").message("Hi").build())));
        // An empty package has its own status, distinct from INVALID_REQUEST.
        assertEquals(RecipientStatus.EMPTY_PACKAGE, status(api.sendPackage(packageTo("Alice").build())));
        assertEquals(RecipientStatus.TOO_MANY_CONTENTS, status(api.sendPackage(packageTo("Alice").contents(tooMany).build())));
        assertEquals(RecipientStatus.NESTED_PACKAGE_BLOCKED, status(api.sendPackage(packageTo("Alice").addItem(packageItem).build())));
        // Cash on delivery paid in items, with SENDER as the return destination, is refused as an
        // invalid destination.
        assertEquals(RecipientStatus.INVALID_COD_RETURN_DESTINATION, status(api.sendPackage(packageTo("Alice")
                .addItem(new ItemStack(Material.DIRT)).addCodItemCurrency(new ItemStack(Material.EMERALD))
                .codReturnDestination(CodReturnDestination.SENDER).build())));
        // No economy plug-in is started here, so both money cash on delivery and money mail report
        // ECONOMY_UNAVAILABLE.
        assertEquals(RecipientStatus.ECONOMY_UNAVAILABLE, status(api.sendPackage(packageTo("Alice")
                .addItem(new ItemStack(Material.DIRT)).codAmount(5).build())));
        assertEquals(RecipientStatus.ECONOMY_UNAVAILABLE, status(api.sendMoney(MoneyMailRequest.builder().recipient("Alice").amount(5).build())));

        // From here on, every send is cancelled by the pre-send event.
        Veto veto = new Veto();
        veto.sends = true;
        server.getPluginManager().registerEvents(veto, plugin);
        assertEquals(RecipientStatus.CANCELLED_BY_EVENT, status(api.sendLetter(LetterMailRequest.builder().recipient("Alice").message("Hi").build())));
        // The same call made on a pool thread instead of the server thread throws. supplyAsync
        // wraps the exception, and handle unwraps the CompletionException's cause.
        CompletableFuture<MailboxSendResult> offThread = CompletableFuture.supplyAsync(
                () -> api.sendLetter(LetterMailRequest.builder().recipient("Alice").message("Hi").build()));
        assertInstanceOf(IllegalStateException.class, offThread.handle((result, error) -> error.getCause()).join());
        // Only the first package arrived; none of the rejected, cancelled or off-thread sends
        // delivered anything.
        assertEquals(1, inbox(alice).size());
    }

    @Test
    void recipientPoliciesDecideWhoMayReceive() throws Exception {
        // The NPC is created before the server starts, so its UUID belongs to an NPC and not to a
        // player.
        CitizensStandIn citizens = new CitizensStandIn();
        NPC npc = citizens.createNpc("Clerk", null);
        startApi(citizens);
        join("Bob", false);
        // A UUID no player on this server has had.
        UUID carol = UUID.randomUUID();

        // Mixed recipients, where Bob exists and Ghost does not. Results are listed per recipient
        // in request order. One failure makes the whole send unsuccessful, while Bob still
        // receives his copy.
        MailboxSendResult known = api.sendLetter(LetterMailRequest.builder().recipient("Bob").recipient("Ghost").message("Hi").build());
        assertFalse(known.isSuccessful());
        assertEquals(1, known.getDeliveredRecipients());
        assertEquals(RecipientStatus.RECIPIENT_NOT_FOUND, known.getRecipientResults().get(1).getStatus());
        // Bob has joined, yet REGISTERED_MAILBOX_ONLY still refuses him, so joining alone does not
        // count as a registered mailbox here.
        assertEquals(RecipientStatus.NO_REGISTERED_MAILBOX, status(api.sendLetter(LetterMailRequest.builder().recipient("Bob")
                .message("Hi").recipientPolicy(RecipientPolicy.REGISTERED_MAILBOX_ONLY).build())));
        // CREATE_IF_MISSING creates a mailbox for an unknown UUID given together with a name. It
        // does not create one for a bare name that never joined, or for the NPC's UUID.
        MailboxSendResult created = api.sendLetter(LetterMailRequest.builder().recipient(carol, "Carol").recipient("Dave")
                .recipient(npc.getMinecraftUniqueId()).message("Hi").recipientPolicy(RecipientPolicy.CREATE_IF_MISSING).build());
        assertEquals(List.of(RecipientStatus.DELIVERED, RecipientStatus.RECIPIENT_NOT_FOUND, RecipientStatus.RECIPIENT_NOT_FOUND),
                created.getRecipientResults().stream().map(result -> result.getStatus()).toList());
        // Carol now has mailbox data although she never joined; the NPC got none.
        assertTrue(api.hasMailboxData(carol));
        assertFalse(api.hasMailboxData(npc.getMinecraftUniqueId()));
    }

    @Test
    void inboxAndServiceOperationsReportTheirStatus() throws Exception {
        startApi();
        Player alice = join("Alice", false);
        Player bob = join("Bob", false);
        api.sendLetter(LetterMailRequest.builder().recipient("Alice").message("Hi").build());
        api.sendPackage(packageTo("Alice").addItem(new ItemStack(Material.DIRT)).build());
        // The package is told apart from the letter by its content count; the letter has zero
        // contents.
        String packageId = inbox(alice).stream().filter(entry -> entry.packageContentCount() > 0).findFirst().orElseThrow().mailId();
        String letterId = inbox(alice).stream().filter(entry -> entry.packageContentCount() == 0).findFirst().orElseThrow().mailId();
        // Vetoes mutations of the letter only, so package operations still go through.
        Veto veto = new Veto();
        veto.mailId = letterId;
        server.getPluginManager().registerEvents(veto, plugin);
        UUID aliceId = alice.getUniqueId();

        assertEquals(ApiOperationStatus.NOT_FOUND, api.inbox().delete(aliceId, UUID.randomUUID().toString(), 0, null).status());
        // Claiming money from a package fails on the mail type.
        assertEquals(ApiOperationStatus.INVALID_MAIL_TYPE, api.inbox().claimMoney(aliceId, packageId, 0, alice).status());
        // The veto turns this delete into CANCELLED_BY_EVENT, and the letter stays.
        assertEquals(ApiOperationStatus.CANCELLED_BY_EVENT, api.inbox().delete(aliceId, letterId, 0, null).status());
        // Opening Alice's package for Bob is refused. This method returns the status directly
        // rather than a result object.
        assertEquals(ApiOperationStatus.INVALID_REQUEST, api.inbox().openPackageManagement(aliceId, packageId, 0, bob, 0));
        assertEquals(ApiOperationStatus.SUCCESS, api.inbox().openPackageManagement(aliceId, packageId, 0, alice, 0));
        assertTrue(menu(alice).contains(Material.DIRT));
        // Both mails remain: neither the cancelled delete nor opening package management removed
        // anything.
        assertEquals(2, inbox(alice).size());
        // A blank queue id, and a task id containing a space and "!", are rejected as invalid.
        // Well-formed ids that do not exist give NOT_FOUND.
        assertEquals(ApiOperationStatus.INVALID_REQUEST, api.tracking().cancel(" "));
        assertEquals(ApiOperationStatus.INVALID_REQUEST, api.scheduledMail().upsertTask("bad id!", Map.of("type", "LETTER")));
        assertEquals(ApiOperationStatus.NOT_FOUND, api.scheduledMail().setEnabled("missing", true));
        assertEquals(ApiOperationStatus.NOT_FOUND, api.scheduledMail().runNow("missing").status());
    }

    /** Adds one lore line on the way into storage; optionally refuses items on this backend or fails. */
    private record LoreCodec(String id, int priority, UnaryOperator<ItemStack> store, boolean supportedHere) implements CustomItemCodec {
        /**
         * Builds a codec that appends one lore line. Existing lore, or an immutable empty list, is
         * copied into an ArrayList so that add works in both cases.
         */
        static LoreCodec adding(String id, int priority, String line) {
            return new LoreCodec(id, priority, item -> {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = new java.util.ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                lore.add(line);
                meta.setLore(lore);
                // Writes the meta back onto the item it was given. The original stick later still
                // has no lore, so the registry hands codecs a copy.
                item.setItemMeta(meta);
                return item;
            }, true);
        }

        @Override public String getId() { return id; }
        @Override public int getPriority() { return priority; }
        /**
         * Only sticks are handled; other materials pass through untouched.
         */
        @Override public boolean supports(ItemStack item) { return item.getType() == Material.STICK; }
        @Override public ItemStack prepareForStorage(ItemStack item) { return store.apply(item); }
        @Override public ItemStack restoreAfterStorage(ItemStack item) { return item; }
        /**
         * Fixed per instance, which lets the test make one codec deny the current backend.
         */
        @Override public boolean isSupportedOnCurrentBackend(ItemStack item) { return supportedHere; }
    }

    @Test
    void itemCodecsRunByPriorityAndOneFailingCodecCannotSpoilTheItem() throws Exception {
        MailboxItemCodecApi codecs = startApi().itemCodecs();
        ItemStack stick = new ItemStack(Material.STICK);
        assertTrue(codecs.register(LoreCodec.adding("low", 1, "low")));
        assertTrue(codecs.register(LoreCodec.adding("high", 9, "old high")));
        // Same id as "high" apart from case, so it replaces that codec. The results later show
        // HIGH and the line "high", but never "old high".
        assertTrue(codecs.register(LoreCodec.adding("HIGH", 9, "high")));
        // One codec throws and another returns null; both are still accepted at registration.
        assertTrue(codecs.register(new LoreCodec("broken", 5, item -> { throw new IllegalStateException(); }, true)));
        assertTrue(codecs.register(new LoreCodec("eraser", 3, item -> null, true)));
        // A blank id is refused.
        assertFalse(codecs.register(LoreCodec.adding(" ", 1, "blank")));

        // Ids are listed from highest priority to lowest: 9, 5, 3, 1.
        assertEquals(List.of("HIGH", "broken", "eraser", "low"), codecs.getRegisteredCodecIds());
        // Trace: HIGH (9) adds "high", broken (5) throws and its step is dropped, eraser (3)
        // returns null and is ignored, and low (1) adds "low". The result is [high, low].
        assertEquals(List.of("high", "low"), codecs.prepareForStorage(stick).getItemMeta().getLore());
        // The argument itself is not changed, because the work happens on a copy.
        assertFalse(stick.getItemMeta().hasLore());
        assertTrue(codecs.isSupportedOnCurrentBackend(stick));
        // Re-registering "low" with supportedHere false replaces it. A single supporting codec
        // that denies the backend is enough to make the stick unsupported.
        assertTrue(codecs.register(new LoreCodec("low", 1, item -> item, false)));
        assertFalse(codecs.isSupportedOnCurrentBackend(stick));
        // No codec supports dirt, so it is accepted; air is rejected even so.
        assertTrue(codecs.isSupportedOnCurrentBackend(new ItemStack(Material.DIRT)));
        assertFalse(codecs.isSupportedOnCurrentBackend(new ItemStack(Material.AIR)));
    }
}
