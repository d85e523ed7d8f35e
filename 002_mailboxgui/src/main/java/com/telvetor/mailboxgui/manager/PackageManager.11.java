package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

public class PackageManager {

    private final MailboxGUIPlugin plugin;

    /** One submitted entry, decoded or retained as opaque native bytes. */
    public record PackagePayloadEntry(int index, ItemStack item, byte[] nativeBytes, int manifestEntryCount,
                                      boolean vanillaFallback) {

        public PackagePayloadEntry {
            // Copies on the way in and out keep the record immutable despite holding an array.
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }

        @Override
        public byte[] nativeBytes() {
            return nativeBytes == null ? null : nativeBytes.clone();
        }

        /** True when no decoded item is available. */
        public boolean opaque() {
            return item == null;
        }
    }

    /** Inspection result for a stored payload. */
    public record PackagePayloadInspection(List<PackagePayloadEntry> entries, boolean byteSelectable) {

        public PackagePayloadInspection {
            // Snapshot copy; a null list or null entry throws here.
            entries = List.copyOf(entries);
        }

        public boolean fullyDecoded() {
            return entries.stream().noneMatch(PackagePayloadEntry::opaque);
        }
    }

    private record NativePackageEntry(int encoding, int manifestCount, byte[] bytes, String vanillaMaterial,
                                      int vanillaAmount) {
    }

