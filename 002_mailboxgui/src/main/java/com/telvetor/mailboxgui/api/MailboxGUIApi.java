/*
 * Defines what a mail provider offers other plugins: four send methods that take request objects
 * and return a send result, lookups of recipients and of per-UUID mailbox and notification state,
 * and accessors for optional sub-services. Each sub-service accessor except discord() throws
 * UnsupportedOperationException unless an implementation overrides it, so callers must be ready
 * for that exception. Discord support is reported through an Optional instead. The only value the
 * default getApiInfo reads from the implementation is the package content limit.
 */
package com.telvetor.mailboxgui.api;

import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;
import com.telvetor.mailboxgui.api.model.MailboxApiInfo;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mailboxgui.api.service.MailboxInboxApi;
import com.telvetor.mailboxgui.api.service.MailboxItemCodecApi;
import com.telvetor.mailboxgui.api.service.MailboxNotificationApi;
import com.telvetor.mailboxgui.api.service.MailboxRegistryApi;
import com.telvetor.mailboxgui.api.service.MailboxResourcePackApi;
import com.telvetor.mailboxgui.api.service.MailboxScheduledMailApi;
import com.telvetor.mailboxgui.api.service.MailboxTrackingApi;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface MailboxGUIApi {

    /**
     * Version string that the default getApiInfo puts into the info it builds; implementations do
     * not have to override it.
     */
    String API_VERSION = "2.0";

    MailboxSendResult sendLetter(LetterMailRequest request);

    MailboxSendResult sendBookLetter(BookLetterMailRequest request);

    MailboxSendResult sendPackage(PackageMailRequest request);

    MailboxSendResult sendMoney(MoneyMailRequest request);

    Optional<MailboxApiRecipient> findRecipientByName(String name);

    boolean hasMailboxData(UUID uuid);

    boolean hasRegisteredMailbox(UUID uuid);

    int getUncheckedMailCount(UUID uuid);

    int getPendingLoginNotificationCount(UUID uuid);

    boolean hasPendingMailNotification(UUID uuid);

    boolean refreshMailNotification(UUID uuid);

    boolean clearMailNotification(UUID uuid);

    int getPackageContentLimit();

    /**
     * Default info takes its version from API_VERSION and its limit from getPackageContentLimit();
     * the two text fields are filled with "unknown", the flag with true and the set with an empty
     * Set.of(). An implementation must override this to report anything more.
     */
    default MailboxApiInfo getApiInfo() {
        return new MailboxApiInfo(API_VERSION, "unknown", "unknown", true, getPackageContentLimit(), Set.of());
    }

    /**
     * Same pattern through resourcePacks(): without an override, calling the accessor throws, so
     * calling code should catch UnsupportedOperationException and not expect null.
     */
    default MailboxInboxApi inbox() {
        throw new UnsupportedOperationException("Inbox API is not available from this provider.");
    }

    default MailboxTrackingApi tracking() {
        throw new UnsupportedOperationException("Tracking API is not available from this provider.");
    }

    default MailboxScheduledMailApi scheduledMail() {
        throw new UnsupportedOperationException("Scheduled Mail API is not available from this provider.");
    }

    default MailboxRegistryApi registry() {
        throw new UnsupportedOperationException("Mailbox registry API is not available from this provider.");
    }

    default MailboxItemCodecApi itemCodecs() {
        throw new UnsupportedOperationException("Custom item codec API is not available from this provider.");
    }

    default MailboxNotificationApi notifications() {
        throw new UnsupportedOperationException("Notification provider API is not available from this provider.");
    }

    default MailboxResourcePackApi resourcePacks() {
        throw new UnsupportedOperationException("Resource-pack status API is not available from this provider.");
    }

    /**
     * Unlike the accessors above, a missing Discord service is signalled by Optional.empty()
     * instead of an exception, so callers check isPresent().
     */
    default Optional<MailboxDiscordApi> discord() {
        return Optional.empty();
    }

    /**
     * Returns the shared CURRENT requirements unless an implementation overrides it.
     */
    default DiscordCompatibilityRequirements discordRequirements() {
        return DiscordCompatibilityRequirements.CURRENT;
    }
}
