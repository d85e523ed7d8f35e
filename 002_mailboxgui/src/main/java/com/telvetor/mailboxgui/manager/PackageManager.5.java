package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.PackageCompatibilityManifest;
import com.telvetor.mailboxgui.util.MailItemMarker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;

public class PackageManager {
    private static final NamespacedKey OPAQUE_PACKAGE_INDEX = new NamespacedKey("mailboxgui", "opaque-package-content-index");
    private static final NamespacedKey OPAQUE_PACKAGE_BYTES = new NamespacedKey("mailboxgui", "opaque-package-content-bytes");
    private static final NamespacedKey OPAQUE_PACKAGE_SOURCE = new NamespacedKey("mailboxgui", "opaque-package-source");

    private final MailboxGUIPlugin plugin;
    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageSenderNameKey;
    private final NamespacedKey packageCodAmountKey;
    private final NamespacedKey packageCodPaymentBytesKey;
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    private final NamespacedKey packageManifestKey;
    private final CodPaymentPriceCodec codPaymentPriceCodec;

    /**
     * The byte-encoded price wins when it decodes to a non-empty price; otherwise a positive
     * legacy amount is treated as a vault-only price. A zero or negative legacy amount means no
     * COD.
     */
    public CodPaymentPrice getCodPaymentPrice(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice price = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!price.isEmpty()) {
                return price;
            }
        }

        Double codAmount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (codAmount != null && codAmount > 0D) {
            return CodPaymentPrice.vaultOnly(codAmount);
        }
        return CodPaymentPrice.empty();
    }

    private boolean canProcessCodPaymentPrice(ItemStack packageItem) {
        return canProcessCodPaymentPrice(getCodPaymentPrice(packageItem));
    }

    private boolean canProcessCodPaymentPrice(CodPaymentPrice price) {
        if (price == null || price.isEmpty()) {
            return false;
        }
        if (price.hasVaultAmount() && !isVaultCodAvailable()) {
            return false;
        }
        if (price.hasItemCurrency() && !isItemCurrencyCodEnabled()) {
            return false;
        }
        // Fails when any part of the price uses a currency that is not currently enabled, even if
        // another part could be paid.
        return price.hasVaultAmount() || price.hasItemCurrency();
    }

    public UUID getSenderUuid(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // A stored UUID that cannot be parsed is treated as no sender instead of failing.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public String getSenderName(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
    }

    /**
     * Rebuilds an old package item through buildPackageInboxItem so its lore and data follow the
     * current layout. The original item is returned unchanged when it carries no package marker
     * and no payload of either kind, when its contents cannot be read or are empty, or when the
     * rebuild fails.
     */
    public ItemStack upgradeExistingPackageItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta originalMeta = item.getItemMeta();
        PersistentDataContainer originalPdc = originalMeta.getPersistentDataContainer();
        if (!MailItemMarker.has(originalPdc, packageKey)
                && !originalPdc.has(packageDataBytesKey, PersistentDataType.BYTE_ARRAY)
                && !originalPdc.has(packageDataKey, PersistentDataType.STRING)) {
            return item;
        }

        List<ItemStack> contents = getPackageContentsForUpgrade(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        contents = normalizePackageExperienceContents(contents);
        String senderName = getSenderNameForUpgrade(item);
        UUID senderUuid = getSenderUuidForUpgrade(item);
        CodPaymentPrice codPaymentPrice = getCodPaymentPriceForUpgrade(item);
        boolean returnedCod = isReturnedCodPackageForUpgrade(item);
        boolean acceptedCod = isAcceptedCodPackageForUpgrade(item);
        boolean adminOrigin = isAdminOriginPackageForUpgrade(item);
        // Returned COD packages keep their return time as the timestamp; all others keep their
        // send time.
        long sentAt = returnedCod
                ? plugin.getMailLoreManager().getReturnedAtOrNow(item)
                : plugin.getMailLoreManager().getSentAtOrNow(item);
        // An accepted COD package is rebuilt with no price, so the charge is not demanded again
        // after the upgrade.
        CodPaymentPrice storedCodPaymentPrice = acceptedCod ? CodPaymentPrice.empty() : codPaymentPrice;

        ItemStack upgraded = buildPackageInboxItem(
                senderName == null || senderName.isBlank() ? "Unknown" : senderName,
                senderUuid,
                contents,
                storedCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                sentAt,
                plugin.getMailLoreManager().getAttachedMessage(item)
        );
        // Routing metadata is copied onto the new item because buildPackageInboxItem starts from a
        // fresh item.
        if (upgraded != null) {
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(item, upgraded);
        }
        return upgraded == null ? item : upgraded;
    }

    /**
     * Rewrites the legacy string payload as the byte payload on a clone; the string key is removed
     * only after the bytes have been written, so the clone always keeps one readable payload. Any
     * failure returns the original item.
     */
    public ItemStack upgradePackageContentSerialization(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return item;
        }

        List<ItemStack> contents = getPackageContentsForUpgrade(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        byte[] contentData = serializeItemList(contents);
        if (contentData == null || contentData.length == 0) {
            return item;
        }

        ItemStack upgrade = item.clone();
        ItemMeta meta = upgrade.getItemMeta();
        if (meta == null) {
            return item;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, contentData);
        pdc.remove(packageDataKey);
        upgrade.setItemMeta(meta);
        return upgrade;
    }

    public boolean isPackageContentSerializationCurrent(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return true;
        }
        byte[] contentData = item.getItemMeta().getPersistentDataContainer()
                .get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        // Items that are not packages, or have no meta, count as current so callers never try to
        // migrate them; a package with only the string payload or a byte payload under four bytes
        // counts as not current.
        return contentData != null && contentData.length >= Integer.BYTES && isCurrentPackageByteFormat(contentData);
    }

    static boolean isCurrentPackageByteFormat(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // Header marker written at the start of the current package byte format
            return dataInput.readInt() == -1296515667;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Prefers the byte payload and falls back to the legacy string payload; returns null when the
     * payload is not readable or neither key holds data.
     */
    private List<ItemStack> getPackageContentsForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (!isPackagePayloadReadable(pdc)) {
            return null;
        }
        byte[] contentData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        if (contentData != null && contentData.length > 0) {
            return inspectedPackageContents(pdc, deserializeItemList(contentData));
        }
        String data = pdc.get(packageDataKey, PersistentDataType.STRING);
        return data == null || data.isBlank() ? null : inspectedPackageContents(pdc, deserializeLegacyItemList(data));
    }

    private String getSenderNameForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return "Unknown";
        }
        ItemMeta meta = item.getItemMeta();
        String senderName = meta.getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
        return senderName == null || senderName.isBlank() ? "Unknown" : senderName;
    }

    private UUID getSenderUuidForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private CodPaymentPrice getCodPaymentPriceForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice price = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!price.isEmpty()) {
                return price;
            }
        }
        Double codAmount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (codAmount != null && codAmount > 0D) {
            return CodPaymentPrice.vaultOnly(codAmount);
        }
        return CodPaymentPrice.empty();
    }

    private boolean isReturnedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Integer value = meta.getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAcceptedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Integer value = meta.getPersistentDataContainer().get(packageAcceptedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAdminOriginPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer()
                .get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      double codAmount,
                                                      boolean returnedCod) {
        return recreatePackageItemFromOriginal(original, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    /**
     * Rebuilds a package holding only the contents that remain after a claim. Returns null when
     * nothing remains or when the remaining entries cannot be carried over exactly, so the caller
     * keeps the original item.
     */
    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      CodPaymentPrice codPaymentPrice,
                                                      boolean returnedCod) {
        List<ItemStack> preservedContents = sanitizeContents(contents);
        if (preservedContents.isEmpty()) {
            return null;
        }

        String senderName = getSenderName(original);
        UUID senderUuid = getSenderUuid(original);
        boolean adminOrigin = isAdminOriginPackage(original);
        boolean acceptedCod = isAcceptedCodPackage(original);
        // An accepted COD price is never carried over; any other price is copied so the rebuilt
        // item does not share the caller's instance.
        CodPaymentPrice rebuiltCodPaymentPrice = acceptedCod ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();

        // Partially claimable packages keep the exact bytes of the entries that remain
        boolean partial = canPartiallyClaimUnsupportedPackage(original);
        List<Integer> selected = partial
                ? retainedPackageIndices(getPackageContents(original), preservedContents, packagePayloadBytes(original))
                : null;
        // When multiversion decoding is enabled the original item is cloned and trimmed by index
        // instead of being rebuilt; the base class always returns false here.
        if (partial && isMultiversionPayloadDecodingEnabled(original)) {
            return selected == null ? null : recreatePackageItemWithRetainedIndices(original, selected);
        }
        byte[] preservedBytes = partial && selected != null
                ? selectExactPackageEntries(packagePayloadBytes(original), selected) : null;
        // A partial package whose exact bytes cannot be selected is not rebuilt, because
        // re-serializing the decoded items could lose data they do not fully represent.
        if (partial && preservedBytes == null) {
            return null;
        }

        ItemStack rebuilt = buildPackageInboxItem(
                senderName == null || senderName.isBlank() ? "Unknown" : senderName,
                senderUuid,
                preservedContents,
                rebuiltCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                plugin.getMailLoreManager().getSentAtOrNow(original),
                plugin.getMailLoreManager().getAttachedMessage(original),
                preservedBytes
        );
        // buildPackageInboxItem writes its own payload and manifest. For partial packages both are
        // overwritten with the exact retained bytes and a manifest that keeps the origin versions
        // of the original, so later decoding still uses the origin format.
        if (rebuilt != null && partial) {
            ItemMeta meta = rebuilt.getItemMeta();
            PackageCompatibilityManifest origin = getPackageCompatibilityManifest(original);
            PackageCompatibilityManifest retained = getPackageCompatibilityManifest(rebuilt);
            if (meta == null || origin == null || retained == null) {
                return null;
            }
            List<PackageCompatibilityManifest.Entry> entries = selectPackageManifestEntries(origin,
                    getPackageContents(original), selected);
            if (entries == null) {
                return null;
            }
            meta.getPersistentDataContainer().set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, preservedBytes);
            meta.getPersistentDataContainer().set(packageManifestKey, PersistentDataType.STRING,
                    buildPackageManifestText(new PackageCompatibilityManifest(origin.manifestVersion(),
                            origin.originMinecraftVersion(), origin.originDataVersion(),
                            origin.originMailboxGuiVersion(), retained.contentCount(), entries)));
            rebuilt.setItemMeta(meta);
        }
        if (rebuilt != null) {
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(original, rebuilt);
        }
        return rebuilt;
    }

    /**
     * Selecting an empty index list only tests whether the payload can be split into exact
     * entries; the result itself is discarded.
     */
    public boolean canPreservePackageContentBytes(ItemStack original) {
        byte[] payload = packagePayloadBytes(original);
        return selectExactPackageEntries(payload, List.of()) != null;
    }

    protected boolean isMultiversionPayloadDecodingEnabled(ItemStack original) {
        return false;
    }

    public boolean isOpaquePackageContent(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER);
    }

    public int getOpaquePackageContentIndex(ItemStack item) {
        if (!isOpaquePackageContent(item)) {
            return -1;
        }
        Integer index = item.getItemMeta().getPersistentDataContainer()
                .get(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER);
        return index == null ? -1 : index;
    }

    /**
     * nativeBytes is cloned on the way in and on the way out, so callers cannot change the stored
     * array. A null item marks an entry that could not be decoded.
     */
    public record PackagePayloadEntry(int index, ItemStack item, byte[] nativeBytes, int manifestEntryCount,
                                      boolean vanillaFallback) {
        public PackagePayloadEntry {
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }
        public byte[] nativeBytes() { return nativeBytes == null ? null : nativeBytes.clone(); }
        public boolean opaque() { return item == null; }
    }
    public record PackagePayloadInspection(List<PackagePayloadEntry> entries, boolean byteSelectable) {
        public PackagePayloadInspection { entries = List.copyOf(entries); }
        public boolean fullyDecoded() { return entries.stream().noneMatch(PackagePayloadEntry::opaque); }
    }

    /**
     * Returns null unless a version 1 manifest with a positive origin data version exists and its
     * content count matches the number of decoded entries, and unless the manifest entries for
     * every index can be selected.
     */
    public PackagePayloadInspection inspectPackagePayload(ItemStack original) {
        byte[] data = packagePayloadBytes(original); if (data == null) return null;
        int current = currentPackageDataVersion();
        PackagePayloadInspection inspection = inspectPackageItems(
                data, current, ItemStack::deserialize, this::deserializeExactItemBytes,
            item -> plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api ? api.restoreCustomItemAfterStorage(item) : item);
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(original);
        if (inspection == null || manifest == null || manifest.manifestVersion() != 1
                || manifest.originDataVersion() <= 0 || manifest.contentCount() != inspection.entries().size()) return null;
        return selectPackageManifestEntries(manifest, inspection,
                IntStream.range(0, inspection.entries().size()).boxed().toList()) == null ? null : inspection;
    }

    /**
     * Trims a package to the given indices of the original entry list by cloning it, replacing the
     * payload bytes and manifest, and regenerating the lore. Returns null when the payload cannot
     * be split by bytes or any retained entry cannot be shown.
     */
    public ItemStack recreatePackageItemWithRetainedIndices(ItemStack original, List<Integer> retainedIndices) {
        if (retainedIndices == null || retainedIndices.isEmpty()) return null;
        PackagePayloadInspection inspection = inspectPackagePayload(original);
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(original);
        if (inspection == null || !inspection.byteSelectable()) return null;
        byte[] retainedBytes = selectExactPackageEntries(packagePayloadBytes(original), retainedIndices);
        List<PackageCompatibilityManifest.Entry> entries = selectPackageManifestEntries(manifest, inspection, retainedIndices);
        if (retainedBytes == null || entries == null) return null;
        ItemStack rebuilt = original.clone(); ItemMeta meta = rebuilt.getItemMeta(); if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, retainedBytes); pdc.remove(packageDataKey);
        pdc.set(packageManifestKey, PersistentDataType.STRING, buildPackageManifestText(new PackageCompatibilityManifest(
                manifest.manifestVersion(), manifest.originMinecraftVersion(), manifest.originDataVersion(),
                manifest.originMailboxGuiVersion(), retainedIndices.size(), entries)));
        List<ItemStack> contents = new ArrayList<>(); byte[] source = packagePayloadBytes(original);
        for (int old : retainedIndices) {
            PackagePayloadEntry entry = inspection.entries().get(old);
            // Entries that could not be decoded are shown as placeholder items so the lore still
            // lists them.
            ItemStack item = entry.opaque() ? opaquePackageContent(entry, source) : entry.item();
            if (item == null) return null; contents.add(item);
        }
        String sender = getSenderName(original);
        meta.setLore(buildPackageInboxLore(sender == null || sender.isBlank() ? "Unknown" : sender, contents,
            getCodPaymentPrice(original), isReturnedCodPackage(original), isAcceptedCodPackage(original),
            plugin.getMailLoreManager().getSentAtOrNow(original), plugin.getMailLoreManager().getAttachedMessage(original)));
        rebuilt.setItemMeta(meta); return rebuilt;
    }
    /**
     * The placeholder paper keeps the entry index, its exact native bytes and a SHA-256 hex digest
     * of the whole source payload, which ties the placeholder to the payload it was taken from.
     * Returns null when the entry has no native bytes.
     */
    private ItemStack opaquePackageContent(PackagePayloadEntry entry, byte[] sourcePayload) {
        ItemStack item = new ItemStack(Material.PAPER); ItemMeta meta = item.getItemMeta();
        if (meta == null || entry.nativeBytes() == null) return null;
        meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER, entry.index());
        meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_BYTES, PersistentDataType.BYTE_ARRAY, entry.nativeBytes());
        try {
            meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_SOURCE, PersistentDataType.STRING,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(sourcePayload)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        item.setItemMeta(meta); return item;
    }

    private byte[] packagePayloadBytes(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer()
                .get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
    }
}