    static PackagePayloadInspection inspectPackageItems(byte[] data,
                                                        int currentDataVersion,
                                                        Function<Map<String, Object>, ItemStack> mapDecoder,
                                                        Function<byte[], ItemStack> exactDecoder,
                                                        UnaryOperator<ItemStack> restore) {
        if (data == null || data.length == 0 || currentDataVersion <= 0) {
            return null;
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            int rawCount = in.readInt();
            // The leading int is either a marker selecting the per-entry encoding byte format, or,
            // in the legacy format, the entry count itself; a legacy payload whose count happened
            // to equal the marker value would be read as byte-native.
            boolean byteNative = rawCount == 0xB2B8BDAD;
            int count = byteNative ? in.readInt() : rawCount;
            // Bounds the count before allocating or looping, so a corrupt header cannot drive
            // thousands of reads; zero entries is accepted and yields an empty inspection.
            if (count < 0 || count > 4096) {
                return null;
            }

            boolean selectable = byteNative;
            List<PackagePayloadEntry> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int encoding = byteNative ? in.readUnsignedByte() : 0;
                NativePackageEntry nativeRecord = null;
                Object value;
                // 1 and 2: exact item bytes, 3: versioned plain map, 4: portable experience,
                // 0: serialized legacy object.
                if (encoding == 1
                        || encoding == 2
                        || encoding == 3
                        || encoding == 4) {
                    nativeRecord = readNativePackageEntry(in, encoding, data.length);
                    value = null;
                } else if (encoding == 0) {
                    value = in.readObject();
                    // A legacy object entry makes the payload not byte-selectable.
                    selectable = false;
                } else {
                    return null;
                }

                ItemStack item = null;
                boolean vanillaFallback = false;
                try {
                    if (nativeRecord != null) {
                        if (encoding == 4) {
                            // Reads the first four bytes as a big-endian int; fewer than four
                            // bytes throws and makes this entry opaque.
                            int amount = ByteBuffer.wrap(nativeRecord.bytes()).getInt();
                            item = portableExperienceItem(amount);
                        } else if (encoding == 3) {
                            try {
                                value = readPackageMap(nativeRecord.bytes());
                            } catch (IOException | ClassNotFoundException invalid) {
                                // An unreadable inner map is treated as corruption of the whole
                                // payload, unlike a map that reads but fails to decode.
                                return null;
                            }
                            if (value instanceof Map<?, ?> map && isReadablePackageItemMap(map, currentDataVersion)) {
                                try {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> values = (Map<String, Object>) map;
                                    item = mapDecoder.apply(values);
                                } catch (RuntimeException | LinkageError ignored) {
                                    item = null;
                                }
                            }
                        } else {
                            try {
                                // The decoder receives a copy so it cannot alter the bytes
                                // retained in the entry.
                                item = exactDecoder.apply(nativeRecord.bytes().clone());
                            } catch (RuntimeException | LinkageError ignored) {
                                item = null;
                            }
                        }
                        if (item == null && nativeRecord.vanillaMaterial() != null) {
                            // A versioned map must still be exactly the conservative
                            // plain record, otherwise prefer failing closed.
                            if (encoding == 3
                                    && (!(value instanceof Map<?, ?> map)
                                    || !isPlainPackageMap(map, nativeRecord.vanillaMaterial(), nativeRecord.vanillaAmount()))) {
                                return null;
                            }
                            Material material = Material.matchMaterial(nativeRecord.vanillaMaterial());
                            if (material != null && material.isItem() && !material.isAir()) {
                                item = new ItemStack(material, nativeRecord.vanillaAmount());
                                vanillaFallback = true;
                            }
                        }
                    } else if (value instanceof Map<?, ?> map && isReadablePackageItemMap(map, currentDataVersion)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) map;
                        item = mapDecoder.apply(itemMap);
                    } else if (value instanceof ItemStack legacyItem) {
                        item = legacyItem;
                    }

                    // Air or non-positive amounts count as empty slots and are dropped to null,
                    // both before and after restore, since restore may itself return null or an
                    // emptied stack.
                    if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                        // Vanilla fallback items carry only material and amount, so they are
                        // neither restored nor captured into the manifest.
                        if (!vanillaFallback) {
                            // Portable experience items are built locally from an amount, so they
                            // skip restore.
                            if (encoding != 4) {
                                item = restore.apply(item);
                            }
                            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                                item = null;
                            }
                            if (item != null) {
                                // Run for its exceptions only: a failure here is caught below and
                                // turns the entry opaque while its native bytes are kept.
                                captureManifestEntries(new ArrayList<>(), item, 0);
                            }
                        }
                    } else {
                        item = null;
                    }
                    // The fallback flag must never outlive a null item, otherwise an opaque entry
                    // would claim a vanilla replacement.
                    if (item == null) {
                        vanillaFallback = false;
                    }
                } catch (RuntimeException | LinkageError unreadable) {
                    item = null;
                    vanillaFallback = false;
                }

                entries.add(new PackagePayloadEntry(i, item,
                        nativeRecord == null ? null : nativeRecord.bytes(),
                        nativeRecord == null ? 0 : nativeRecord.manifestCount(),
                        vanillaFallback));
            }
            // Trailing bytes after the last entry reject the whole payload, so a stream that
            // parses as a valid prefix of something longer is never accepted.
            if (in.read() != -1) {
                return null;
            }
            return new PackagePayloadInspection(entries, selectable);
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError corrupt) {
            return null;
        }
    }

    /**
     * Verifies the serializer-version marker before its schema can influence
     * deserialization.
     */
    static boolean isReadablePackageItemMap(Map<?, ?> map, int currentDataVersion) {
        // Non-string keys are rejected before the cast to Map<String, Object> done by callers.
        if (map.keySet().stream().anyMatch(key -> !(key instanceof String))) {
            return false;
        }
        Object rawVersion = map.get("v");
        if (!(rawVersion instanceof Number number)) {
            return false;
        }
        // Checking the decimal text excludes negatives, fractions and exponent forms; for example
        // 3465.0 fails while 3465 passes, and values past int range fail parsing.
        String value = number.toString();
        if (!value.matches("[0-9]+")) {
            return false;
        }
        try {
            int version = Integer.parseInt(value);
            // A version newer than the running server is refused, since its schema may not be
            // understood.
            return version > 0 && currentDataVersion > 0 && version <= currentDataVersion;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    private byte[] serializeExactItemBytes(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        try {
            // Looked up reflectively so the class still loads on servers whose ItemStack lacks
            // byte serialization; null means unavailable.
            Method serialize = ItemStack.class.getMethod("serializeAsBytes");
            Object value = serialize.invoke(item);
            return value instanceof byte[] bytes ? bytes : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private ItemStack deserializeExactItemBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            Method deserialize = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            // Static method, hence the null receiver.
            Object value = deserialize.invoke(null, bytes);
            return value instanceof ItemStack item ? item : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private List<ItemStack> deserializeLegacyItemList(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // Malformed Base64 is logged and yields null, the same result as empty input.
            byte[] decoded = Base64.getDecoder().decode(data);
            return deserializeItemList(decoded);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to decode legacy package contents.", e);
            return null;
        }
    }

}
