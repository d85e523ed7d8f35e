package com.telvetor.mailboxgui.api.service;

/**
 * Recovery variant of {@link MailboxDiscordApi}.
 */
public interface MailboxDiscordRecoveryApi extends MailboxDiscordApi {}
