package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.PackageCompatibilityManifest;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class PackageManager {

    private final MailboxGUIPlugin plugin;

    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    private final Map<UUID, OperationLock> receiveNetworkLocks = new HashMap<>();

    /**
     * Persists the items still in an open receive view back to the package's mailbox entry.
     */
    private void saveOpenReceiveContents(Player player, Inventory inventory, String source) {
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        if (context == null || inventory == null) {
            return;
        }
        // Sources where entries are claimed one by one keep their own record, so the live view is
        // not written back here.
        boolean claimsAuthoritative =
                context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX || context.usesEntryClaims();
        if (claimsAuthoritative) {
            return;
        }
        // Writing is skipped unless this inventory is still the player's top view, so a stale or
        // replaced view cannot overwrite the stored package.
        if (InventoryViewCompat.getTopInventory(player.getOpenInventory()) != inventory) {
            return;
        }

        OperationLock lease = receiveNetworkLocks.get(player.getUniqueId());
        // Without a valid lease the write could race another holder, so the view is closed rather
        // than saved.
        if (!isReceiveLeaseValid(lease)) {
            sendNetworkBusyMessage(player);
            player.closeInventory();
            return;
        }
        List<ItemStack> contents = sanitizeContents(readDraftContents(context, inventory));
        // A package emptied by the player is removed instead of being stored with no contents.
        if (contents.isEmpty()) {
            removePackageReceiveSource(player, context, source == null ? "package_receive_live_empty" : source + "_empty");
            return;
        }

        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            ItemStack packageItem = context.getPackageItem();
            if (packageItem == null) {
                return;
            }
            ItemStack updated = recreatePackageItemFromOriginal(packageItem,
                    contents,
                    getCodPaymentPrice(packageItem),
                    isReturnedCodPackage(packageItem));
            if (updated == null || updated.getType().isAir()) {
                return;
            }
            replacePackageReceiveSource(player, context, updated, source);
            return;
        }

            plugin.getMailboxMutationService().withHeldOwnerLock(lease, () ->
                plugin.getMailboxMutationService().replacePackageContentsById(
                        player.getUniqueId(),
                        context.getMailId(),
                        contents,
                        source
                ));
    }

    /**
     * Every mutation goes through the held lease; with no valid lease nothing is removed.
     */
    private void removePackageReceiveSource(Player player, PackageReceiveContext context, String source) {
        OperationLock lease = receiveNetworkLocks.get(player.getUniqueId());
        if (!isReceiveLeaseValid(lease)) {
            return;
        }
        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            plugin.getAdminInboxManager().withHeldMutationLock(
                    lease,
                    () -> plugin.getAdminInboxManager()
                            .removeByMailId(context.getMailId()));
            return;
        }
        plugin.getMailboxMutationService().withHeldOwnerLock(
                lease,
                () -> plugin.getMailboxMutationService().removeMailById(
                        player.getUniqueId(),
                        context.getMailId(),
                        null,
                        source
                ));
    }

    private void replacePackageReceiveSource(Player player, PackageReceiveContext context, ItemStack item, String source) {
        OperationLock lease = receiveNetworkLocks.get(player.getUniqueId());
        if (!isReceiveLeaseValid(lease)) {
            return;
        }
        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            plugin.getAdminInboxManager().withHeldMutationLock(
                    lease,
                    () -> plugin.getAdminInboxManager()
                            .replaceMailById(context.getMailId(), item));
            return;
        }
        plugin.getMailboxMutationService().withHeldOwnerLock(
                lease,
                () -> plugin.getMailboxMutationService().replaceMailById(
                        player.getUniqueId(),
                        context.getMailId(),
                        null,
                        item,
                        source
                ));
    }

    /**
     * Shared admin inbox packages return to that inbox on the saved page; all others return to the
     * player's own inbox.
     */
    private void reopenPackageSourceNextTick(Player player, PackageReceiveContext context) {
        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            reopenSharedAdminInboxNextTick(
                    player,
                    context.getPage(),
                    context.getAdminInboxRoute()
            );
            return;
        }
        reopenInboxNextTick(player, context.getPage());
    }

    private void reopenSharedAdminInboxNextTick(Player player, int page, AdminInboxOpenRoute route) {
        if (player == null) {
            return;
        }
        // Opening is deferred to the next tick and rechecks that the player is online, since they
        // may leave in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (plugin.getAdminInboxSessionManager() != null) {
                // The session manager is told about the transition before the inbox opens, so the
                // switch between views counts as internal.
                plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            }
            // A missing route falls back to ADMIN_TOOLS.
            plugin.getAdminManager().openSharedAdminInbox(
                    player,
                    route == null ? AdminInboxOpenRoute.ADMIN_TOOLS : route,
                    page
            );
        });
    }

    private void reopenInboxNextTick(Player player, int page) {
        if (player == null) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                plugin.getInboxManager().openInbox(player, page);
            }
        });
    }

    private List<ItemStack> readDraftContents(Inventory inventory) {
        return readDraftContents(null, inventory);
    }

    /**
     * Reads one entry per content slot, nulls included, so contentIndex always equals the slot's
     * position in the stored contents.
     */
    private List<ItemStack> readDraftContents(PackageReceiveContext context, Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        if (inventory == null) {
            return contents;
        }
        List<ItemStack> originalContents = context == null ? List.of() : getPackageContents(context.getPackageItem());
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            int contentIndex = contents.size();
            // Placeholders stand in for contents that cannot be shown; keep the stored original instead.
            if (context != null
                    && item != null
                    && isUnsupportedPackageContentPlaceholder(item)
                        && originalContents != null
                    && contentIndex < originalContents.size()) {
                // The stored original is cloned so later edits to the list cannot change the
                // package item.
                contents.add(originalContents.get(contentIndex) == null
                        ? null
                        : originalContents.get(contentIndex).clone());
                continue;
            }
            if (isPackageExperienceItem(item)) {
                ItemStack original = originalContents != null && contentIndex < originalContents.size()
                        ? originalContents.get(contentIndex)
                        : null;
                // An unchanged experience item is kept as stored; otherwise a fresh one is rebuilt
                // from the amount shown on the slot.
                contents.add(isPackageExperienceItem(original)
                        ? original.clone()
                        : createPackageExperienceItem(getPackageExperienceAmount(item)));
                continue;
            }
            contents.add(item == null ? null : item.clone());
        }
        return contents;
    }

    /**
     * Drops null and air stacks and clones the rest, so the result never shares stacks with the
     * caller's list.
     */
    private List<ItemStack> sanitizeContents(List<ItemStack> items) {
        List<ItemStack> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            result.add(item.clone());
        }
        return result;
    }

    private byte[] serializeItemList(List<ItemStack> items) {
        List<ItemStack> sanitizedItems = sanitizeContents(items);
        // Empty lists and lists holding opaque entries both yield null, so a caller can never
        // store a payload that would fail to decode back to the same items.
        if (sanitizedItems.isEmpty() || sanitizedItems.stream().anyMatch(this::isOpaquePackageContent)) {
            return null;
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            // Payload header, then the entry count.
            dataOutput.writeInt(-1296515667);
            dataOutput.writeInt(sanitizedItems.size());
            for (ItemStack item : sanitizedItems) {
                int experienceAmount = portableExperienceAmount(item);
                // Experience rewards are stored as a bare 4-byte amount under encoding 4 with a
                // manifest count of 1, which is what the reader's experience check demands.
                if (experienceAmount > 0) {
                    byte[] payload = ByteBuffer.allocate(Integer.BYTES).putInt(experienceAmount).array();
                    writeNativePackageEntry(dataOutput, new NativePackageEntry(4, 1, payload, null, 0));
                    continue;
                }
                ItemStack serializable = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api
                        ? api.prepareCustomItemForStorage(item)
                        : item.clone();
                byte[] nativePayload = serializeExactItemBytes(serializable);
                if (nativePayload != null && nativePayload.length > 0) {
                    List<PackageCompatibilityManifest.Entry> manifest = new ArrayList<>();
                    captureManifestEntries(manifest, item, 0);
                    // The material and amount descriptor is written only when a fresh stack of the
                    // same type and amount encodes to identical bytes, so the descriptor never
                    // stands in for an item that carries meta.
                    boolean lossless = hasProvenPlainVanillaFallback(
                            serializable,
                            nativePayload,
                            this::serializeExactItemBytes
                    );
                    writeNativePackageEntry(dataOutput, new NativePackageEntry(
                            2,
                            manifest.size(),
                            nativePayload,
                            lossless ? serializable.getType().name() : null,
                            lossless ? serializable.getAmount() : 0
                    ));
                } else {
                    // Encoding 3 is used when exact byte encoding is unavailable or produced
                    // nothing.
                    Map<String, Object> serialized = serializable.serialize();
                    List<PackageCompatibilityManifest.Entry> manifest = new ArrayList<>();
                    captureManifestEntries(manifest, item, 0);
                    // As with encoding 2, the descriptor is kept only if the map equals the map of
                    // a bare stack of the same type and amount.
                    boolean lossless = hasProvenPlainMapFallback(serializable, serialized);
                    writeNativePackageEntry(dataOutput, new NativePackageEntry(
                            3,
                            manifest.size(),
                            serializePackageMap(serialized),
                            lossless ? serializable.getType().name() : null,
                            lossless ? serializable.getAmount() : 0
                    ));
                }
            }
            dataOutput.flush();
            return outputStream.toByteArray();
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to serialize package contents.", exception);
            return null;
        }
    }

    private List<ItemStack> deserializeItemList(byte[] data) {
        return decodePackageItems(
                data,
                currentPackageDataVersion(),
                ItemStack::deserialize,
                this::deserializeExactItemBytes,
            item -> {
                MailboxGUIApi api = plugin.getMailboxGUIApi();
                return api instanceof MailboxGUIApiImpl implementation
                    ? implementation.restoreCustomItemAfterStorage(item)
                    : item;
            }
        );
    }

    /**
     * Returns null, never a partial list, when any entry could not be decoded.
     */
    static List<ItemStack> decodePackageItems(
            byte[] data,
            int currentDataVersion,
            Function<Map<String, Object>, ItemStack> mapDecoder,
            Function<byte[], ItemStack> exactDecoder,
            UnaryOperator<ItemStack> itemRestorer
    ) {
        PackagePayloadInspection inspection = inspectPackageItems(
                data,
                currentDataVersion,
                mapDecoder,
                exactDecoder,
                itemRestorer
        );
        if (inspection == null || !inspection.fullyDecoded()) {
            return null;
        }
        return new ArrayList<>(inspection.entries().stream()
                .map(PackagePayloadEntry::item)
                .toList());
    }

    /**
     * Returns a positive amount only when the marker is exactly 1 and the stored amount is above
     * zero; any other item gives 0.
     */
    private static int portableExperienceAmount(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 0;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 0;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        Object marker = container.get(
                new NamespacedKey("mailboxgui", "mailboxgui_package_experience_item"),
                PersistentDataType.INTEGER
        );
        Object amount = container.get(
                new NamespacedKey("mailboxgui", "mailboxgui_package_experience_amount"),
                PersistentDataType.INTEGER
        );
        return marker instanceof Integer flag
                && flag == 1
                && amount instanceof Integer value
                && value > 0 ? value : 0;
    }

    /**
     * Returns null for non-positive amounts, matching the rule that stored experience rewards are
     * always positive.
     */
    private static ItemStack portableExperienceItem(int amount) {
        ItemStack bottle = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta meta = bottle.getItemMeta();
        if (meta == null || amount <= 0) {
            return null;
        }
        meta.getPersistentDataContainer().set(
                new NamespacedKey("mailboxgui", "mailboxgui_package_experience_item"),
                PersistentDataType.INTEGER,
                1
        );
        meta.getPersistentDataContainer().set(
                new NamespacedKey("mailboxgui", "mailboxgui_package_experience_amount"),
                PersistentDataType.INTEGER,
                amount
        );
        bottle.setItemMeta(meta);
        return bottle;
    }

    public record PackagePayloadEntry(
            int index,
            ItemStack item,
            byte[] nativeBytes,
            int manifestEntryCount,
            boolean vanillaFallback
    ) {
        /**
         * Both the constructor and the accessor copy the byte array, so callers cannot change an
         * entry's stored bytes.
         */
        public PackagePayloadEntry {
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }

        public byte[] nativeBytes() {
            return nativeBytes == null ? null : nativeBytes.clone();
        }

        /**
         * An entry without a decoded item is opaque; one such entry makes the whole inspection not
         * fully decoded.
         */
        public boolean opaque() {
            return item == null;
        }
    }

    public record PackagePayloadInspection(
            List<PackagePayloadEntry> entries,
        boolean byteSelectable
    ) {
        public PackagePayloadInspection {
            // The entry list is copied into an unmodifiable list.
            entries = List.copyOf(entries);
        }

        public boolean fullyDecoded() {
            return entries.stream().noneMatch(PackagePayloadEntry::opaque);
        }
    }

    // Encodings: 1 legacy, 2 exact item bytes, 3 serialized item map, 4 experience reward.
    private record NativePackageEntry(
            int encoding,
            int manifestCount,
            byte[] bytes,
            String vanillaMaterial,
            int vanillaAmount
    ) { }

    private static NativePackageEntry readNativePackageEntry(
            DataInput input,
            int encoding,
            int remaining
    ) throws IOException {
        // Any other encoding byte means the stream is misaligned or foreign, so the read stops
        // here instead of guessing a layout.
        if (encoding != 1 && encoding != 2 && encoding != 3 && encoding != 4) {
            throw new IOException("Nonselectable package encoding");
        }
        // Encoding 1 has no manifest count, no descriptor and no checksum; only encodings 2 to 4
        // carry them.
        int manifestCount = encoding >= 2 ? input.readInt() : 0;
        if (encoding >= 2
                && (manifestCount <= 0
                || manifestCount > 65536)) {
            throw new IOException("Invalid manifest span");
        }
        int byteLength = input.readInt();
        // The length is capped at 16,777,216 bytes and at the bytes still left in the payload, so
        // a corrupt length cannot force a huge allocation before readFully fails.
        if (byteLength <= 0 || byteLength > 16777216 || byteLength > remaining) {
            throw new IOException("Invalid native entry length");
        }
        byte[] bytes = new byte[byteLength];
        input.readFully(bytes);
        String vanillaMaterial = null;
        int vanillaAmount = 0;
        if (encoding >= 2) {
            int marker = input.readUnsignedByte();
            // The flag byte is strictly 0 (no descriptor) or 1 (descriptor follows).
            if (marker > 1) {
                throw new IOException("Invalid vanilla descriptor flag");
            }
            if (marker == 1) {
                vanillaMaterial = input.readUTF();
                vanillaAmount = input.readInt();
                // A descriptor is accepted only for a single-entry manifest with a positive amount
                // and an upper-case constant-style material name.
                if (!vanillaMaterial.matches("[A-Z][A-Z0-9_]*") || vanillaAmount <= 0 || manifestCount != 1) {
                    throw new IOException("Invalid vanilla descriptor");
                }
            }
        }
        if (encoding >= 2) {
            // The stored 32-byte SHA-256 is recomputed over the same fields; MessageDigest.isEqual
            // compares in constant time.
            byte[] expected = new byte[32];
            input.readFully(expected);
            if (!MessageDigest.isEqual(expected, packageRecordChecksum(
                    encoding,
                    manifestCount,
                    bytes,
                    vanillaMaterial,
                    vanillaAmount
            ))) {
                throw new IOException("Package entry checksum mismatch");
            }
        }
        // An experience entry must be exactly one positive int, for example bytes 00 00 00 0A for
        // 10 points, with no descriptor.
        if (encoding == 4
                && (manifestCount != 1
                || vanillaMaterial != null
                || byteLength != Integer.BYTES
                || ByteBuffer.wrap(bytes).getInt() <= 0)) {
            throw new IOException("Invalid experience reward");
        }
        return new NativePackageEntry(
                encoding,
                manifestCount,
                bytes,
                vanillaMaterial,
                vanillaAmount
        );
    }

    private static void writeNativePackageEntry(
            DataOutput output,
            NativePackageEntry entry
    ) throws IOException {
        // Field order here must mirror readNativePackageEntry: encoding, manifest count, length,
        // bytes, flag, optional descriptor, checksum.
        output.writeByte(entry.encoding());
        if (entry.encoding() >= 2) {
            output.writeInt(entry.manifestCount());
        }
        output.writeInt(entry.bytes().length);
        output.write(entry.bytes());
        if (entry.encoding() >= 2) {
            output.writeByte(entry.vanillaMaterial() == null ? 0 : 1);
            if (entry.vanillaMaterial() != null) {
                output.writeUTF(entry.vanillaMaterial());
                output.writeInt(entry.vanillaAmount());
            }
            output.write(packageRecordChecksum(
                    entry.encoding(),
                    entry.manifestCount(),
                    entry.bytes(),
                    entry.vanillaMaterial(),
                    entry.vanillaAmount()
            ));
        }
    }

    /**
     * The digest covers every field of the record, including the length and the descriptor flag,
     * so changing any one of them invalidates the stored checksum.
     */
    static byte[] packageRecordChecksum(
            int encoding,
            int manifestCount,
            byte[] bytes,
            String vanillaMaterial,
            int vanillaAmount
    ) throws IOException {
        try {
            // SHA-256 is a required algorithm on every Java platform, so the
            // NoSuchAlgorithmException branch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream output = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest)
            )) {
                output.writeByte(encoding);
                output.writeInt(manifestCount);
                output.writeInt(bytes.length);
                output.write(bytes);
                output.writeByte(vanillaMaterial == null ? 0 : 1);
                if (vanillaMaterial != null) {
                    output.writeUTF(vanillaMaterial);
                    output.writeInt(vanillaAmount);
                }
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * True only for a meta-free, non-air stack of positive amount whose encoding equals that of a
     * bare stack of its type and amount; any encoder failure, including a LinkageError, counts as
     * unproven.
     */
    static boolean hasProvenPlainVanillaFallback(
            ItemStack original,
            byte[] nativeBytes,
            Function<ItemStack, byte[]> nativeEncoder
    ) {
        if (original == null || nativeBytes == null || nativeBytes.length == 0) {
            return false;
        }
        try {
            return !original.hasItemMeta()
                    && !original.getType().isAir()
                    && original.getAmount() > 0
                    && Arrays.equals(
                            nativeBytes,
                            nativeEncoder.apply(new ItemStack(original.getType(), original.getAmount()))
                    );
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    static byte[] serializePackageMap(Map<String, Object> serialized) throws IOException {
        ByteArrayOutputStream fingerprintBytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream bukkitOutput = new BukkitObjectOutputStream(fingerprintBytes)) {
            bukkitOutput.writeObject(serialized);
        }
        return fingerprintBytes.toByteArray();
    }

    private static Object readPackageMap(byte[] encoded) throws IOException, ClassNotFoundException {
        try (BukkitObjectInputStream bukkitInput =
                     new BukkitObjectInputStream(new ByteArrayInputStream(encoded))) {
            Object value = bukkitInput.readObject();
            // Trailing bytes after the object, or a value that is not a map, reject the frame.
            if (bukkitInput.read() != -1 || !(value instanceof Map<?, ?>)) {
                throw new IOException("Invalid framed item map");
            }
            return value;
        }
    }

    /**
     * The map may hold only "v", "type" and "amount"; an absent amount stands for exactly 1, and a
     * present amount must be an Integer equal to the expected positive count.
     */
    static boolean isPlainPackageMap(Map<?, ?> map, String expectedType, int expectedAmount) {
        if (map == null
                || !map.keySet().stream().allMatch(key -> List.of("v", "type", "amount").contains(key))
                || !isReadablePackageItemMap(map, Integer.MAX_VALUE)
                || !expectedType.equals(map.get("type"))) {
            return false;
        }
        Object amount = map.getOrDefault("amount", null);
        return amount == null
                ? !map.containsKey("amount") && expectedAmount == 1
                : amount instanceof Integer count && count == expectedAmount && expectedAmount > 0;
    }

    /**
     * Runtime and linkage failures give false, so the item is stored without a descriptor rather
     * than failing serialization.
     */
    static boolean hasProvenPlainMapFallback(ItemStack original, Map<String, Object> nativeMap) {
        try {
            return original != null
                    && !original.hasItemMeta()
                    && !original.getType().isAir()
                    && original.getAmount() > 0
                    && isPlainPackageMap(nativeMap, original.getType().name(), original.getAmount())
                    && nativeMap.equals(new ItemStack(original.getType(), original.getAmount()).serialize());
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }
}
