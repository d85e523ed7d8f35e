/*
 * Mutable state of one sender's letter in progress: the stage, classic or book form, the target,
 * book title, message and pages, a backup of a held item with its slot, and an optional reply
 * source book. A new session starts at WAITING_FOR_TARGET in CLASSIC form, with no pages, draft
 * slot -1 and return page 0. Callers move it forward with setStage. Item stacks are cloned on
 * every set and get, so the session never shares a stack with the caller.
 */
package com.telvetor.mailboxgui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class LetterComposeSession {

    private final UUID senderUuid;
    private LetterComposeStage stage;
    private LetterComposeType composeType;
    private UUID targetUuid;
    private String targetName;
    private String bookTitle;
    private String bookMessage;
    private List<String> bookPages;
    private ItemStack bookDraftHandBackup;
    /**
     * Kept apart from the backup itself because a null backup can still count as captured.
     */
    private boolean bookDraftHandBackupCaptured;
    /**
     * -1 means no draft slot is recorded; clearBookDraftHandBackup restores it.
     */
    private int bookDraftSlot;
    private ItemStack replySourceBook;
    private boolean replySession;
    private int returnInboxPage;

    public LetterComposeSession(UUID senderUuid) {
        this.senderUuid = senderUuid;
        this.stage = LetterComposeStage.WAITING_FOR_TARGET;
        this.composeType = LetterComposeType.CLASSIC;
        this.bookPages = new ArrayList<>();
        this.bookDraftHandBackupCaptured = false;
        this.bookDraftSlot = -1;
        this.replySession = false;
        this.returnInboxPage = 0;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public LetterComposeStage getStage() {
        return stage;
    }

    public void setStage(LetterComposeStage stage) {
        this.stage = stage;
    }

    public LetterComposeType getComposeType() {
        return composeType;
    }

    public void setComposeType(LetterComposeType composeType) {
        // A null type falls back to CLASSIC, so getComposeType never returns null.
        this.composeType = composeType == null ? LetterComposeType.CLASSIC : composeType;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public void setTargetUuid(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public boolean hasSignedBookDraft() {
        // A draft counts as signed only with a non-blank title and at least one page; the message
        // is not checked.
        return bookTitle != null && !bookTitle.isBlank() && !bookPages.isEmpty();
    }

    public String getBookMessage() {
        return bookMessage;
    }

    public void setBookMessage(String bookMessage) {
        this.bookMessage = bookMessage;
    }

    public List<String> getBookPages() {
        return new ArrayList<>(bookPages);
    }

    public void setBookPages(List<String> bookPages) {
        this.bookPages = new ArrayList<>();
        if (bookPages == null) {
            return;
        }

        // Null pages are dropped, so ["a", null, "b"] is stored as ["a", "b"]; a null list clears
        // the pages.
        for (String page : bookPages) {
            if (page == null) {
                continue;
            }
            this.bookPages.add(page);
        }
    }

    public ItemStack getBookDraftHandBackup() {
        return bookDraftHandBackup == null ? null : bookDraftHandBackup.clone();
    }

    public void setBookDraftHandBackup(ItemStack bookDraftHandBackup) {
        this.bookDraftHandBackup = bookDraftHandBackup == null ? null : bookDraftHandBackup.clone();
        // The flag is set even for a null stack, so hasBookDraftHandBackup reports that a capture
        // happened, not that a stack exists.
        this.bookDraftHandBackupCaptured = true;
    }

    public boolean hasBookDraftHandBackup() {
        return bookDraftHandBackupCaptured;
    }

    public void clearBookDraftHandBackup() {
        this.bookDraftHandBackup = null;
        this.bookDraftHandBackupCaptured = false;
        // Clearing the backup also forgets the draft slot.
        this.bookDraftSlot = -1;
    }

    public int getBookDraftSlot() {
        return bookDraftSlot;
    }

    public void setBookDraftSlot(int bookDraftSlot) {
        this.bookDraftSlot = bookDraftSlot;
    }

    public ItemStack getReplySourceBook() {
        return replySourceBook == null ? null : replySourceBook.clone();
    }

    public void setReplySourceBook(ItemStack replySourceBook) {
        this.replySourceBook = replySourceBook == null ? null : replySourceBook.clone();
    }

    public boolean hasReplySourceBook() {
        return replySourceBook != null;
    }

    public boolean isReplySession() {
        return replySession;
    }

    public void setReplySession(boolean replySession) {
        this.replySession = replySession;
    }

    public int getReturnInboxPage() {
        return returnInboxPage;
    }

    public void setReturnInboxPage(int returnInboxPage) {
        // Negative pages are clamped, so -2 stores 0.
        this.returnInboxPage = Math.max(0, returnInboxPage);
    }
}
