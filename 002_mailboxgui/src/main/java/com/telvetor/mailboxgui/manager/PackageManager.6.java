package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.PackagePreviewGUI;
import com.telvetor.mailboxgui.gui.PackageReceiveGUI;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.PackageCompatibilityManifest;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.model.PackagePreviewContext;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.util.MinecraftServerVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    private final PackagePreviewGUI previewGUI;
    private final PackageReceiveGUI receiveGUI;
    private final NamespacedKey packageDataKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageManifestKey;
    /**
     * One top-level entry of a package payload, with its decoded item (if any) and its native bytes.
     */
    public record PackagePayloadEntry(
            int index, ItemStack item, byte[] nativeBytes, int manifestEntryCount, boolean vanillaFallback) {
        /** Defensive copies prevent later callers from changing retained native records. */
        public PackagePayloadEntry {
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }

        /** Returns a copy so callers cannot mutate retained native records. */
        @Override
        public byte[] nativeBytes() { return nativeBytes == null ? null : nativeBytes.clone(); }

        /** An entry is opaque when it has no decoded item. */
        public boolean opaque() { return item == null; }
    }

    /**
     * The entries of a package payload and whether they can be selected at byte level.
     */
    public record PackagePayloadInspection(List<PackagePayloadEntry> entries, boolean byteSelectable) {
        /** Entries are kept in payload order as an immutable copy. */
        public PackagePayloadInspection { entries = List.copyOf(entries); }

        /** Whether every entry was decoded into an item. */
        public boolean fullyDecoded() { return entries.stream().noneMatch(PackagePayloadEntry::opaque); }
    }

    private record NativePackageEntry(int encoding, int manifestCount, byte[] bytes, String vanillaMaterial,
            int vanillaAmount) {}

    /**
     * Maps each retained item to a distinct index in the stored list, each stored slot claimed at
     * most once. If two unclaimed stored items both equal a retained item, their native records
     * must re-encode to identical bytes, otherwise the choice would be ambiguous and null is
     * returned. A null stored list, or a retained item with no free match, also gives null.
     */
    private static List<Integer> retainedPackageIndices(List<ItemStack> stored, List<ItemStack> retained, byte[] payload) {
        if (stored == null) return null;
        List<Integer> indices = new ArrayList<>();
        boolean[] used = new boolean[stored.size()];

        for (ItemStack item : retained) {
            int match = -1;
            for (int i = 0; i < stored.size(); i++) {
                // Items already claimed by an earlier retained item are skipped, so two equal
                // retained items map to two different stored slots.
                if (used[i] || !item.equals(stored.get(i))) continue;
                if (match >= 0 && !Arrays.equals(
                        selectExactPackageEntries(payload, List.of(match)),
                        selectExactPackageEntries(payload, List.of(i)))) return null;
                // The first equal slot wins; later equal slots only serve to confirm that their
                // bytes agree with it.
                if (match < 0) match = i;
            }
            if (match < 0) return null;
            used[match] = true;
            indices.add(match);
        }
        return indices;
    }

    /** Re-encodes only the selected native records of a payload, or returns null if the payload is invalid. */
    static byte[] selectExactPackageEntries(byte[] payload, List<Integer> selected) {
        // An empty selection is allowed and yields a payload with a zero count.
        if (payload == null || payload.length == 0 || selected == null) return null;
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(payload));
             ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            // The payload must begin with this fixed header int; any other start is rejected
            // rather than guessed at.
            if (input.readInt() != -1296515667) return null;
            int count = input.readInt();
            // Caps the record count at 4096 before anything is allocated. Every selected index
            // must be non-null, in range and unique, so duplicates never copy a record twice.
            if (count < 0 || count > 4096 || selected.stream()
                    .anyMatch(index -> index == null || index < 0 || index >= count)
                    || new HashSet<>(selected).size() != selected.size()) return null;
            List<NativePackageEntry> entries = new ArrayList<>();
            // All records are read, including unselected ones, so that a truncated or malformed
            // record anywhere rejects the whole payload.
            for (int i = 0; i < count; i++) {
                entries.add(readNativePackageEntry(input, input.readUnsignedByte(), payload.length));
            }
            // Trailing bytes after the last record mean the payload is not what the count claims,
            // so it is rejected.
            if (input.read() != -1) return null;
            // The output keeps the same header, the new count, and the selected records in the
            // order of the selected list, not in payload order. For example, selecting [2, 0] from
            // a 3-record payload writes count 2 followed by record 2 and then record 0.
            output.writeInt(-1296515667);
            output.writeInt(selected.size());
            for (int index : selected) writeNativePackageEntry(output, entries.get(index));
            output.flush();
            return bytes.toByteArray();
        } catch (IOException | RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Returns the manifest entries belonging to the selected payload entries. A flat manifest holds one
     * entry per top-level item; otherwise each payload entry spans its nested-entry count.
     */
    static List<PackageCompatibilityManifest.Entry> selectPackageManifestEntries(
            PackageCompatibilityManifest manifest, PackagePayloadInspection inspection,
            List<Integer> selected) {
        // The manifest's content count must equal the number of payload entries, and selected
        // indices must be unique.
        if (manifest == null || inspection == null || selected == null
                || manifest.contentCount() != inspection.entries().size()
                || new HashSet<>(selected).size() != selected.size()) return null;
        try {
            List<List<PackageCompatibilityManifest.Entry>> groups = new ArrayList<>();
            int offset = 0;
            // A flat manifest has exactly one entry per top-level item, with no nested entries
            // listed.
            boolean flat = manifest.entries().size() == manifest.contentCount();
            for (PackagePayloadEntry entry : inspection.entries()) {
                int span = entry.manifestEntryCount();
                // An entry without a recorded span takes one manifest entry in a flat manifest.
                // Otherwise its span is rebuilt from the decoded item's nested tree.
                if (span == 0 && flat) span = 1;
                if (span == 0 && entry.item() != null) {
                    List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                    captureManifestEntries(tree, entry.item(), 0);
                    span = tree.size();
                }
                // Each group must fit inside the manifest; a zero span would stall the offset, so
                // it is rejected as well.
                if (span <= 0 || offset + span > manifest.entries().size()) return null;
                // A decoded, non-fallback item must describe exactly as many manifest entries as
                // its span claims, so that the grouping stays aligned.
                if (entry.item() != null && !entry.vanillaFallback()) {
                    List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                    captureManifestEntries(tree, entry.item(), 0);
                    if (span != tree.size()) return null;
                }
                List<PackageCompatibilityManifest.Entry> group =
                        manifest.entries().subList(offset, offset + span);
                String rootMaterial = group.get(0).material();
                // A multi-entry group whose root is a known material must be a container. Unknown
                // material names from newer releases are let through.
                if (span > 1 && Material.matchMaterial(rootMaterial) != null
                        && !isPackageContainerMaterial(rootMaterial)) return null;
                // A vanilla fallback stands for one plain item only: no custom model data,
                // enchantments, persistent data or display name, and the same material and amount
                // as the decoded item.
                if (entry.vanillaFallback()) {
                    PackageCompatibilityManifest.Entry root = group.get(0);
                    if (span != 1 || root.customModelData() || root.enchantments() || root.persistentData()
                            || !root.displayName().isEmpty()
                            || !root.material().equals(entry.item().getType().name())
                            || root.amount() != entry.item().getAmount()) return null;
                }
                groups.add(group);
                offset += span;
            }
            // Every manifest entry must belong to exactly one group; leftovers mean the manifest
            // and payload disagree.
            if (offset != manifest.entries().size()) return null;
            List<PackageCompatibilityManifest.Entry> retained = new ArrayList<>();
            for (Integer index : selected) {
                if (index == null || index < 0 || index >= groups.size()) return null;
                retained.addAll(groups.get(index));
            }
            // Groups are concatenated in the order of the selection and returned as an immutable
            // list.
            return List.copyOf(retained);
        } catch (RuntimeException | LinkageError invalid) {
            return null;
        }
    }

    /** Variant that groups manifest entries by the stored items instead of a payload inspection. */
    static List<PackageCompatibilityManifest.Entry> selectPackageManifestEntries(
            PackageCompatibilityManifest manifest, List<ItemStack> stored, List<Integer> selected) {
        if (manifest == null || stored == null || selected == null
                || manifest.contentCount() != stored.size()) return null;
        try {
            List<List<PackageCompatibilityManifest.Entry>> groups = new ArrayList<>();
            int offset = 0;
            for (ItemStack item : stored) {
                List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                captureManifestEntries(tree, item, 0);
                // A flat manifest gives each stored item one entry; otherwise the group size is
                // that item's captured tree size.
                int length = manifest.entries().size() == manifest.contentCount() ? 1 : tree.size();
                if (length == 0 || offset + length > manifest.entries().size()) return null;
                groups.add(manifest.entries().subList(offset, offset + length));
                offset += length;
            }
            if (offset != manifest.entries().size()) return null;
            List<PackageCompatibilityManifest.Entry> retained = new ArrayList<>();
            // Unlike the inspection variant, indices here are not checked up front. A bad index
            // throws and ends up as null in the catch below.
            for (int index : selected) retained.addAll(groups.get(index));
            return List.copyOf(retained);
        } catch (RuntimeException | LinkageError invalid) {
            return null;
        }
    }

    /** Whether the material names a container that can hold nested items. */
    public static boolean isPackageContainerMaterial(String material) {
        if (material == null) return false;
        // Plain and coloured shulker boxes and bundles, plus the block containers listed below,
        // count as containers.
        if (material.equals("SHULKER_BOX") || material.equals("BUNDLE")) return true;
        for (String color : List.of("WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME",
                "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK")) {
            if (material.equals(color + "_SHULKER_BOX") || material.equals(color + "_BUNDLE")) return true;
        }
        return switch (material) {
            case "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "BARREL", "FURNACE", "BLAST_FURNACE",
                 "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "BREWING_STAND", "CHISELED_BOOKSHELF",
                 "DECORATED_POT", "CRAFTER", "JUKEBOX" -> true;
            default -> false;
        };
    }

    /**
     * Rebuilds a package with new contents and copies the original's mail metadata onto it.
     *
     * @param original source package item
     * @param contents retained contents
     * @return updated package or null
     */
    public ItemStack recreatePackageItemWithUpdatedContents(ItemStack original, List<ItemStack> contents) {
        // Air or null originals are refused before any metadata is read.
        if (original == null || original.getType().isAir()) return null;
        // The COD price and returned-COD flag are carried into the rebuild; the mail metadata
        // below is copied onto the new item afterwards.
        ItemStack updated = recreatePackageItemFromOriginal(original, contents,
                getCodPaymentPrice(original), isReturnedCodPackage(original));
        if (updated == null) return null;

        MailMetadataManager metadata = plugin.getMailMetadataManager();
        String mailId = metadata.getMailId(original);
        // The mail id is copied only when present; every other field is copied as-is, even when
        // null.
        if (mailId != null) metadata.setMailId(updated, mailId);
        metadata.setMailType(updated, metadata.getMailType(original));
        metadata.setMailOrigin(updated, metadata.getMailOrigin(original));
        metadata.setSentAtMillis(updated, metadata.getSentAtMillis(original));
        metadata.setExpirationTimestampMillis(updated, metadata.getExpirationTimestampMillis(original));
        metadata.setCodReturnDestination(updated, metadata.getCodReturnDestination(original));
        metadata.setCodPaymentReturnToAdminInbox(
                updated, metadata.isCodPaymentReturnToAdminInbox(original));
        metadata.setCodDeclinedExpiredReturnToAdminInbox(
                updated, metadata.isCodDeclinedExpiredReturnToAdminInbox(original));
        metadata.setSourceCodMailId(updated, metadata.getSourceCodMailId(original));
        metadata.setCodTransactionId(updated, metadata.getCodTransactionId(original));
        metadata.setCodPaymentComponent(updated, metadata.getCodPaymentComponent(original));
        metadata.setCodReturnReason(updated, metadata.getCodReturnReason(original));
        metadata.copyNetworkRoutingMetadata(original, updated);
        return updated;
    }

    /**
     * Checks whether the supplied list directly contains any package item.
     */
    public boolean containsNestedPackage(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (ItemStack item : items) {
            if (isPackageItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects a shulker box with contents in the list, unless loaded shulker boxes are enabled in the
     * config. An empty shulker box is never reported.
     */
    public boolean containsNonEmptyShulkerBox(List<ItemStack> items) {
        // When loaded shulker boxes are enabled, nothing is reported, regardless of the list.
        if (plugin.getConfig().getBoolean("mailbox.loaded-shulker-box.enabled", false)) {
            return false;
        }
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()
                    || !item.getType().name().endsWith("SHULKER_BOX")) {
                continue;
            }
            // Items whose meta does not expose a shulker block state are skipped, not counted as
            // loaded.
            if (!(item.getItemMeta() instanceof BlockStateMeta blockStateMeta)
                    || !(blockStateMeta.getBlockState() instanceof ShulkerBox shulkerBox)) {
                continue;
            }
            for (ItemStack shulkerItem : shulkerBox.getInventory().getContents()) {
                if (shulkerItem != null && !shulkerItem.getType().isAir()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns the package contents or null if invalid.
     */
    public List<ItemStack> getPackageContents(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // With multiversion decoding, entries that could not be decoded are rebuilt from their
        // native bytes. This is only allowed when the payload is byte-selectable or was fully
        // decoded.
        if (isMultiversionPayloadDecodingEnabled(item)) {
            PackagePayloadInspection inspection = inspectPackagePayload(item);
            if (inspection == null || !inspection.byteSelectable() && !inspection.fullyDecoded()) return null;
            List<ItemStack> contents = new ArrayList<>();
            byte[] payload = packagePayloadBytes(item);
            for (PackagePayloadEntry entry : inspection.entries()) {
                ItemStack content = entry.opaque() ? opaquePackageContent(entry, payload) : entry.item();
                // A single unrecoverable entry invalidates the whole package rather than dropping
                // that item.
                if (content == null) return null;
                contents.add(content);
            }
            return contents;
        }
        // Byte data takes precedence over the legacy string data, and either one is checked
        // against the manifest's content count.
        if (!isPackagePayloadReadable(pdc)) return null;
        byte[] byteData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);

        if (byteData != null && byteData.length > 0) {
            List<ItemStack> contents = inspectedPackageContents(pdc, deserializeItemList(byteData));
            if (contents != null) return contents;
            plugin.getLogger().warning("[MailboxGUI] Package byte-data was present but could not be read.");
            return null;
        }

        String legacyData = pdc.get(packageDataKey, PersistentDataType.STRING);
        if (legacyData != null && !legacyData.isEmpty()) {
            List<ItemStack> contents = inspectedPackageContents(pdc, deserializeLegacyItemList(legacyData));
            if (contents != null) return contents;
            plugin.getLogger().warning("[MailboxGUI] Legacy package string-data was present but could not be read.");
            return null;
        }

        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(item);
        // A package with neither kind of data is valid only when its manifest declares zero
        // contents; it then yields an empty list.
        return manifest != null && manifest.contentCount() == 0 ? List.of() : null;
    }

    /**
     * Checks whether the package's manifest allows reading its payload on this server.
     * Packages without a manifest are accepted.
     */
    private boolean isPackagePayloadReadable(PersistentDataContainer pdc) {
        String text = pdc.get(packageManifestKey, PersistentDataType.STRING);
        // Packages without a manifest are accepted, so older packages stay readable.
        if (text == null) return true;
        try {
            return isReadablePackageManifest(
                    parsePackageManifestText(text), Bukkit.getBukkitVersion(), currentPackageDataVersion());
        } catch (RuntimeException | LinkageError unavailable) {
            // A manifest that cannot be evaluated here is treated as unreadable.
            return false;
        }
    }

    /** Rejects complete payloads which disagree with a compatible manifest. */
    private List<ItemStack> inspectedPackageContents(PersistentDataContainer pdc, List<ItemStack> contents) {
        String text = pdc.get(packageManifestKey, PersistentDataType.STRING);
        // A missing manifest accepts any decoded list. A present one must declare exactly the
        // decoded item count, and a manifest that parses to null rejects the contents.
        return contents != null && (text == null
                || hasExpectedPackageContentCount(parsePackageManifestText(text), contents)) ? contents : null;
    }

    static boolean hasExpectedPackageContentCount(
            PackageCompatibilityManifest manifest, List<ItemStack> contents) {
        return manifest != null && contents != null && manifest.contentCount() == contents.size();
    }

    /**
     * Accepts a version-1 manifest whose origin data version and release are known and not newer than
     * this server's.
     */
    static boolean isReadablePackageManifest(
            PackageCompatibilityManifest manifest, String currentVersion, int currentDataVersion) {
        // Only manifest version 1 is accepted. Both data versions must be positive, and the origin
        // must not be newer than the current server.
        if (manifest == null || manifest.manifestVersion() != 1
                || manifest.originDataVersion() <= 0 || currentDataVersion <= 0
                || manifest.originDataVersion() > currentDataVersion) return false;
        Optional<MinecraftServerVersion> origin = MinecraftServerVersion.parse(manifest.originMinecraftVersion());
        Optional<MinecraftServerVersion> current = MinecraftServerVersion.parse(currentVersion);
        // Both releases must parse and lie in a known range, and the origin must not be later than
        // the current release.
        return origin.isPresent() && current.isPresent()
                && isKnownPackageRelease(origin.get()) && isKnownPackageRelease(current.get())
                && origin.get().compareTo(current.get()) <= 0;
    }

    private static boolean isKnownPackageRelease(MinecraftServerVersion version) {
        // Two release ranges are accepted: 1.18.2 through 1.21.11, and 26.1 through 26.3.
        return version.isInRange(MinecraftServerVersion.parse("1.18.2").orElseThrow(),
                MinecraftServerVersion.parse("1.21.11").orElseThrow())
                || version.isInRange(MinecraftServerVersion.parse("26.1").orElseThrow(),
                MinecraftServerVersion.parse("26.3").orElseThrow());
    }

    /** Delivers the package contents to the player and removes one package only after success. */
    public void openPackage(Player player, ItemStack packageItem) {
        // COD packages are never opened by hand; they must go through the inbox so that payment is
        // handled.
        if (isCodPackage(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-open-from-inbox"));
            return;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (!compatibility.claimable()) {
            sendPackageRestrictedMessage(player, compatibility);
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        // An empty package is treated as invalid, so it is never consumed for nothing.
        if (contents == null || contents.isEmpty()) {
            plugin.getLogger().warning(
                    "[MailboxGUI] " + player.getName() + " attempted to open an invalid or unreadable package.");
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        if (!deliverPackageContents(player, contents)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        // The package is consumed only after its contents were delivered.
        packageItem.setAmount(packageItem.getAmount() - 1);
        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-received-opened"));
    }

    /** Opens a package from the player's inbox in the preview or receive GUI. */
    public void openPackageFromInbox(Player player, ItemStack packageItem, int page, String mailId) {
        if (player == null) return;
        // The package is reloaded by mail id from the mailbox service, and the passed-in item is
        // replaced, so the GUI works on the stored copy.
        MailboxMutationService.MutationResult stored =
                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
        if (stored.status() != MailboxMutationService.Status.SUCCESS) {
            sendNetworkBusyMessage(player);
            return;
        }
        packageItem = stored.item();
        if (!isPackageItem(packageItem)) return;

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        // Packages that are not fully claimable may still open when partial claiming of
        // unsupported contents is possible.
        if (!compatibility.claimable() && !canPartiallyClaimUnsupportedPackage(packageItem)) {
            sendPackageRestrictedMessage(player, compatibility);
            return;
        }
        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(
                    player, "package-cod-payment-type-unavailable"));
            return;
        }
        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        if (isCodPackage(packageItem)) {
            previewContexts.put(player.getUniqueId(),
                    new PackagePreviewContext(page, mailId, packageItem));
            previewGUI.open(player, contents, getCodPaymentPrice(packageItem), false, packageItem);
            plugin.getSoundManager().play(player, "compose-open");
            return;
        }

        // Any earlier receive lock for this player is released before the new receive context
        // replaces the old one.
        releaseReceiveNetworkLock(player.getUniqueId());
        receiveContexts.put(player.getUniqueId(), new PackageReceiveContext(page, mailId, packageItem,
                PackageReceiveContext.Source.PLAYER_INBOX, null, true));
        receiveGUI.open(player, contents, isReturnedCodPackage(packageItem), packageItem);
        plugin.getSoundManager().play(player, "compose-open");
    }

    /** Opens a shared-admin-inbox package through the admin-only inspection path. */
    public void openPackageFromSharedAdminInbox(
            Player player, ItemStack packageItem, int page, String mailId,
            AdminInboxOpenRoute route) {
        // The permission check comes first and returns silently, before any lookup of the shared
        // inbox.
        if (!AdminPackageAccess.canInspectSharedInbox(player)) return;
        if (player == null) return;
        AdminInboxManager.OperationResult stored =
                plugin.getAdminInboxManager().findByMailId(mailId);
        if (stored.status() != AdminInboxManager.Status.SUCCESS) {
            sendNetworkBusyMessage(player);
            return;
        }
        packageItem = stored.item();
        if (!isPackageItem(packageItem)) return;

        // Shared-inbox packages are read through the inspection path, with no compatibility or COD
        // checks.
        List<ItemStack> contents = getPackageInspectionContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        releaseReceiveNetworkLock(player.getUniqueId());
        receiveContexts.put(player.getUniqueId(), new PackageReceiveContext(page, mailId, packageItem,
                PackageReceiveContext.Source.SHARED_ADMIN_INBOX, route));
        receiveGUI.open(player, contents, isReturnedCodPackage(packageItem), packageItem);
        plugin.getSoundManager().play(player, "compose-open");
    }

}
