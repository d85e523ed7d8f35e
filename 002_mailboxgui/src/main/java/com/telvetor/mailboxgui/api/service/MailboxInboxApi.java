package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxPage;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.model.MailMutationResult;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Contract for player inbox inspection and management operations.
 */
public interface MailboxInboxApi {

    /**
     * Returns one page of a player's inbox.
     *
     * @param playerId owner of the inbox
     * @param query page query
     * @return inbox page
     */
    InboxPage query(UUID playerId, InboxQuery query);

    /**
     * Finds a mail entry by identifier.
     *
     * @param playerId owner of the inbox
     * @param mailId mail identifier
     * @return matching mail entry, or empty when it does not exist
     */
    Optional<InboxMailEntry> findById(UUID playerId, String mailId);

    /**
     * Deletes a mail entry.
     *
     * @param playerId owner of the inbox
     * @param mailId mail to delete
     * @param amount amount supplied by the caller
     * @param sourceId source identifier
     * @return operation result
     */
    MailMutationResult delete(UUID playerId, String mailId, long amount, String sourceId);

    /**
     * Claims the cash attachment for a player.
     *
     * @param playerId owner of the inbox
     * @param mailId mail containing the cash attachment
     * @param amount amount supplied by the caller
     * @param player online player receiving the cash
     * @return operation result
     */
    MailMutationResult claimMoney(UUID playerId, String mailId, long amount, Player player);

    /**
     * Restores a package to an online player's inventory.
     *
     * @param playerId owner of the inbox
     * @param mailId mail containing the package
     * @param amount amount supplied by the caller
     * @param player online player receiving the package contents
     * @return operation result
     */
    MailMutationResult claimPackageContents(UUID playerId, String mailId, long amount, Player player);

    /**
     * Opens the package management screen for one player's inbox item.
     *
     * @param playerId owner of the inbox
     * @param mailId mail entry to inspect or retrieve
     * @param amount amount supplied by the caller
     * @param viewer online player receiving the screen
     * @param inboxPage inbox page
     * @return operation status
     */
    ApiOperationStatus openPackageManagement(UUID playerId, String mailId, long amount, Player viewer, int inboxPage);
}
