package com.telvetor.mailboxgui.edition;

/** Edition-neutral backend profile snapshot consumed by Free without exposing Premium classes. */
public record NetworkBackendStatus(String serverId,
                                   String serverDisplayName,
                                   String minecraftVersion,
                                   String bukkitVersion,
                                   int bukkitDataVersion,
                                   String mailboxGuiVersion,
                                   int mailboxDataVersion,
                                   int networkProtocolVersion,
                                   int packageManifestVersion,
                                   String serializerProfile,
                                   String storageType,
                                   boolean vaultAvailable,
                                   boolean packageClaimSupported,
                                   boolean codClaimSupported,
                                   boolean bookLetterSupported,
                                   boolean moneyMailSupported,
                                   long profileCreatedAtMillis,
                                   boolean localBackend) {
}
