package com.telvetor.mailboxgui.model;

import java.util.List;

import org.bukkit.Material;

/**
 * Immutable data record for mailbox build design metadata.
 */
public final class MailboxBuildDesign {
    /**
     * Key fields are stored as given; no check for null or blank.
     */
    private final String id;
    private final String titleKey;
    private final String descriptionKey;
    private final String structureKey;
    private final List<Material> bodyMaterials;
    private final boolean shelfDesign;
    private final boolean personalFenceRequired;

    /**
     * Creates a fully configured mailbox build design descriptor.
     */
    public MailboxBuildDesign(
        String id,
        String titleKey,
        String descriptionKey,
        String structureKey,
        List<Material> bodyMaterials,
        boolean shelfDesign,
        boolean personalFenceRequired
    ) {
        this.id = id;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.structureKey = structureKey;
        // A defensive immutable copy; a null list or null element throws.
        this.bodyMaterials = List.copyOf(bodyMaterials);
        this.shelfDesign = shelfDesign;
        this.personalFenceRequired = personalFenceRequired;
    }

    /**
     * Internal build design id.
     */
    public String id() {
        return id;
    }

    /**
     * Language key used for the build design title.
     */
    public String titleKey() {
        return titleKey;
    }

    /**
     * Language key used for the build design description.
     */
    public String descriptionKey() {
        return descriptionKey;
    }

    /**
     * Structure key associated with the design.
     */
    public String structureKey() {
        return structureKey;
    }

    /**
     * Materials used for the design's body blocks.
     */
    public List<Material> bodyMaterials() {
        // Already immutable, so it is returned without copying.
        return bodyMaterials;
    }

    /**
     * Whether this design is a shelf rather than a box.
     */
    public boolean shelfDesign() {
        return shelfDesign;
    }

    /**
     * Whether the design requires a personal fence.
     */
    public boolean personalFenceRequired() {
        return personalFenceRequired;
    }
}
