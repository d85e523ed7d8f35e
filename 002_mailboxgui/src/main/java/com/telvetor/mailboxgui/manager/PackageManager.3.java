package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.PackageCompatibilityManifest;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final NamespacedKey packageManifestKey;
    private final NamespacedKey packageLegacyCompatibilityKey;
    private final NamespacedKey packageLegacyCompatibilityReasonKey;

    /** Payload metadata for one package content entry; the native bytes are defensively copied. */
    public record PackagePayloadEntry(
            int index, ItemStack item, byte[] nativeBytes, int manifestEntryCount, boolean vanillaFallback) {
        /**
         * The array is cloned on the way in and on the way out, so neither the caller's array nor
         * the returned one can change the stored bytes.
         */
        public PackagePayloadEntry {
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }

        @Override
        public byte[] nativeBytes() {
            return nativeBytes == null ? null : nativeBytes.clone();
        }

        /**
         * An entry is opaque when its bytes could not be turned into an item; such entries make
         * the inspection not fully decoded.
         */
        public boolean opaque() {
            return item == null;
        }
    }

    /** Result of a package payload decoding attempt. */
    public record PackagePayloadInspection(List<PackagePayloadEntry> entries, boolean byteSelectable) {
        public PackagePayloadInspection {
            // List.copyOf makes the entries immutable and throws on a null list or null elements.
            entries = List.copyOf(entries);
        }

        public boolean fullyDecoded() {
            return entries.stream().noneMatch(PackagePayloadEntry::opaque);
        }
    }

    public PackageCompatibilityManifest getPackageCompatibilityManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String manifestText = meta.getPersistentDataContainer().get(packageManifestKey, PersistentDataType.STRING);
        return parsePackageManifestText(manifestText);
    }

    public boolean hasPackageCompatibilityManifest(ItemStack item) {
        return getPackageCompatibilityManifest(item) != null;
    }

    public boolean isFlatPackageManifest(ItemStack item) {
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(item);
        // A manifest is flat when no top-level item contributed nested entries, for example 3
        // contents giving exactly 3 entries; one bundle holding 2 items would give 5 entries for a
        // count of 3.
        return manifest != null && manifest.entries().size() == manifest.contentCount();
    }

    public boolean ensurePackageCompatibilityManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        if (hasPackageCompatibilityManifest(item)) {
            return true;
        }
        // The key exists but did not parse, so the stored manifest is malformed; it is left
        // untouched rather than overwritten with a freshly built one.
        if (item.getItemMeta().getPersistentDataContainer().has(packageManifestKey, PersistentDataType.STRING)) {
            return false;
        }

        List<ItemStack> contents = getPackageContents(item);
        if (contents == null || contents.isEmpty()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        meta.getPersistentDataContainer().set(
                packageManifestKey,
                PersistentDataType.STRING,
                buildPackageManifestText(contents)
        );
        // A freshly written manifest supersedes any earlier legacy marking, so both legacy keys
        // are cleared in the same meta update.
        meta.getPersistentDataContainer().remove(packageLegacyCompatibilityKey);
        meta.getPersistentDataContainer().remove(packageLegacyCompatibilityReasonKey);
        item.setItemMeta(meta);
        return true;
    }

    public boolean markLegacyPackageWithoutManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta() || hasPackageCompatibilityManifest(item)) {
            return false;
        }
        return markLegacyPackagePayload(item, "Legacy package contents could not be inspected during migration.");
    }

    public boolean markLegacyPackagePayload(ItemStack item, String reason) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageLegacyCompatibilityKey, PersistentDataType.INTEGER, 1);
        // A null or blank reason falls back to the default migration message; any other reason is
        // stored trimmed.
        String safeReason = reason == null || reason.isBlank()
                ? "Legacy package contents could not be inspected during migration."
                : reason.trim();
        pdc.set(packageLegacyCompatibilityReasonKey, PersistentDataType.STRING, safeReason);
        item.setItemMeta(meta);
        return true;
    }

    public boolean isLegacyPackageWithoutManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        Integer value = meta.getPersistentDataContainer().get(packageLegacyCompatibilityKey, PersistentDataType.INTEGER);
        // Only the exact value 1 counts as marked; a missing key or any other integer does not.
        return value != null && value == 1;
    }

    public PackageCompatibilityResult checkPackageCompatibility(ItemStack packageItem) {
        return PackageCompatibilityResult.compatible();
    }

    public ItemStack createRestrictedPackagePlaceholder(ItemStack packageItem, Player viewer) {
        return packageItem == null ? null : packageItem.clone();
    }

    public boolean isRestrictedPackagePlaceholder(ItemStack item) {
        return false;
    }

    public void appendNetworkPackageLore(ItemStack packageItem, Player viewer, List<String> lore) {
    }

    public boolean canPartiallyClaimUnsupportedPackage(ItemStack packageItem) {
        return false;
    }

    public boolean canAdminPartiallyClaimUnsupportedPackage(ItemStack packageItem) {
        if (!isMultiversionPayloadDecodingEnabled(packageItem)) {
            return false;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        // Partial admin claims apply only when the sole problem is an unsupported material, no COD
        // is pending, the package may be used on this backend and its content bytes can be
        // preserved.
        if (compatibility.status() != PackageCompatibilityResult.Status.MATERIAL_UNSUPPORTED
                || AdminPackageAccess.pendingCod(plugin, packageItem)
                || !plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(packageItem)
                || !canPreservePackageContentBytes(packageItem)) {
            return false;
        }
        PackagePayloadInspection inspection = inspectPackagePayload(packageItem);
        return inspection != null && inspection.byteSelectable();
    }

    public List<ItemStack> getPackageInspectionContents(ItemStack packageItem) {
        if (!isMultiversionPayloadDecodingEnabled(packageItem)) {
            return getPackageContents(packageItem);
        }
        PackagePayloadInspection inspection = inspectPackagePayload(packageItem);
        if (inspection == null) {
            return getPackageContents(packageItem);
        }
        List<ItemStack> contents = new ArrayList<>();
        for (PackagePayloadEntry entry : inspection.entries()) {
            // Opaque entries stay as null slots, so indices keep matching the payload positions
            // used by retainPackageInspectionContents.
            contents.add(entry.item() == null ? null : entry.item().clone());
        }
        return contents;
    }

    public ItemStack retainPackageInspectionContents(ItemStack original, List<Integer> retainedIndices) {
        PackagePayloadInspection inspection = inspectPackagePayload(original);
        // When the payload is byte-selectable, retained entries are chosen by index from the raw
        // bytes, so entries that cannot be decoded still survive.
        if (inspection != null && inspection.byteSelectable()) {
            return recreatePackageItemWithRetainedIndices(original, retainedIndices);
        }
        List<ItemStack> contents = getPackageContents(original);
        // Without byte selection every content must be decodable; a single null slot makes
        // retention fail as a whole with null.
        if (contents == null || contents.stream().anyMatch(item -> item == null)) {
            return null;
        }
        List<ItemStack> retained = new ArrayList<>();
        for (int index : retainedIndices) {
            // An out-of-range index fails the whole retention instead of being skipped, so a
            // partial package is never built from a bad selection.
            if (index < 0 || index >= contents.size()) {
                return null;
            }
            retained.add(contents.get(index).clone());
        }
        return recreatePackageItemWithUpdatedContents(original, retained);
    }

    public boolean isUnsupportedPackageContent(ItemStack packageItem, int contentIndex, ItemStack content) {
        return false;
    }

    public ItemStack createUnsupportedPackageContentPlaceholder(Player viewer, ItemStack original, String materialName) {
        return original == null ? null : original.clone();
    }

    public ItemStack createUnsupportedPackageContentPlaceholder(Player viewer, ItemStack sourcePackage, int index, ItemStack original) {
        return createUnsupportedPackageContentPlaceholder(viewer, original, original == null ? "" : original.getType().name());
    }

    public boolean isUnsupportedPackageContentPlaceholder(ItemStack item) {
        return false;
    }

    public void sendRestrictedPackagePlaceholderMessage(Player player, ItemStack placeholder) {
    }

    private List<String> normalizeBackendList(List<String> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }

        List<String> normalized = new ArrayList<>();
        for (String value : input) {
            String token = normalizeBackendToken(value);
            // Tokens are trimmed and lower-cased before duplicate checking, so " A" and "a"
            // collapse to one entry while first-seen order is kept.
            if (token != null && !normalized.contains(token)) {
                normalized.add(token);
            }
        }
        return List.copyOf(normalized);
    }

    private String normalizeBackendToken(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    private String buildPackageManifestText(List<ItemStack> contents) {
        return buildPackageManifestText(buildPackageManifest(contents));
    }

    private String buildPackageManifestText(PackageCompatibilityManifest manifest) {
        StringBuilder builder = new StringBuilder();
        builder.append("v=").append(manifest.manifestVersion());
        builder.append(";mc=").append(escapeManifestValue(manifest.originMinecraftVersion()));
        builder.append(";data=").append(manifest.originDataVersion());
        builder.append(";plugin=").append(escapeManifestValue(manifest.originMailboxGuiVersion()));
        builder.append(";count=").append(manifest.contentCount());
        builder.append(";items=");

        StringJoiner joiner = new StringJoiner(",");
        for (PackageCompatibilityManifest.Entry entry : manifest.entries()) {
            // Negative amounts are written as 0, which parseManifestInt later rejects for amounts,
            // so such a manifest would not read back.
            joiner.add(escapeManifestValue(entry.material())
                    + "|" + Math.max(0, entry.amount())
                    + "|" + escapeManifestValue(entry.displayName())
                    + "|" + (entry.customModelData() ? "1" : "0")
                    + "|" + (entry.enchantments() ? "1" : "0")
                    + "|" + (entry.persistentData() ? "1" : "0"));
        }

        builder.append(joiner);
        return builder.toString();
    }

    private PackageCompatibilityManifest buildPackageManifest(List<ItemStack> contents) {
        List<PackageCompatibilityManifest.Entry> entries = new ArrayList<>();
        int contentCount = 0;
        boolean complete = true;
        if (contents != null) {
            for (ItemStack content : contents) {
                if (content == null || content.getType().isAir()) {
                    continue;
                }
                contentCount++;
                try {
                    // Each top-level item starts at depth 0; captureManifestEntries throws when
                    // nesting goes past depth 4 or an amount is not positive, which lands in the
                    // catch below.
                    captureManifestEntries(entries, content, 0);
                } catch (RuntimeException | LinkageError unreadable) {
                    // Nested contents could not be read; the manifest is written
                    // without a data version to mark it as incomplete.
                    complete = false;
                }
            }
        }
        // A data version of 0 marks the manifest as incomplete; currentPackageDataVersion also
        // returns 0 when the server value cannot be read.
        return new PackageCompatibilityManifest(1, Bukkit.getVersion(),
                complete ? currentPackageDataVersion() : 0,
                plugin.getDescription().getVersion(), contentCount, entries);
    }

    private static void addManifestEntry(List<PackageCompatibilityManifest.Entry> entries, ItemStack item) {
        if (entries == null || item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        String displayName = meta != null && meta.hasDisplayName()
                ? ChatColor.stripColor(meta.getDisplayName())
                : "";
        entries.add(new PackageCompatibilityManifest.Entry(item.getType().name(), item.getAmount(),
                displayName == null ? "" : displayName,
                meta != null && meta.hasCustomModelData(),
                meta != null && meta.hasEnchants(),
                meta != null && !meta.getPersistentDataContainer().isEmpty()));
    }

    static void captureManifestEntries(List<PackageCompatibilityManifest.Entry> entries, ItemStack item, int depth) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        // Depth 0 is the top-level item, so up to five levels of nesting are accepted; anything
        // deeper aborts the whole capture instead of recording a partial tree.
        if (depth > 4 || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Package content tree cannot be fully inspected");
        }

        // Experience items are recorded as a single placeholder entry with the persistent-data
        // flag set, and their meta and nested contents are not inspected.
        if (portableExperienceAmount(item) > 0) {
            entries.add(new PackageCompatibilityManifest.Entry("EXPERIENCE_BOTTLE", 1, "", false, false, true));
            return;
        }

        // The container item itself is recorded before its nested contents, so entries are in
        // pre-order.
        addManifestEntry(entries, item);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BundleMeta bundle) {
            for (ItemStack nested : bundle.getItems()) {
                captureManifestEntries(entries, nested, depth + 1);
            }
        }
        if (meta instanceof BlockStateMeta blockStateMeta
                && blockStateMeta.getBlockState() instanceof Container container) {
            for (ItemStack nested : container.getInventory().getContents()) {
                captureManifestEntries(entries, nested, depth + 1);
            }
        }
    }

    static PackageCompatibilityManifest parsePackageManifestText(String manifestText) {
        if (manifestText == null || manifestText.isBlank()) {
            return null;
        }

        try {
            // Every field must be key=value with a unique key; anything else
            // makes the whole manifest malformed.
            Map<String, String> fields = new HashMap<>();
            // Split with limit -1 keeps trailing empty parts, so a trailing ";" yields an empty
            // field that has no "=" and rejects the manifest instead of being silently dropped.
            for (String part : manifestText.split(";", -1)) {
                int separator = part.indexOf('=');
                // A separator at index 0 means an empty key and -1 means no "=" at all; both are
                // rejected, and putIfAbsent returning non-null catches a repeated key.
                if (separator <= 0 || fields.putIfAbsent(part.substring(0, separator), part.substring(separator + 1)) != null) {
                    return null;
                }
            }

            int manifestVersion = parseManifestInt(fields.get("v"), false);
            int originDataVersion = parseManifestInt(fields.get("data"), true);
            List<PackageCompatibilityManifest.Entry> entries = parseManifestEntries(fields.get("items"));
            int contentCount = parseManifestInt(fields.get("count"), true);
            // The entry list may be longer than the count because nested bundle and container
            // contents add entries, but never shorter; a zero count with entries present is
            // inconsistent and rejected.
            if (entries.size() < contentCount || (contentCount == 0 && !entries.isEmpty())
                    || !fields.containsKey("mc") || !fields.containsKey("plugin")) {
                return null;
            }
            return new PackageCompatibilityManifest(manifestVersion,
                    unescapeManifestValue(fields.get("mc")), originDataVersion,
                    unescapeManifestValue(fields.get("plugin")), contentCount, entries);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static List<PackageCompatibilityManifest.Entry> parseManifestEntries(String rawEntries) {
        if (rawEntries == null) {
            throw new IllegalArgumentException("Missing manifest entries");
        }
        if (rawEntries.isEmpty()) {
            return List.of();
        }
        List<PackageCompatibilityManifest.Entry> entries = new ArrayList<>();
        // Entries are comma-joined and fields pipe-joined; escaped values are Base64url without
        // padding, so they never contain ",", "|", ";" or "=".
        for (String rawEntry : rawEntries.split(",", -1)) {
            String[] parts = rawEntry.split("\\|", -1);
            // Each entry has exactly six fields: material, amount, display name, then the custom
            // model data, enchantment and persistent data flags.
            if (parts.length != 6) {
                throw new IllegalArgumentException("Incomplete manifest entry");
            }

            String material = unescapeManifestValue(parts[0]);
            if (material.isBlank()) {
                throw new IllegalArgumentException("Missing manifest material");
            }
            entries.add(new PackageCompatibilityManifest.Entry(
                    material,
                    parseManifestInt(parts[1], false),
                    unescapeManifestValue(parts[2]),
                    parseManifestFlag(parts[3]),
                    parseManifestFlag(parts[4]),
                    parseManifestFlag(parts[5])
            ));
        }
        return List.copyOf(entries);
    }

    private static int parseManifestInt(String value, boolean allowZero) {
        // Only plain decimal digits are accepted, so signs and spaces fail; a value too large for
        // an int makes parseInt throw, which the caller treats as malformed.
        if (value == null || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid manifest number");
        }
        int parsed = Integer.parseInt(value);
        if (!allowZero && parsed == 0) {
            throw new IllegalArgumentException("Nonpositive manifest number");
        }
        return parsed;
    }

    private static boolean parseManifestFlag(String value) {
        if (!"0".equals(value) && !"1".equals(value)) {
            throw new IllegalArgumentException("Invalid manifest flag");
        }
        return "1".equals(value);
    }

    private String escapeManifestValue(String value) {
        // Null and blank values both encode as an empty string, and an empty string decodes back
        // as empty, so blank names do not round-trip and come back as "".
        if (value == null || value.isBlank()) {
            return "";
        }
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String unescapeManifestValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static int currentPackageDataVersion() {
        try {
            return Math.max(0, Bukkit.getUnsafe().getDataVersion());
        } catch (RuntimeException | LinkageError unavailable) {
            return 0;
        }
    }

    private List<String> wrapCodPriceText(String text, int firstLineLimit, int continuationLineLimit) {
        List<String> wrappedLines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return wrappedLines;
        }

        String[] parts = text.split(", ");
        StringBuilder currentLine = new StringBuilder();
        // Line limits are never below 8 visible characters, so a zero or negative limit cannot
        // stall the wrapping.
        int currentLimit = Math.max(8, firstLineLimit);

        for (String rawPart : parts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (part.isEmpty()) {
                continue;
            }

            if (currentLine.isEmpty()) {
                if (getVisibleLoreLength(part) <= currentLimit) {
                    currentLine.append(part);
                    continue;
                }

                // A part longer than an empty line is hard-split; after the first line, all later
                // lines use the continuation limit.
                wrappedLines.addAll(splitLongCodPricePart(part, currentLimit));
                currentLimit = Math.max(8, continuationLineLimit);
                continue;
            }

            // Parts are rejoined with the same ", " that split them, so a line that fits reads as
            // the original text.
            String candidate = currentLine + ", " + part;
            if (getVisibleLoreLength(candidate) <= currentLimit) {
                currentLine.append(", ").append(part);
            } else {
                wrappedLines.add(currentLine.toString());
                currentLine.setLength(0);
                currentLimit = Math.max(8, continuationLineLimit);

                if (getVisibleLoreLength(part) <= currentLimit) {
                    currentLine.append(part);
                } else {
                    wrappedLines.addAll(splitLongCodPricePart(part, currentLimit));
                }
            }
        }

        if (!currentLine.isEmpty()) {
            wrappedLines.add(currentLine.toString());
        }

        return wrappedLines;
    }

    private List<String> splitLongCodPricePart(String part, int visibleLimit) {
        List<String> lines = new ArrayList<>();
        if (part == null || part.isBlank()) {
            return lines;
        }

        String remaining = part.trim();
        int limit = Math.max(8, visibleLimit);
        while (getVisibleLoreLength(remaining) > limit) {
            // The cut counts raw characters while the loop test counts visible ones, so color
            // codes inside a part can make lines shorter than the limit.
            lines.add(remaining.substring(0, Math.min(limit, remaining.length())));
            remaining = remaining.substring(Math.min(limit, remaining.length()));
        }
        if (!remaining.isBlank()) {
            lines.add(remaining);
        }
        return lines;
    }
    private int getPackageLoreSeparatorVisibleLength() {
        String separator = plugin.getMessageManager().getRawMessage("item-mail-lore-separator");
        int length = getVisibleLoreLength(separator);
        // An empty or missing separator message falls back to a width of 28.
        return length <= 0 ? 28 : length;
    }

    private int getVisibleLoreLength(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        String translated = MailTextFormatting.legacy(text);
        String stripped = ChatColor.stripColor(translated);
        // Length is measured after translating legacy codes and stripping colors, so "&aGold"
        // counts as 4.
        return stripped == null ? 0 : stripped.length();
    }
    private String getPackageInboxNameKey(double codAmount, boolean returnedCod, boolean acceptedCod) {
        // A plain amount is wrapped as a Vault-only price so both overloads apply the same rules.
        return getPackageInboxNameKey(CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod);
    }

    private String getPackageInboxNameKey(CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod) {
        // An accepted COD outranks a returned one, which outranks an open price; the material
        // lookup below follows the same order.
        if (acceptedCod) {
            return "item-package-accepted-cod-name";
        }
        if (returnedCod) {
            return "item-package-returned-cod-name";
        }
        if (hasCodPaymentPrice(codPaymentPrice)) {
            return "item-package-cod-name";
        }
        return "item-package-name";
    }

    private Material getPackageInboxMaterial(double codAmount, boolean returnedCod, boolean acceptedCod) {
        return getPackageInboxMaterial(CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod);
    }

    private Material getPackageInboxMaterial(CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod) {
        if (acceptedCod) {
            return Material.BLUE_SHULKER_BOX;
        }
        if (returnedCod) {
            return Material.YELLOW_SHULKER_BOX;
        }
        if (hasCodPaymentPrice(codPaymentPrice)) {
            return Material.RED_SHULKER_BOX;
        }
        return Material.SHULKER_BOX;
    }

    private boolean hasCodPaymentPrice(CodPaymentPrice codPaymentPrice) {
        return codPaymentPrice != null && !codPaymentPrice.isEmpty();
    }

    private int getPackageExperienceTotal(List<ItemStack> contents) {
        if (contents == null || contents.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (ItemStack item : contents) {
            if (isPackageExperienceItem(item)) {
                total += getPackageExperienceAmount(item);
            }
        }
        // A negative sum, whether from negative amounts or int overflow, is reported as 0.
        return Math.max(0, total);
    }

}
