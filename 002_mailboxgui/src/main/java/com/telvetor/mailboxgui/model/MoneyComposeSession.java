/*
 * Tracks one player's progress while composing a money transfer: the sender, the recipient's id
 * and name, the current stage and an optional message. A new session starts at
 * SELECTING_MESSAGE_MODE with no recipient or message, and the stage changes only through
 * setStage.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

public class MoneyComposeSession {

    private final UUID senderUuid;
    private UUID targetUuid;
    private String targetName;
    private MoneyComposeStage stage;
    private String attachedMessage;

    public MoneyComposeSession(UUID senderUuid) {
        this.senderUuid = senderUuid;
        this.stage = MoneyComposeStage.SELECTING_MESSAGE_MODE;
    }

    public UUID getSenderUuid() {
        return senderUuid;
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

    public MoneyComposeStage getStage() {
        return stage;
    }

    public void setStage(MoneyComposeStage stage) {
        this.stage = stage;
    }

    public String getAttachedMessage() {
        return attachedMessage;
    }

    public void setAttachedMessage(String attachedMessage) {
        // Null or blank text is stored as null; any other text is trimmed.
        this.attachedMessage = attachedMessage == null || attachedMessage.isBlank() ? null : attachedMessage.trim();
    }
}
