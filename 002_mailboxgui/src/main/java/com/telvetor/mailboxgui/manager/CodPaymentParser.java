/*
 * Turns a player's comma-separated Cash-On-Demand price text into a CodPaymentPrice and renders a
 * price back as text. parse splits the input into segments and reads an optional leading money
 * amount through the money mail manager. It then hands each remaining segment to
 * parseItemCurrencyPart, which dispatches to template, experience or material handling. Those
 * helpers all append to one shared list under a slot limit and report only success or failure.
 * Every rejection comes back as a failure result carrying a message key and fallback text rather
 * than an exception.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CodPaymentParser {
    private final MailboxGUIPlugin plugin;

    public CodPaymentParser(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Example with both kinds allowed and a limit of 3: "50, diamond:130" yields a money amount of
     * 50 plus diamond stacks of 64, 64 and 2. A first segment without a colon counts as money only
     * when vault payment is allowed; otherwise it reaches the item parser and fails there for
     * lacking a separator.
     */
    public CodPaymentParseResult parse(String raw, boolean vaultAllowed, boolean itemAllowed, int itemSlotLimit) {
        if (raw == null || raw.trim().isEmpty()) {
            return invalid();
        }
        String normalizedRaw = raw.trim();
        if (!vaultAllowed && !itemAllowed) {
            return CodPaymentParseResult.failure("package-cod-unavailable", "Cash-On-Demand is not available.");
        }

        String[] rawSegments = normalizedRaw.split(",");
        List<String> segments = new ArrayList<>();
        for (String rawSegment : rawSegments) {
            if (rawSegment == null) {
                continue;
            }
            String trimmed = rawSegment.trim();
            if (!trimmed.isEmpty()) {
                segments.add(trimmed);
            }
        }
        if (segments.isEmpty()) {
            return invalid();
        }

        double vaultAmount = 0.0D;
        int itemStartIndex = 0;
        String firstSegment = segments.get(0);
        // Only the first segment may be a money amount; a plain number later in the list, as in
        // "diamond:3, 100", is parsed as an item entry and rejected.
        if (vaultAllowed && !firstSegment.contains(":")) {
            vaultAmount = plugin.getMoneyMailManager().parseAmount(firstSegment);
            // Zero or negative amounts end as the generic invalid result.
            if (vaultAmount <= 0.0D) {
                return invalid();
            }
            itemStartIndex = 1;
        } else if (!itemAllowed && firstSegment.contains(":")) {
            return CodPaymentParseResult.failure(
                    "package-cod-item-currency-disabled",
                    "Item-currency COD is disabled."
            );
        }

        // With item currency disabled, any segment left after the money amount is an error, so
        // "50, diamond:3" fails instead of silently dropping the items.
        if (!itemAllowed && itemStartIndex < segments.size()) {
            return CodPaymentParseResult.failure(
                    "package-cod-item-currency-disabled",
                    "Item-currency COD is disabled."
            );
        }
        List<ItemStack> itemCurrencyItems = new ArrayList<>();
        if (itemAllowed) {
            // A zero or negative configured limit still allows one slot.
            int slotLimit = Math.max(1, itemSlotLimit);
            for (int index = itemStartIndex; index < segments.size(); index++) {
                CodPaymentParseResult itemResult = parseItemCurrencyPart(
                        segments.get(index),
                        itemCurrencyItems,
                        slotLimit
                );
                // Stops at the first bad segment, and the partly filled item list is abandoned
                // with it.
                if (!itemResult.isSuccessful()) {
                    return itemResult;
                }
            }
        }

        CodPaymentPrice price = new CodPaymentPrice(vaultAmount, itemCurrencyItems);
        // Last check that the assembled price holds something payable; what counts as empty is
        // decided by CodPaymentPrice.
        if (price.isEmpty()) {
            return invalid();
        }
        return CodPaymentParseResult.success(price);
    }

    public String formatPrice(CodPaymentPrice price) {
        return formatPrice(price, null, false);
    }

    public String formatPrice(Player viewer, CodPaymentPrice price) {
        return formatPrice(price, viewer, true);
    }

    /**
     * Unlocalized output uses the "name:amount" and "xp:amount" shapes that parse reads, though a
     * custom display name replaces the material name. Without an available economy hook, money
     * falls back to two decimals in US format, so 12.5 becomes "12.50".
     */
    private String formatPrice(CodPaymentPrice price, Player viewer, boolean localized) {
        if (price == null || price.isEmpty()) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        if (price.hasVaultAmount()) {
            if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
                parts.add(plugin.getEconomyHookManager().format(price.getVaultAmount()));
            } else {
                parts.add(String.format(Locale.US, "%.2f", price.getVaultAmount()));
            }
        }

        for (ItemStack itemStack : price.getItemCurrencyContents()) {
            String itemText = formatItemCurrency(itemStack, viewer, localized);
            if (!itemText.isBlank()) {
                parts.add(itemText);
            }
        }

        return String.join(", ", parts);
    }

    /**
     * The last colon is the separator, so only the text after it is the count: "diamond:5" gives
     * selector "diamond" and amount 5, while ":5" and "diamond:" fail the bounds check.
     */
    private CodPaymentParseResult parseItemCurrencyPart(String raw, List<ItemStack> itemCurrencyItems, int itemSlotLimit) {
        if (raw == null || raw.trim().isEmpty()) {
            return invalidItemCurrency();
        }

        String normalized = raw.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Template entries are matched before the generic split because they contain two colons;
        // the prefix test ignores case.
        if (lower.startsWith("t:")) {
            return parseTemplateCurrency(normalized, itemCurrencyItems, itemSlotLimit);
        }

        int separatorIndex = normalized.lastIndexOf(':');
        if (separatorIndex <= 0 || separatorIndex >= normalized.length() - 1) {
            return invalidItemCurrency();
        }

        String selectorRaw = normalized.substring(0, separatorIndex).trim();
        String amountRaw = normalized.substring(separatorIndex + 1).trim();
        int amount = parsePositiveInteger(amountRaw);
        if (amount <= 0) {
            return invalidItemCurrency();
        }

        if (selectorRaw.equalsIgnoreCase("xp") || selectorRaw.equalsIgnoreCase("experience")) {
            return addExperienceCurrency(amount, itemCurrencyItems, itemSlotLimit);
        }

        // Hyphens become underscores and letters are upper-cased before lookup, so "oak-log" is
        // looked up as "OAK_LOG".
        Material material = Material.matchMaterial(normalizeMaterialName(selectorRaw));
        if (material == null || material.isAir()) {
            return CodPaymentParseResult.failure(
                    "package-cod-invalid-item-currency",
                    "Invalid item-currency COD item: " + selectorRaw
            );
        }

        return addStackedCurrencyItem(new ItemStack(material), amount, itemCurrencyItems, itemSlotLimit);
    }

    /**
     * Needs exactly three colon-separated parts, so "t:coin:10" gives template "coin" and amount
     * 10, while a template id containing a colon is rejected. A missing template manager and an
     * unknown id give the same not-found failure.
     */
    private CodPaymentParseResult parseTemplateCurrency(String raw, List<ItemStack> itemCurrencyItems, int itemSlotLimit) {
        String[] parts = raw.split(":");
        if (parts.length != 3) {
            return invalidItemCurrency();
        }

        String templateId = parts[1].trim();
        int amount = parsePositiveInteger(parts[2].trim());
        if (templateId.isEmpty() || amount <= 0) {
            return invalidItemCurrency();
        }
        if (plugin.getItemTemplateManager() == null) {
            return CodPaymentParseResult.failure(
                    "package-cod-template-not-found",
                    "Item template was not found: " + templateId
            );
        }

        Optional<ItemStack> templateItem = plugin.getItemTemplateManager().getTemplate(templateId);
        if (templateItem.isEmpty()) {
            return CodPaymentParseResult.failure(
                    "package-cod-template-not-found",
                    "Item template was not found: " + templateId
            );
        }

        return addStackedCurrencyItem(templateItem.get(), amount, itemCurrencyItems, itemSlotLimit);
    }

    /**
     * Experience takes exactly one slot whatever the amount, as a single package experience item.
     */
    private CodPaymentParseResult addExperienceCurrency(int amount, List<ItemStack> itemCurrencyItems, int itemSlotLimit) {
        int requiredSlots = itemCurrencyItems.size() + 1;
        if (requiredSlots > itemSlotLimit) {
            return tooManyItemCurrencySlots(itemSlotLimit);
        }
        ItemStack experienceItem = plugin.getPackageManager().createPackageExperienceItem(amount);
        if (experienceItem == null || experienceItem.getType().isAir()) {
            return CodPaymentParseResult.failure(
                    "package-cod-invalid-item-currency",
                    "Invalid item-currency COD experience amount."
            );
        }
        itemCurrencyItems.add(experienceItem);
        // The empty price in this success result only signals that the segment was accepted; the
        // real output is the item appended to the shared list.
        return CodPaymentParseResult.success(CodPaymentPrice.empty());
    }

    /**
     * Splits the amount into clones no larger than the item's max stack size, one slot each: 130
     * diamonds with a stack size of 64 become 64, 64 and 2, using three slots.
     */
    private CodPaymentParseResult addStackedCurrencyItem(ItemStack sourceItem, int amount, List<ItemStack> itemCurrencyItems, int itemSlotLimit) {
        if (sourceItem == null || sourceItem.getType().isAir() || amount <= 0) {
            return invalidItemCurrency();
        }

        int maxStack = Math.max(1, sourceItem.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            // Checked before every chunk, so slots used by earlier segments count too; chunks
            // added before a failure stay in the list, but the caller discards it.
            if (itemCurrencyItems.size() + 1 > itemSlotLimit) {
                return tooManyItemCurrencySlots(itemSlotLimit);
            }

            int chunkAmount = Math.min(maxStack, remaining);
            ItemStack chunkItem = sourceItem.clone();
            chunkItem.setAmount(chunkAmount);
            itemCurrencyItems.add(chunkItem);
            remaining -= chunkAmount;
        }

        return CodPaymentParseResult.success(CodPaymentPrice.empty());
    }

    /**
     * Localized text comes from the message manager for the viewer, unlocalized text from the
     * lower-case material name; a count below one is shown as 1.
     */
    private String formatItemCurrency(ItemStack itemStack, Player viewer, boolean localized) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return "";
        }
        if (plugin.getPackageManager().isPackageExperienceItem(itemStack)) {
            int amount = plugin.getPackageManager().getPackageExperienceAmount(itemStack);
            if (localized) {
                return plugin.getMessageManager()
                        .getRawMessage(viewer, "package-experience-display-stored", "&7Stored Experience: &a%experience%")
                        .replace("%experience%", String.valueOf(amount));
            }
            return "xp:" + amount;
        }

        String materialName = localized
                ? plugin.getMessageManager().getMaterialDisplayName(viewer, itemStack.getType())
                : itemStack.getType().name().toLowerCase(Locale.ROOT);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null && itemMeta.hasDisplayName()) {
            // Colour codes are stripped for plain display, and a name that is blank after
            // stripping keeps the material name.
            String displayName = ChatColor.stripColor(itemMeta.getDisplayName());
            if (displayName != null && !displayName.isBlank()) {
                materialName = displayName;
            }
        }
        return materialName + ":" + Math.max(1, itemStack.getAmount());
    }

    private String normalizeMaterialName(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    }

    /**
     * Blank, negative, non-numeric and out-of-int-range text all give 0, so callers treat anything
     * not above zero as invalid.
     */
    private int parsePositiveInteger(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private CodPaymentParseResult invalid() {
        return CodPaymentParseResult.failure("package-cod-invalid", "Invalid COD price.");
    }

    private CodPaymentParseResult invalidItemCurrency() {
        return CodPaymentParseResult.failure(
                "package-cod-invalid-item-currency",
                "Invalid item-currency COD price."
        );
    }

    private CodPaymentParseResult tooManyItemCurrencySlots(int itemSlotLimit) {
        return CodPaymentParseResult.failure(
                "package-cod-item-currency-too-large",
                "Item-currency COD supports up to " + itemSlotLimit + " item slots."
        );
    }
}
