package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;

import java.util.List;

/**
 * Contract for registering custom new-mail notifications.
 */
public interface MailboxNotificationApi {

    /**
     * Registers one notification provider.
     *
     * @param provider provider to register
     * @return whether registration was accepted
     */
    boolean register(MailNotificationProvider provider);

    /**
     * Removes a registered notification provider.
     *
     * @param providerId ID reported by the provider
     * @return whether an active registration was removed
     */
    boolean unregister(String providerId);

    /**
     * Returns the IDs of all active notification providers.
     *
     * @return provider IDs
     */
    List<String> getRegisteredProviderIds();
}
