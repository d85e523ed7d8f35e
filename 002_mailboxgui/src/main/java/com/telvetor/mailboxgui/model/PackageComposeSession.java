/*
 * Holds one sender's in-progress package draft: the current compose stage, the recipient, a COD
 * price, an experience amount, an optional note and the draft items. Setters normalise what they
 * receive: a negative experience amount becomes 0, a blank note becomes null and a null price
 * becomes empty. Items are cloned on the way in and on the way out, and the price passes through
 * copy() in both directions, so each caller works with its own objects.
 */
package com.telvetor.mailboxgui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class PackageComposeSession {
    private final UUID senderUuid;
    private PackageComposeStage stage;
    private UUID targetUuid;
    private String targetName;
    private CodPaymentPrice codPaymentPrice;
    private int packageExperienceAmount;
    private String attachedMessage;
    private List<ItemStack> draftContents;

    public PackageComposeSession(UUID senderUuid) {
        this.senderUuid = senderUuid;
        // Each new session starts at the first compose step and waits for a recipient.
        this.stage = PackageComposeStage.WAITING_FOR_TARGET;
        // The price starts as CodPaymentPrice.empty(), so isCodEnabled() is false until a price is
        // set, and the field is never null.
        this.codPaymentPrice = CodPaymentPrice.empty();
        this.packageExperienceAmount = 0;
        this.draftContents = new ArrayList<>();
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public PackageComposeStage getStage() {
        return stage;
    }

    public void setStage(PackageComposeStage stage) {
        this.stage = stage;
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

    public double getCodAmount() {
        // Reads only the vault part of the price, whatever other parts it holds.
        return codPaymentPrice.getVaultAmount();
    }

    public void setCodAmount(double codAmount) {
        // Replaces the whole price object with a vault-only one rather than changing the amount in
        // place.
        this.codPaymentPrice = CodPaymentPrice.vaultOnly(codAmount);
    }

    public CodPaymentPrice getCodPaymentPrice() {
        return codPaymentPrice.copy();
    }

    public void setCodPaymentPrice(CodPaymentPrice codPaymentPrice) {
        this.codPaymentPrice = codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
    }

    public boolean isCodEnabled() {
        return !codPaymentPrice.isEmpty();
    }

    public void clearCod() {
        // Clears the held price object in place instead of swapping in a new empty one.
        this.codPaymentPrice.clear();
    }

    public int getPackageExperienceAmount() {
        return packageExperienceAmount;
    }

    public void setPackageExperienceAmount(int packageExperienceAmount) {
        // Clamps to zero, for example -5 is stored as 0, so hasPackageExperience() works as a
        // simple greater-than-zero test.
        this.packageExperienceAmount = Math.max(0, packageExperienceAmount);
    }

    public boolean hasPackageExperience() {
        return packageExperienceAmount > 0;
    }

    public void clearPackageExperience() {
        this.packageExperienceAmount = 0;
    }

    public String getAttachedMessage() {
        return attachedMessage;
    }

    public void setAttachedMessage(String attachedMessage) {
        // Null or whitespace-only text is stored as null, and other text is trimmed, so "  hi "
        // becomes "hi".
        this.attachedMessage = attachedMessage == null || attachedMessage.isBlank() ? null : attachedMessage.trim();
    }

    public void clearAttachedMessage() {
        this.attachedMessage = null;
    }

    public List<ItemStack> getDraftContents() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : draftContents) {
            // Null slots are kept as null so that item positions in the draft stay the same.
            copy.add(item == null ? null : item.clone());
        }
        return copy;
    }

    public void setDraftContents(List<ItemStack> draftContents) {
        // The old list is always replaced, so a null argument leaves an empty draft rather than a
        // null list.
        this.draftContents = new ArrayList<>();
        if (draftContents == null) {
            return;
        }

        for (ItemStack item : draftContents) {
            this.draftContents.add(item == null ? null : item.clone());
        }
    }

    public void clearDraftContents() {
        this.draftContents.clear();
    }
}
