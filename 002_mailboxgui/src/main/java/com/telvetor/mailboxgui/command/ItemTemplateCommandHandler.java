/*
 * Runs the admin item-template commands: saving the held item under an id, deleting an id, listing
 * ids a page at a time, and giving a copy of a stored item to a player. handle takes the argument
 * array with the command label at index 0. The short labels (itsave, itdelete, itlist, itgive)
 * read the id or page at index 1, and the long labels (itemtemplate, it) read an action at index 1
 * and the id or page at index 2. Each handler checks permission first, then validates arguments,
 * and leaves storage to the template manager and all text to the message manager. complete offers
 * suggestions at the same argument positions.
 */
package com.telvetor.mailboxgui.command;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.ItemTemplateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemTemplateCommandHandler {

    /**
     * Number of ids per list page, so 17 stored ids make ceil(17 / 8) = 3 pages.
     */
    private static final int TEMPLATE_LIST_PAGE_SIZE = 8;

    private final MailboxGUIPlugin plugin;
    /**
     * Read once in the constructor, so the handler keeps using the manager the plugin returned at
     * that moment, even if the plugin replaces it later.
     */
    private final ItemTemplateManager itemTemplateManager;

    public ItemTemplateCommandHandler(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.itemTemplateManager = plugin.getItemTemplateManager();
    }

    /**
     * The match ignores case through Locale.ROOT, so "ItSave" is accepted, and a null label is
     * rejected instead of throwing.
     */
    public boolean isTemplateCommand(String label) {
        if (label == null) {
            return false;
        }
        String normalized = label.toLowerCase(Locale.ROOT);
        return normalized.equals("itemtemplate")
                || normalized.equals("it")
                || normalized.equals("itsave")
                || normalized.equals("itdelete")
                || normalized.equals("itlist")
                || normalized.equals("itgive");
    }

    /**
     * Returns false only when there are no arguments or the first one is not a template label, so
     * the caller can treat the input as unhandled. Every other path returns true, including
     * errors, because each error is already reported to the sender as a message.
     */
    public boolean handle(CommandSender sender, String[] args) {
        if (args.length == 0 || !isTemplateCommand(args[0])) {
            return false;
        }

        String commandName = args[0].toLowerCase(Locale.ROOT);
        if (commandName.equals("itsave")) {
            return handleSave(sender, args, 1);
        }
        if (commandName.equals("itdelete")) {
            return handleDelete(sender, args, 1);
        }
        if (commandName.equals("itlist")) {
            return handleList(sender, args, 1, "/mba itlist");
        }
        if (commandName.equals("itgive")) {
            return handleGive(sender, args, 1);
        }

        // A long label with no action, such as "it" alone, prints the usage lines instead of
        // guessing an action.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "save":
                return handleSave(sender, args, 2);
            case "delete":
            // "remove" is accepted as a second spelling of delete.
            case "remove":
                return handleDelete(sender, args, 2);
            case "list":
                return handleList(sender, args, 2, "/mba itemtemplate list");
            case "give":
                return handleGive(sender, args, 2);
            default:
                sendUsage(sender);
                return true;
        }
    }

    /**
     * Suggestions are not filtered by the text typed so far, and the argument count decides which
     * list applies. Page suggestions are always "1" and "2", whatever the number of pages.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.add("itemtemplate");
            completions.add("it");
            completions.add("itsave");
            completions.add("itdelete");
            completions.add("itlist");
            completions.add("itgive");
            return completions;
        }

        String primary = args[0].toLowerCase(Locale.ROOT);
        if (primary.equals("itemtemplate") || primary.equals("it")) {
            if (args.length == 2) {
                completions.add("save");
                completions.add("delete");
                completions.add("list");
                completions.add("give");
            } else if (args.length == 3 && args[1].equalsIgnoreCase("list")) {
                completions.add("1");
                completions.add("2");
            } else if (args.length == 3
                    && (args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("give"))) {
                // The id is the third argument for delete, remove and give under the long labels,
                // so stored ids are offered there.
                completions.addAll(itemTemplateManager.getTemplateIds());
            } else if (args.length == 4 && args[1].equalsIgnoreCase("give")) {
                for (Player online : plugin.getServer().getOnlinePlayers()) {
                    completions.add(online.getName());
                }
            }
            return completions;
        }

        if (primary.equals("itlist")) {
            if (args.length == 2) {
                completions.add("1");
                completions.add("2");
            }
            return completions;
        }

        // Under the short labels the id is the second argument, one position earlier than under
        // the long labels.
        if ((primary.equals("itdelete") || primary.equals("itgive")) && args.length == 2) {
            completions.addAll(itemTemplateManager.getTemplateIds());
            return completions;
        }

        if (primary.equals("itgive") && args.length == 3) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                completions.add(online.getName());
            }
        }
        return completions;
    }

    /**
     * Checks run in this order: permission, player-only, id present, id valid, item held. The
     * console passes the permission check but is then stopped by the player-only check.
     */
    private boolean handleSave(CommandSender sender, String[] args, int idIndex) {
        if (!hasPermission(sender, "mailboxgui.admin.itemtemplate.save")) {
            sender.sendMessage(message(sender, "itemtemplate-no-permission-save"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(message(sender, "itemtemplate-save-player-only"));
            return true;
        }

        if (args.length <= idIndex) {
            sender.sendMessage(raw(sender, "itemtemplate-usage-save"));
            sender.sendMessage(ChatColor.YELLOW + itemTemplateManager.getIdRulesText());
            return true;
        }

        // A null result means the id breaks the naming rules. From here on the normalized form,
        // not the typed text, is used for storage and in every message.
        String templateId = itemTemplateManager.normalizeTemplateId(args[idIndex]);
        if (templateId == null) {
            sender.sendMessage(message(sender, "itemtemplate-invalid-id"));
            sender.sendMessage(ChatColor.YELLOW + itemTemplateManager.getIdRulesText());
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // Both a null result and an AIR stack count as an empty hand.
        if (item == null || item.getType() == Material.AIR) {
            sender.sendMessage(message(sender, "itemtemplate-save-hold-item"));
            return true;
        }

        // A false return from the manager is reported as a failure, and no success lines are sent.
        if (!itemTemplateManager.saveTemplate(templateId, item)) {
            sender.sendMessage(raw(sender, "itemtemplate-save-failed").replace("%id%", templateId));
            return true;
        }

        sender.sendMessage(raw(sender, "itemtemplate-save-success").replace("%id%", templateId));
        sender.sendMessage(raw(sender, "itemtemplate-save-use-as").replace("%id%", templateId));
        return true;
    }

    private boolean handleDelete(CommandSender sender, String[] args, int idIndex) {
        if (!hasPermission(sender, "mailboxgui.admin.itemtemplate.delete")) {
            sender.sendMessage(message(sender, "itemtemplate-no-permission-delete"));
            return true;
        }

        if (args.length <= idIndex) {
            sender.sendMessage(raw(sender, "itemtemplate-usage-delete"));
            return true;
        }

        String templateId = itemTemplateManager.normalizeTemplateId(args[idIndex]);
        if (templateId == null || !itemTemplateManager.hasTemplate(templateId)) {
            // Echoes the typed argument, not the normalized id, because the normalized id may be
            // null here.
            sender.sendMessage(raw(sender, "itemtemplate-unknown").replace("%id%", args[idIndex]));
            return true;
        }

        if (!itemTemplateManager.deleteTemplate(templateId)) {
            sender.sendMessage(raw(sender, "itemtemplate-delete-failed").replace("%id%", templateId));
            return true;
        }

        sender.sendMessage(raw(sender, "itemtemplate-delete-success").replace("%id%", templateId));
        return true;
    }

    /**
     * The page is clamped into range rather than rejected. With 17 ids and page 5 requested, page
     * becomes 3, startIndex is 16 and endIndex is 17, so one entry is shown.
     */
    private boolean handleList(CommandSender sender, String[] args, int pageArgIndex, String pageCommand) {
        if (!hasPermission(sender, "mailboxgui.admin.itemtemplate.list")) {
            sender.sendMessage(message(sender, "itemtemplate-no-permission-list"));
            return true;
        }

        List<String> templateIds = itemTemplateManager.getTemplateIds();
        if (templateIds.isEmpty()) {
            sender.sendMessage(raw(sender, "itemtemplate-list-empty"));
            return true;
        }

        // Divides as a double so that ceil rounds partial pages up: 16 ids give exactly 2 pages,
        // and 17 give 3.
        int totalPages = Math.max(1, (int) Math.ceil(templateIds.size() / (double) TEMPLATE_LIST_PAGE_SIZE));
        int requestedPage = parseListPage(args, pageArgIndex);
        int page = Math.min(Math.max(1, requestedPage), totalPages);
        int startIndex = (page - 1) * TEMPLATE_LIST_PAGE_SIZE;
        int endIndex = Math.min(templateIds.size(), startIndex + TEMPLATE_LIST_PAGE_SIZE);

        sender.sendMessage(raw(sender, "itemtemplate-list-header")
                .replace("%page%", String.valueOf(page))
                .replace("%total%", String.valueOf(totalPages)));
        for (int index = startIndex; index < endIndex; index++) {
            String templateId = templateIds.get(index);
            // A listed id whose item is missing or AIR still takes a slot on the page, and the
            // missing-entry line is shown in its place.
            ItemStack item = itemTemplateManager.getTemplate(templateId).orElse(null);
            if (item == null || item.getType() == Material.AIR) {
                sender.sendMessage(raw(sender, "itemtemplate-list-entry-missing").replace("%id%", templateId));
                continue;
            }

            // A namespaced key string such as "minecraft:diamond_sword".
            String materialKey = item.getType().getKey().toString();
            // Players get a chat component with a hover tooltip, while other senders, which cannot
            // show hover text, get the plain configured line.
            if (sender instanceof Player player) {
                sendHoverTemplateListLine(player, templateId, materialKey, item);
            } else {
                sender.sendMessage(raw(sender, "itemtemplate-list-entry")
                        .replace("%id%", templateId)
                        .replace("%item%", materialKey));
            }
        }

        // The page hint appears only when there is more than one page. pageCommand carries the
        // label the sender used, so the hint repeats the matching form.
        if (totalPages > 1) {
            sender.sendMessage(raw(sender, "itemtemplate-list-page-hint")
                    .replace("%page%", String.valueOf(page))
                    .replace("%total%", String.valueOf(totalPages))
                    .replace("%command%", pageCommand));
        }
        return true;
    }

    /**
     * A missing argument, a non-numeric one, zero and negative numbers all give page 1. The upper
     * bound is applied by the caller once the page count is known.
     */
    private int parseListPage(String[] args, int pageArgIndex) {
        if (args == null || args.length <= pageArgIndex) {
            return 1;
        }
        try {
            return Math.max(1, Integer.parseInt(args[pageArgIndex]));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private void sendHoverTemplateListLine(Player player, String templateId, String materialKey, ItemStack item) {
        // Only the material part gets the hover, so the tooltip appears only when the pointer is
        // over the item key, not over the id.
        TextComponent line = new TextComponent(ChatColor.GRAY + "- " + ChatColor.YELLOW + templateId + ChatColor.GRAY + " -> ");
        TextComponent itemPart = new TextComponent(ChatColor.AQUA + materialKey);
        itemPart.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(buildTemplateHoverText(item))));
        line.addExtra(itemPart);
        player.spigot().sendMessage(line);
    }

    /**
     * Checks run in this order: permission, id present, id valid, template exists, target found. A
     * malformed id and an unknown id give different messages.
     */
    private boolean handleGive(CommandSender sender, String[] args, int idIndex) {
        if (!hasPermission(sender, "mailboxgui.admin.itemtemplate.give")) {
            sender.sendMessage(message(sender, "itemtemplate-no-permission-give"));
            return true;
        }

        if (args.length <= idIndex) {
            sender.sendMessage(raw(sender, "itemtemplate-usage-give"));
            return true;
        }

        String templateId = itemTemplateManager.normalizeTemplateId(args[idIndex]);
        if (templateId == null) {
            sender.sendMessage(message(sender, "itemtemplate-invalid-id"));
            return true;
        }

        ItemStack template = itemTemplateManager.getTemplate(templateId).orElse(null);
        if (template == null) {
            sender.sendMessage(raw(sender, "itemtemplate-unknown").replace("%id%", args[idIndex]));
            return true;
        }

        // The player name is read from the slot right after the id. Without a name, a player
        // sender targets themselves, and the console gets the target-online message.
        Player target = resolveGiveTarget(sender, args, idIndex + 1);
        if (target == null) {
            sender.sendMessage(message(sender, "itemtemplate-give-target-online"));
            return true;
        }

        // Adds a clone, so later changes to the given stack cannot reach the stored template.
        // addItem returns whatever did not fit, and this is dropped at the target's location
        // instead of being lost.
        Map<Integer, ItemStack> leftovers = target.getInventory().addItem(template.clone());
        for (ItemStack leftover : leftovers.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }

        sender.sendMessage(raw(sender, "itemtemplate-give-success")
                .replace("%id%", templateId)
                .replace("%target%", target.getName()));
        // Giving to yourself sends only the success line, not a second received line.
        if (!target.equals(sender)) {
            target.sendMessage(raw(target, "itemtemplate-give-received").replace("%id%", templateId));
        }
        return true;
    }

    /**
     * Starts with the display name, then the item key and amount on the next line, where the
     * amount is shown as at least 1. When there is no meta it stops there. Otherwise each section
     * that has content follows, after a blank line.
     */
    private String buildTemplateHoverText(ItemStack item) {
        StringBuilder builder = new StringBuilder();
        ItemMeta meta = item.getItemMeta();
        String displayName = resolveTemplateDisplayName(item, meta);

        builder.append(displayName).append("\n");
        builder.append(ChatColor.DARK_GRAY).append(item.getType().getKey())
                .append(ChatColor.GRAY).append(" x").append(Math.max(1, item.getAmount()));
        if (meta == null) {
            return builder.toString();
        }

        // Enchantments applied to the item and enchantments stored in the meta (as on an enchanted
        // book) are listed as separate sections.
        appendEnchantments(builder, item.getEnchantments(), "Enchantments");

        if (meta instanceof EnchantmentStorageMeta storageMeta) {
            appendEnchantments(builder, storageMeta.getStoredEnchants(), "Stored Enchantments");
        }

        if (meta.hasLore() && meta.getLore() != null && !meta.getLore().isEmpty()) {
            builder.append("\n\n").append(ChatColor.GRAY).append("Lore:");
            for (String lore : meta.getLore()) {
                // A null lore line is printed as an empty line, so the line count still matches
                // the stored lore.
                builder.append("\n").append(lore == null ? "" : lore);
            }
        }

        if (meta instanceof BookMeta bookMeta) {
            appendBookMeta(builder, bookMeta);
        }

        if (meta.hasCustomModelData()) {
            builder.append("\n\n").append(ChatColor.GRAY).append("CustomModelData: ")
                    .append(ChatColor.WHITE).append(meta.getCustomModelData());
        }

        if (!meta.getItemFlags().isEmpty()) {
            builder.append("\n\n").append(ChatColor.GRAY).append("Item Flags:");
            for (ItemFlag flag : meta.getItemFlags()) {
                builder.append("\n")
                        .append(ChatColor.DARK_GRAY).append("- ")
                        .append(ChatColor.WHITE).append(flag.name());
            }
        }

        // Only the keys of the persistent data are listed, not their values.
        Set<NamespacedKey> persistentKeys = meta.getPersistentDataContainer().getKeys();
        if (!persistentKeys.isEmpty()) {
            builder.append("\n\n").append(ChatColor.GRAY).append("Persistent Data:");
            for (NamespacedKey key : persistentKeys) {
                builder.append("\n")
                        .append(ChatColor.DARK_GRAY).append("- ")
                        .append(ChatColor.WHITE).append(key.toString());
            }
        }
        return builder.toString();
    }

    /**
     * Falls back to the formatted material name in white when the meta is missing or has no custom
     * name.
     */
    private String resolveTemplateDisplayName(ItemStack item, ItemMeta meta) {
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        return ChatColor.WHITE + formatMaterialName(item.getType().name());
    }

    private void appendEnchantments(StringBuilder builder, Map<Enchantment, Integer> enchantments, String title) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }
        builder.append("\n\n").append(ChatColor.GRAY).append(title).append(":");
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            builder.append("\n")
                    .append(ChatColor.BLUE).append(formatEnchantmentName(entry.getKey()))
                    .append(" ").append(toRomanNumeral(entry.getValue()));
        }
    }

    private String formatEnchantmentName(Enchantment enchantment) {
        if (enchantment == null) {
            return "Unknown";
        }
        // Uses only the key part without its namespace, so an enchantment key of
        // "minecraft:fire_aspect" is shown as "Fire Aspect".
        return formatMaterialName(enchantment.getKey().getKey());
    }

    private void appendBookMeta(StringBuilder builder, BookMeta bookMeta) {
        builder.append("\n\n").append(ChatColor.GRAY).append("Book:");
        if (bookMeta.hasTitle()) {
            builder.append("\n")
                    .append(ChatColor.DARK_GRAY).append("- ")
                    .append(ChatColor.GRAY).append("Title: ")
                    .append(ChatColor.WHITE).append(bookMeta.getTitle());
        }
        if (bookMeta.hasAuthor()) {
            builder.append("\n")
                    .append(ChatColor.DARK_GRAY).append("- ")
                    .append(ChatColor.GRAY).append("Author: ")
                    .append(ChatColor.WHITE).append(bookMeta.getAuthor());
        }
        builder.append("\n")
                .append(ChatColor.DARK_GRAY).append("- ")
                .append(ChatColor.GRAY).append("Pages: ")
                .append(ChatColor.WHITE).append(bookMeta.getPageCount());
    }

    /**
     * Splits on underscores, after turning hyphens into underscores, and capitalises each part:
     * "DIAMOND_SWORD" becomes "Diamond Sword". Empty parts from doubled separators are skipped.
     */
    private String formatMaterialName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "Unknown";
        }

        String[] parts = rawName.toLowerCase(Locale.ROOT).replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        // When every part was empty, for example "__", the raw input is returned instead of an
        // empty string.
        return builder.length() == 0 ? rawName : builder.toString();
    }

    /**
     * Levels 1 to 10 become Roman numerals, and any other value, such as 0 or 11, is printed in
     * decimal.
     */
    private String toRomanNumeral(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(value);
        };
    }

    private Player resolveGiveTarget(CommandSender sender, String[] args, int nameIndex) {
        if (args.length > nameIndex) {
            // getPlayerExact matches only an online player with exactly this name, and returns
            // null otherwise.
            return plugin.getServer().getPlayerExact(args[nameIndex]);
        }
        if (sender instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Senders that are not players, such as the console, always pass. A player passes with the
     * general admin node, the item-template node or the action's own node.
     */
    private boolean hasPermission(CommandSender sender, String specificNode) {
        if (!(sender instanceof Player player)) {
            return true;
        }
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.itemtemplate")
                || player.hasPermission(specificNode);
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(raw(sender, "itemtemplate-usage-header"));
        sender.sendMessage(raw(sender, "itemtemplate-usage-itsave"));
        sender.sendMessage(raw(sender, "itemtemplate-usage-itdelete"));
        sender.sendMessage(raw(sender, "itemtemplate-usage-itlist"));
        sender.sendMessage(raw(sender, "itemtemplate-usage-itgive"));
        sender.sendMessage(raw(sender, "itemtemplate-usage-full"));
    }

    /**
     * Passes the player to the message manager when there is one, so the text can be looked up for
     * that player. Otherwise the lookup is made without a player.
     */
    private String message(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            return plugin.getMessageManager().getMessage(player, key);
        }
        return plugin.getMessageManager().getMessage(key);
    }

    /**
     * Uses the same player-or-not choice as message, but calls the raw lookup. Callers fill in
     * %id%, %page% and the other placeholders on the returned text.
     */
    private String raw(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            return plugin.getMessageManager().getRawMessage(player, key);
        }
        return plugin.getMessageManager().getRawMessage(key);
    }
}
