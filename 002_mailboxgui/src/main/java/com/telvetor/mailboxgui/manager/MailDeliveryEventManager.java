/*
 * Builds the public API's delivery events for single-recipient and mass mail and dispatches each
 * one to local listeners and then to the network bridge when one exists. Every public overload
 * funnels into the most complete variant, filling in defaults: a null price text, a null mail id,
 * a zero expiration and an empty id map. That variant captures its arguments in a closure and
 * hands it to afterCommit, which waits on the storage provider, moves the work to the primary
 * thread if needed, and drops it once the plugin is disabled. Network context, delivery source and
 * attached message text are all computed at fire time, not when the delivery is requested.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.event.MailboxMassMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryScope;
import com.telvetor.mailboxgui.api.type.MailDeliverySource;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.MailStorageProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Fires delivery events for the public mailbox API.
 *
 * Events are emitted only after the storage provider reports the delivery as
 * committed, and always on the primary server thread.
 */
public class MailDeliveryEventManager {

    /**
     * Used to look up the server, storage provider, managers and network bridge on every call, so
     * values that change after construction are still picked up.
     */
    private final MailboxGUIPlugin plugin;

    public MailDeliveryEventManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passes a null price text and a null mail id, so the resulting event gets a random id and an
     * empty attached message.
     */
    public void fireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery) {
        fireIndividualDelivery(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, null, moneyAmount, delayedDelivery, partOfMassDelivery, null);
    }

    /**
     * Passes a null mail id, so the event id is a random UUID and no inbox lookup happens.
     */
    public void fireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery) {
        fireIndividualDelivery(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, codPriceText, moneyAmount, delayedDelivery, partOfMassDelivery, null);
    }

    /**
     * Passes a null price text but keeps the mail id, so the event id and attached message are
     * still derived from it.
     */
    public void fireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery, String mailId) {
        fireIndividualDelivery(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, null, moneyAmount, delayedDelivery, partOfMassDelivery, mailId);
    }

    /**
     * Creates an individual delivery event with both the numeric price and its
     * optional formatted text, without expiration metadata.
     */
    public void fireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery, String mailId) {
        // Passes 0L as the expiration timestamp.
        fireIndividualDelivery(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, codPriceText, moneyAmount, delayedDelivery, partOfMassDelivery, mailId, 0L);
    }

    /**
     * Creates an individual delivery event including mail-expiration metadata.
     * The event is fired once the storage provider has committed.
     */
    public void fireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery, String mailId, long expirationTimestampMillis) {
        // Every argument is captured by the closure and only read when the deferred action runs,
        // possibly on a later tick.
        afterCommit(() -> doFireIndividualDelivery(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, codPriceText, moneyAmount, delayedDelivery, partOfMassDelivery, mailId, expirationTimestampMillis));
    }

    private void doFireIndividualDelivery(UUID recipientUuid, String recipientName, UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, boolean partOfMassDelivery, String mailId, long expirationTimestampMillis) {
        // Checked inside the deferred action, so a null recipient is accepted at call time and
        // then silently produces no event.
        if (recipientUuid == null) {
            return;
        }
        NetworkEventContext context = createLocalEventContext(origin, delayedDelivery);
        // A non-blank mail id gives a stable event id, e.g. mail id "abc" becomes "delivery:abc";
        // a null or blank id falls back to a fresh random UUID each time. The attached message is
        // read from the recipient's mailbox here, after commit.
        MailboxMailDeliveredEvent event = new MailboxMailDeliveredEvent(recipientUuid, recipientName, senderUuid, senderName, origin, deliveryType, codPrice, codPriceText, moneyAmount, delayedDelivery, partOfMassDelivery, mailId != null && !mailId.isBlank() ? "delivery:" + mailId : UUID.randomUUID().toString(), mailId, context.originServerId(), context.originServerDisplayName(), context.currentServerId(), context.currentServerDisplayName(), context.networkMode(), true, false, context.deliveryScope(), context.deliverySource(), expirationTimestampMillis, attachedMessage(recipientUuid, mailId));
        // Local listeners are invoked synchronously and see the event before it is handed to the
        // network bridge.
        plugin.getServer().getPluginManager().callEvent(event);
        // Only a null check guards publishing, so the event is passed to the bridge even when the
        // bridge reports network mode as disabled.
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishDeliveryEvent(event);
        }
    }

    public void fireMassDelivery(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids) {
        // Passes a null price text and continues through the overload that supplies the remaining
        // defaults.
        fireMassDelivery(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, null, moneyAmount, delayedDelivery, successfulRecipientUuids);
    }

    public void fireMassDelivery(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids) {
        // With zero expiration and an empty id map, massAttachedMessage finds no id for any
        // recipient and the event's message is "".
        fireMassDelivery(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, successfulRecipientUuids, 0L, Map.of());
    }

    /**
     * Creates a mass-delivery event including per-recipient mail identifiers.
     * The recipient list and id map are copied before the event is deferred
     * until the storage provider has committed.
     */
    public void fireMassDelivery(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, long expirationTimestampMillis, Map<UUID, String> successfulRecipientMailIds) {
        // Copied now because the caller may change its collections before the deferred action
        // runs. List.copyOf and Map.copyOf throw NullPointerException for null elements, keys or
        // values, so such input fails at call time rather than after commit.
        List<UUID> recipients = successfulRecipientUuids == null ? List.of() : List.copyOf(successfulRecipientUuids);
        Map<UUID, String> mailIds = successfulRecipientMailIds == null ? Map.of() : Map.copyOf(successfulRecipientMailIds);
        afterCommit(() -> doFireMassDelivery(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, recipients, expirationTimestampMillis, mailIds));
    }

    private void doFireMassDelivery(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, long expirationTimestampMillis, Map<UUID, String> successfulRecipientMailIds) {
        // Both counts must be at most one to suppress the event: requested 1 and successful 1
        // fires nothing, while requested 3 and successful 1 still fires a mass event.
        if (requestedRecipientCount <= 1 && successfulRecipientCount <= 1) {
            // Use MailboxMailDeliveredEvent for true single-recipient operations.
            return;
        }
        NetworkEventContext context = createLocalEventContext(origin, delayedDelivery);
        // Unlike the single event, the id is always a random UUID. The message comes from the
        // first listed recipient that has a mail id.
        MailboxMassMailDeliveredEvent event = new MailboxMassMailDeliveredEvent(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, successfulRecipientUuids == null ? Collections.emptyList() : successfulRecipientUuids, UUID.randomUUID().toString(), context.originServerId(), context.originServerDisplayName(), context.currentServerId(), context.currentServerDisplayName(), context.networkMode(), true, false, context.deliveryScope(), context.deliverySource(), expirationTimestampMillis, successfulRecipientMailIds == null ? Map.of() : successfulRecipientMailIds, massAttachedMessage(successfulRecipientUuids, successfulRecipientMailIds));
        plugin.getServer().getPluginManager().callEvent(event);
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishDeliveryEvent(event);
        }
    }

    /**
     * Wraps the action so it runs only while the plugin is enabled and only on the primary thread,
     * then either defers it to the storage provider or, with no provider, runs it at once on the
     * calling thread.
     */
    private void afterCommit(Runnable action) {
        Runnable committed = () -> {
            // Skips the action entirely if the plugin was disabled between the request and the
            // commit.
            if (!plugin.isEnabled()) {
                return;
            }
            // On the primary thread the action runs inline; from any other thread it is scheduled
            // for the next server tick.
            if (Bukkit.isPrimaryThread()) {
                action.run();
            } else {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Rechecked because the plugin can be disabled before the scheduled task gets
                    // to run.
                    if (plugin.isEnabled()) {
                        action.run();
                    }
                });
            }
        };
        // The provider is read on each call, so a provider that is absent early on means events
        // fire immediately.
        MailStorageProvider storage = plugin.getStorageProvider();
        if (storage == null) {
            committed.run();
        } else {
            storage.afterCommit(committed);
        }
    }

    /**
     * Returns "" when the recipient, mail id, mailbox data or any of the three managers is
     * missing, or when no item carries the id. Otherwise it returns the attached message of the
     * first matching item, with null turned into "".
     */
    private String attachedMessage(UUID recipientUuid, String mailId) {
        if (recipientUuid == null || mailId == null || mailId.isBlank() || plugin.getMailboxManager() == null || plugin.getMailMetadataManager() == null || plugin.getMailLoreManager() == null) {
            return "";
        }
        MailboxData data = plugin.getMailboxManager().getMailboxData(recipientUuid);
        if (data == null) {
            return "";
        }
        // Inbox slots are scanned before queued items, so an inbox item wins if both share the id.
        // Slots can be null or air, hence the guard in the next check.
        for (ItemStack item : Stream.concat(Arrays.stream(data.getInboxContents()), data.getQueuedInboxItems().stream()).toList()) {
            if (item != null && !item.getType().isAir() && mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                String message = plugin.getMailLoreManager().getAttachedMessage(item);
                return message == null ? "" : message;
            }
        }
        return "";
    }

    /**
     * Walks recipients in list order and uses only the first one with a non-blank id. If that
     * recipient's item cannot be found, the result is "" without trying later recipients.
     */
    private String massAttachedMessage(List<UUID> recipients, Map<UUID, String> mailIds) {
        if (recipients == null || mailIds == null) {
            return "";
        }
        for (UUID recipient : recipients) {
            String id = mailIds.get(recipient);
            if (id != null && !id.isBlank()) {
                return attachedMessage(recipient, id);
            }
        }
        return "";
    }

    private NetworkEventContext createLocalEventContext(MailDeliveryOrigin origin, boolean delayedDelivery) {
        // Origin and current server are the same for local delivery. Without
        // Network Mode both ids are empty and scope is SINGLE_SERVER.
        NetworkBridge networkSettings = plugin.getNetworkBridge();
        // Network mode requires both a non-null bridge and an enabled one; otherwise both server
        // fields stay empty.
        boolean networkMode = networkSettings != null && networkSettings.isEnabled();
        String serverId = networkMode ? networkSettings.getServerId() : "";
        String serverDisplayName = networkMode ? networkSettings.getServerDisplayName() : "";
        // Scope follows network mode directly: NETWORK when enabled, SINGLE_SERVER otherwise.
        return new NetworkEventContext(serverId, serverDisplayName, serverId, serverDisplayName, networkMode, networkMode ? MailDeliveryScope.NETWORK : MailDeliveryScope.SINGLE_SERVER, resolveDeliverySource(origin, delayedDelivery));
    }

    /**
     * A delayed delivery always reports DELAYED_QUEUE, e.g. PLAYER origin with delayedDelivery
     * true. A null origin maps to LOCAL_DELIVERY. The switch has no default, so it compiles only
     * while these four cases cover every origin constant.
     */
    private MailDeliverySource resolveDeliverySource(MailDeliveryOrigin origin, boolean delayedDelivery) {
        if (delayedDelivery) {
            return MailDeliverySource.DELAYED_QUEUE;
        }
        if (origin == null) {
            return MailDeliverySource.LOCAL_DELIVERY;
        }
        return switch (origin) {
            case PLAYER -> MailDeliverySource.PLAYER_ACTION;
            case ADMIN -> MailDeliverySource.ADMIN_COMMAND;
            case SYSTEM -> MailDeliverySource.SYSTEM;
            case API -> MailDeliverySource.API;
        };
    }

    /**
     * Carries the server identity, mode, scope and source computed once per event, so both event
     * types fill these constructor arguments the same way.
     */
    private record NetworkEventContext(String originServerId, String originServerDisplayName, String currentServerId, String currentServerDisplayName, boolean networkMode, MailDeliveryScope deliveryScope, MailDeliverySource deliverySource) {
    }
}
