package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.model.PublicAccessNpc;
import com.telvetor.mailboxgui.api.model.PublicMailbox;
import com.telvetor.mailboxgui.api.model.RegisteredMailbox;

import java.util.List;
import java.util.UUID;

/**
 * Contract for reading registered mailbox locations and public-access NPCs.
 */
public interface MailboxRegistryApi {

    /**
     * Returns every registered player mailbox.
     *
     * @return registered player mailboxes
     */
    List<RegisteredMailbox> getPlayerMailboxes();

    /**
     * Returns registered player mailboxes owned by a specific player.
     *
     * @param playerId owner identifier
     * @return registered mailboxes of that owner
     */
    List<RegisteredMailbox> getPlayerMailboxes(UUID playerId);

    /**
     * Returns registered public mailboxes.
     *
     * @return registered public mailboxes
     */
    List<PublicMailbox> getPublicMailboxes();

    /**
     * Returns registered public-access NPCs.
     *
     * @return registered public-access NPCs
     */
    List<PublicAccessNpc> getPublicAccessNpcs();
}
