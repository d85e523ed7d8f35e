/*
 * Drives the public mail API the way a separate plug-in would. The API is fetched from the
 * provider after the server starts and used to send each mail type, query and change the inbox,
 * track queued mail, run scheduled tasks, and register codecs and notification providers. ApiUser
 * is registered both as a plug-in and as its own listener, and records pre-send and delivered
 * events in arrival order so tests can check their sequence and labels. Every test calls
 * startWithApiUser first, which sets the api and apiUser fields that the helpers read.
 */
package com.telvetor.mailboxgui.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;
import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.event.MailboxMailPreSendEvent;
import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.model.MailMutationResult;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.result.RecipientStatus;
import com.telvetor.mailboxgui.api.spi.CustomItemCodec;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;

import standin.plugins.StandInPlugin;
import standin.plugins.VaultStandIn;

/** Another plug-in uses the public API from the ServicesManager. */
class PublicApiTest extends ServerTestBase {

    /** The plug-in that calls the API, present on the server as such a plug-in would be. */
    private static final class ApiUser extends StandInPlugin implements Listener {
        /**
         * Events in the order the listener saw them. Pre-send entries carry the mail type and the
         * source plug-in name; delivered entries carry the delivery type and the recipient.
         */
        final List<String> events = new ArrayList<>();

        ApiUser() {
            // This plug-in name is also passed as sourcePluginName on one letter below.
            super("ShopPlugin", "1.0");
        }

        @EventHandler
        public void onPreSend(MailboxMailPreSendEvent event) {
            events.add("pre " + event.getMailType() + " " + event.getSourcePluginName());
        }

        @EventHandler
        public void onDelivered(MailboxMailDeliveredEvent event) {
            events.add("delivered " + event.getDeliveryType() + " " + event.getRecipientName());
        }
    }

    private ApiUser apiUser;
    private MailboxGUIApi api;

    /**
     * The economy is optional: with no argument, no Vault economy is present. The listener is
     * registered after the plug-in is on the server, because registerEvents takes the owning
     * plug-in.
     */
    private void startWithApiUser(VaultStandIn... vault) throws Exception {
        start(vault);
        apiUser = new ApiUser();
        server.registerStandInPlugin(apiUser);
        server.getPluginManager().registerEvents(apiUser, apiUser);
        api = MailboxGUIApiProvider.get();
    }

    private List<InboxMailEntry> inbox(Player player) {
        return api.inbox().query(player.getUniqueId(), InboxQuery.firstPage()).entries();
    }

    /**
     * Id of the first inbox entry of the given type; orElseThrow fails the test if there is none.
     */
    private String mailId(Player player, MailType type) {
        return inbox(player).stream().filter(entry -> entry.mailType() == type).findFirst().orElseThrow().mailId();
    }

    @Test
    void sendsEveryMailTypeAndManagesTheInbox() throws Exception {
        VaultStandIn vault = new VaultStandIn();
        startWithApiUser(vault);
        Player alice = join("Alice", false);
        // Called here so that the later call's text holds only what arrived after this point.
        seen(alice);

        assertTrue(api.sendLetter(LetterMailRequest.builder().recipient("Alice").message("Your order shipped")
                .fromDisplayName("Shop").sourcePluginName("ShopPlugin").build()).isSuccessful());
        assertTrue(api.sendBookLetter(BookLetterMailRequest.builder().recipient(alice.getUniqueId())
                .title("Receipt").message("Thank you").build()).isSuccessful());
        assertTrue(api.sendPackage(PackageMailRequest.builder().recipient(alice.getUniqueId())
                .addItem(new ItemStack(Material.DIAMOND, 3)).build()).isSuccessful());
        assertTrue(api.sendMoney(MoneyMailRequest.builder().recipient(alice.getUniqueId()).amount(25).build()).isSuccessful());
        settle();

        // Each pre-send comes before its delivery. Only the first letter named a source plug-in,
        // so the rest show Unknown. The send-side and delivery-side labels differ, for example
        // MONEY against MONEY_MAIL, and LETTER against BOOK_LETTER.
        assertEquals(List.of("pre LETTER ShopPlugin", "delivered LETTER Alice", "pre LETTER Unknown", "delivered BOOK_LETTER Alice",
                "pre PACKAGE Unknown", "delivered PACKAGE Alice", "pre MONEY Unknown", "delivered MONEY_MAIL Alice"), apiUser.events);
        String shown = seen(alice);
        assertTrue(shown.contains("You received a letter from Shop."), shown);
        // The money mail set no from name, so the notice names Server.
        assertTrue(shown.contains("You received money mail from Server."), shown);
        assertEquals(4, inbox(alice).size());

        // Claiming puts the three diamonds into the first inventory slot.
        assertTrue(api.inbox().claimPackageContents(alice.getUniqueId(), mailId(alice, MailType.PACKAGE), 0, alice).successful());
        assertEquals(new ItemStack(Material.DIAMOND, 3), alice.getInventory().getItem(0));
        assertTrue(api.inbox().claimMoney(alice.getUniqueId(), mailId(alice, MailType.MONEY), 0, alice).successful());
        assertEquals(25.0, vault.getEconomy().getBalance(alice), 0.001);
        // The two claims removed the package and the money mail, so after this delete only the
        // book letter remains. Both remainingMail and the inbox size show this.
        MailMutationResult deleted = api.inbox().delete(alice.getUniqueId(), mailId(alice, MailType.LETTER), 0, "read");
        assertEquals(ApiOperationStatus.SUCCESS, deleted.status());
        assertEquals(1, deleted.remainingMail());
        assertEquals(1, inbox(alice).size());
    }

