package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Builds the first page of a book letter: sender, dates and the clickable back and reply links,
 * laid out by the messages.book-letter-information-page list of the reader's language. The page
 * is rendered again for each reader, so it always follows their language.
 */
public final class BookLetterInformationRenderer {

    private static final String LAYOUT_KEY = "book-letter-information-page";
    /** Link placeholders are replaced by clickable components, so they split a line. */
    private static final Pattern LINK = Pattern.compile("%back%|%reply%");

    private BookLetterInformationRenderer() {
    }

    /**
     * Formatting codes in a draft cannot be edited in the book screen and may come back stripped,
     * so a page whose text is otherwise unchanged keeps its previous, formatted form. A missing
     * page list keeps the previous pages; the result always holds at least one page.
     */
    public static List<String> normalizeEditedPages(List<String> previousPages, List<String> newPages) {
        // A null previous list means every edited page is new and kept as typed.
        List<String> previous = previousPages == null ? List.of() : previousPages;
        // With no new pages, each previous page is compared with itself and kept unchanged.
        List<String> edited = newPages == null ? previous : newPages;
        List<String> result = new ArrayList<>();
        for (int index = 0; index < edited.size(); index++) {
            String page = edited.get(index) == null ? "" : edited.get(index);
            // A page beyond the previous count has no earlier form and is kept as typed.
            String before = index < previous.size() ? previous.get(index) : null;
            // For example, a previous page "&lHello" and an edited page "Hello" have equal plain
            // text, so "&lHello" is kept. An edited "Hello!" replaces the page and loses the
            // formatting.
            if (before != null && MailTextFormatting.plain(before).equals(MailTextFormatting.plain(page))) {
                page = before;
            }
            result.add(page);
        }
        // An empty page list still yields one empty page.
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    /**
     * The info page for a player's own letter. Title, sent time, expiry and reply link are
     * optional: a layout line using one that is missing (null, 0 or less) is left out.
     */
    public static BaseComponent[] render(MailboxGUIPlugin plugin, Player viewer, String title, String authorName,
            long sentAtMillis, long expiresAtMillis, UUID replyTarget) {
        BaseComponent[] back = createClickableComponents(plugin,
                bookPageText(plugin, viewer, "book-letter-page-back", "&9&n[Back to Inbox]"),
                "/mailbox bookback");
        // Without a reply target this stays null, and every layout line using %reply% is dropped.
        BaseComponent[] reply = replyTarget == null ? null : createClickableComponents(plugin,
                bookPageText(plugin, viewer, "book-letter-page-reply", "&9&n[Reply]"),
                "/mailbox bookreply " + replyTarget);
        return renderPage(plugin, viewer, title, authorName, sentAtMillis, expiresAtMillis, back, reply);
    }

    /**
     * The info page an admin sees when reading a letter in a player's inbox: it links back to
     * that inbox and never offers a reply.
     */
    public static BaseComponent[] renderAdmin(MailboxGUIPlugin plugin, Player admin, String title, String senderName,
            long sentAtMillis, long expiresAtMillis) {
        BaseComponent[] back = createClickableComponents(plugin,
                bookPageText(plugin, admin, "book-letter-page-admin-back", "&9&n[Back to Player Inbox]"),
                "/mailbox adminbookback");
        return renderPage(plugin, admin, title, senderName, sentAtMillis, expiresAtMillis, back, null);
    }

    private static BaseComponent[] renderPage(MailboxGUIPlugin plugin, Player viewer, String title, String senderName,
            long sentAtMillis, long expiresAtMillis, BaseComponent[] back, BaseComponent[] reply) {
        boolean hasTitle = title != null && !title.isBlank();
        List<BaseComponent> components = new ArrayList<>();
        boolean firstLine = true;
        for (String rawLine : layout(plugin, viewer)) {
            String line = rawLine == null ? "" : rawLine;
            // The whole layout line is left out when its value is missing, e.g. a sent time of 0
            // removes the %date% line.
            if ((line.contains("%title%") && !hasTitle)
                    || (line.contains("%date%") && sentAtMillis <= 0L)
                    || (line.contains("%expires%") && expiresAtMillis <= 0L)
                    || (line.contains("%reply%") && reply == null)) {
                continue;
            }
            // Colour codes are applied before the values go in, so & codes in a typed title stay
            // as typed.
            line = plugin.getMessageManager().colorize(line)
                    .replace("%title%", hasTitle ? title : "")
                    .replace("%sender%", senderName == null ? "" : senderName);
            // The time is formatted only when the line uses it, and in the viewer's form.
            if (line.contains("%date%")) {
                line = line.replace("%date%", plugin.getMailLoreManager().formatServerTime(viewer, sentAtMillis));
            }
            if (line.contains("%expires%")) {
                line = line.replace("%expires%", plugin.getMailLoreManager().formatServerTime(viewer, expiresAtMillis));
            }

            // The newline goes before each kept line after the first, so dropped lines leave no
            // blank line behind.
            if (!firstLine) {
                components.add(new TextComponent("\n"));
            }
            firstLine = false;
            Matcher link = LINK.matcher(line);
            int start = 0;
            // Each piece of text between links is parsed from legacy codes on its own, so a colour
            // set before a link does not carry over to the text after it.
            while (link.find()) {
                addComponents(components, TextComponent.fromLegacyText(line.substring(start, link.start())));
                // A %reply% line with no reply never gets here, and addComponents ignores a null
                // array anyway.
                addComponents(components, link.group().equals("%back%") ? back : reply);
                start = link.end();
            }
            // The text after the last link, or the whole line when it has no link.
            addComponents(components, TextComponent.fromLegacyText(line.substring(start)));
        }
        return components.toArray(new BaseComponent[0]);
    }

    /**
     * The layout list is looked up like any message: reader's language, then the default, then
     * English. A plain string is used as a single line, and a missing key shows the usual
     * missing-message text.
     */
    private static List<String> layout(MailboxGUIPlugin plugin, Player viewer) {
        var messages = plugin.getMessageManager();
        String path = "messages." + LAYOUT_KEY;
        for (MailboxGUILocale locale : List.of(messages.resolveLocale(viewer), messages.getDefaultLocale(),
                MailboxGUILocale.ENGLISH)) {
            YamlConfiguration config = messages.getLocaleConfig(locale);
            // Only an actual list counts, so a plain string in one language does not stop the
            // search in the next.
            if (config != null && config.isList(path)) {
                return config.getStringList(path);
            }
        }
        // A null viewer uses the lookup that needs no player.
        return List.of(viewer == null ? messages.getRawMessage(LAYOUT_KEY) : messages.getRawMessage(viewer, LAYOUT_KEY));
    }

    private static BaseComponent[] createClickableComponents(MailboxGUIPlugin plugin, String legacyMessage,
            String command) {
        BaseComponent[] components = TextComponent.fromLegacyText(
                plugin.getMessageManager().colorize(legacyMessage));
        for (BaseComponent component : components) {
            // fromLegacyText splits the text at each formatting change, so every component gets
            // the click event; otherwise parts of the link would not be clickable.
            component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        }
        return components;
    }

    /**
     * A value that is blank or equals the key itself counts as missing, and the fallback text is
     * used.
     */
    private static String bookPageText(MailboxGUIPlugin plugin, Player viewer, String key, String fallback) {
        String text = viewer == null
                ? plugin.getMessageManager().getRawMessage(key)
                : plugin.getMessageManager().getRawMessage(viewer, key);
        return text == null || text.isBlank() || text.equals(key) ? fallback : text;
    }

    private static void addComponents(List<BaseComponent> target, BaseComponent[] components) {
        // A missing link array, such as a null reply, adds nothing.
        if (target == null || components == null) {
            return;
        }
        for (BaseComponent component : components) {
            if (component != null) {
                target.add(component);
            }
        }
    }
}