    @Test
    void queuedMailIsTrackedAndScheduledTasksRun() throws Exception {
        startWithApiUser();
        Player alice = join("Alice", false);

        // A delay of 600 seconds makes the letter queue instead of arriving, and the result
        // carries a queue id.
        MailboxSendResult queued = api.sendLetter(LetterMailRequest.builder().recipient("Alice").message("Later")
                .deliveryDelaySeconds(600).build());
        assertEquals(RecipientStatus.QUEUED, queued.getRecipientResults().get(0).getStatus());
        String queueId = queued.getQueuedDeliveryIds().get(0);
        assertEquals(queueId, api.tracking().getPending(alice.getUniqueId()).get(0).queueId());
        assertEquals(MailLifecycleStatus.QUEUED, api.tracking().getCurrentStatus(alice.getUniqueId(), queueId).orElseThrow());
        // Cancel succeeds once: the pending list empties, and a second cancel of the same id
        // reports NOT_FOUND.
        assertEquals(ApiOperationStatus.SUCCESS, api.tracking().cancel(queueId));
        assertTrue(api.tracking().getPending(alice.getUniqueId()).isEmpty());
        assertEquals(ApiOperationStatus.NOT_FOUND, api.tracking().cancel(queueId));

        // Task settings form a nested map in which recipients and letter are sub-maps. The seven
        // top-level pairs fit within Map.of's limit of ten.
        Map<String, Object> task = Map.of("enabled", true, "type", "LETTER", "from", "Council",
                "send-time", "12:00:00", "repeat", "daily",
                "recipients", Map.of("mode", "PLAYERS", "players", List.of("Alice")),
                "letter", Map.of("title", "News", "message", "Town meeting tonight"));
        assertEquals(ApiOperationStatus.SUCCESS, api.scheduledMail().upsertTask("town-news", task));
        assertTrue(api.scheduledMail().getTask("town-news").orElseThrow().valid());
        // runNow sends at once, whatever the 12:00 send time, and reports one delivery to Alice.
        assertEquals(1, api.scheduledMail().runNow("town-news").delivered());
        // The task's from value becomes the sender name.
        assertEquals("Council", inbox(alice).get(0).senderName());
        assertEquals(ApiOperationStatus.SUCCESS, api.scheduledMail().removeTask("town-news"));
        assertTrue(api.scheduledMail().getTask("town-news").isEmpty());
    }

    /** Turns a named name tag into marked paper for storage and back. */
    private static final class NameTagCodec implements CustomItemCodec {
        /**
         * Counts prepareForStorage calls so the test can show the codec ran.
         */
        int stored;

        @Override
        public String getId() {
            return "nametags";
        }

        @Override
        public int getPriority() {
            return 10;
        }

        @Override
        public boolean supports(ItemStack item) {
            // Paper is accepted too, so the stored form reaches restoreAfterStorage.
            return item.getType() == Material.NAME_TAG || item.getType() == Material.PAPER;
        }

        @Override
        public ItemStack prepareForStorage(ItemStack item) {
            stored++;
            return swap(item, Material.PAPER, "stored:");
        }

        @Override
        public ItemStack restoreAfterStorage(ItemStack item) {
            // Only items whose display name starts with the marker become name tags again;
            // anything else is returned as it is.
            return item.getItemMeta().getDisplayName().startsWith("stored:") ? swap(item, Material.NAME_TAG, "") : item;
        }

        /**
         * Builds a new item of the target type with the same amount, carrying only the display
         * name with any marker stripped and the prefix added. For example, "Rex" is stored as
         * paper named "stored:Rex" and restored as a name tag named "Rex".
         */
        private static ItemStack swap(ItemStack item, Material type, String prefix) {
            ItemStack swapped = new ItemStack(type, item.getAmount());
            ItemMeta meta = swapped.getItemMeta();
            meta.setDisplayName(prefix + item.getItemMeta().getDisplayName().replace("stored:", ""));
            swapped.setItemMeta(meta);
            return swapped;
        }
    }

    @Test
    void itemCodecsAndNotificationProvidersAreUsed() throws Exception {
        startWithApiUser();
        Player alice = join("Alice", false);
        seen(alice);
        NameTagCodec codec = new NameTagCodec();
        assertTrue(api.itemCodecs().register(codec));
        List<String> notified = new ArrayList<>();
        // Returning SUPPRESS_DEFAULT keeps the usual package notice from reaching Alice. The
        // provider logs both delivery and lifecycle callbacks into notified.
        assertTrue(api.notifications().register(new MailNotificationProvider() {
            @Override
            public String getId() {
                return "relay";
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public NotificationDecision onDelivery(NotificationContext context) {
                notified.add(context.deliveryType() + " " + context.recipientName());
                return NotificationDecision.SUPPRESS_DEFAULT;
            }

            @Override
            public void onLifecycle(LifecycleNotificationContext context) {
                notified.add(context.status() + " " + context.mailType());
            }
        }));

        ItemStack tag = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = tag.getItemMeta();
        meta.setDisplayName("Rex");
        tag.setItemMeta(meta);
        assertTrue(api.sendPackage(PackageMailRequest.builder().recipient(alice.getUniqueId()).addItem(tag).build()).isSuccessful());
        settle();
        assertFalse(seen(alice).contains("You received a package"));
        // At least one storage pass went through the codec.
        assertTrue(codec.stored > 0);
        assertTrue(api.inbox().claimPackageContents(alice.getUniqueId(), mailId(alice, MailType.PACKAGE), 0, alice).successful());
        ItemStack claimed = alice.getInventory().getItem(0);
        assertEquals(Material.NAME_TAG, claimed.getType());
        assertEquals("Rex", claimed.getItemMeta().getDisplayName());
        // Delivery comes first, then the claim as a lifecycle callback.
        assertEquals(List.of("PACKAGE Alice", "CLAIMED PACKAGE"), notified);
    }
}
