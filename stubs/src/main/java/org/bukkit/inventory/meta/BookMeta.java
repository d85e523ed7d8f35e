/* Stand-in for the Bukkit API type org.bukkit.inventory.meta.BookMeta, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * The meta of a written book or book and quill: title, author, generation and pages. Pages are
 * kept as chat-component JSON, so click and hover parts survive; the plain-text view shows only
 * the colours and formats a page really sets.
 */
public class BookMeta extends ItemMeta {
    /** Longest title setTitle accepts. */
    private static final int MAX_TITLE_LENGTH = 32;

    private String title;
    private String author;
    private Generation generation;
    private final List<String> pages = new ArrayList<>();

    BookMeta(Material type) {
        super(type);
    }

    /** How far a written book is from its original. */
    public enum Generation {
        ORIGINAL,
        COPY_OF_ORIGINAL,
        COPY_OF_COPY,
        TATTERED
    }

    public boolean hasTitle() {
        return title != null;
    }

    public String getTitle() {
        return title;
    }

    /** Null removes the title; a title over 32 characters is refused (false). */
    public boolean setTitle(String title) {
        if (title != null && title.length() > MAX_TITLE_LENGTH) {
            return false;
        }
        this.title = title;
        return true;
    }

    public boolean hasAuthor() {
        return author != null;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean hasGeneration() {
        return generation != null;
    }

    /** ORIGINAL when none is set. */
    public Generation getGeneration() {
        return generation == null ? Generation.ORIGINAL : generation;
    }

    public void setGeneration(Generation generation) {
        this.generation = generation;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The pages as legacy text (section-sign codes). */
    public List<String> getPages() {
        List<String> result = new ArrayList<>();
        for (String page : pages) {
            result.add(legacy(ComponentSerializer.parse(page)));
        }
        return result;
    }

    /** Replaces the pages with legacy-text pages. */
    public void setPages(List<String> pages) {
        this.pages.clear();
        for (String page : pages) {
            this.pages.add(ComponentSerializer.toString(TextComponent.fromLegacyText(page == null ? "" : page)));
        }
    }

    public void setPages(String... pages) {
        setPages(Arrays.asList(pages));
    }

    /** The component view of the pages. */
    public Spigot spigot() {
        return new Spigot();
    }

    /** Pages as chat components. */
    public class Spigot {
        public List<BaseComponent[]> getPages() {
            List<BaseComponent[]> result = new ArrayList<>();
            for (String page : pages) {
                result.add(ComponentSerializer.parse(page));
            }
            return result;
        }

        public void setPages(List<BaseComponent[]> newPages) {
            pages.clear();
            for (BaseComponent[] page : newPages) {
                pages.add(ComponentSerializer.toString(page == null ? new BaseComponent[0] : page));
            }
        }

        public void setPages(BaseComponent[]... newPages) {
            setPages(Arrays.asList(newPages));
        }
    }

    /** Legacy text with only the colours and formats the components set themselves. */
    private static String legacy(BaseComponent[] components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            appendLegacy(text, component);
        }
        return text.toString();
    }

    private static void appendLegacy(StringBuilder text, BaseComponent component) {
        if (component.getColorRaw() != null) {
            text.append(component.getColorRaw());
        }
        appendFormat(text, component.isBoldRaw(), ChatColor.BOLD);
        appendFormat(text, component.isItalicRaw(), ChatColor.ITALIC);
        appendFormat(text, component.isUnderlinedRaw(), ChatColor.UNDERLINE);
        appendFormat(text, component.isStrikethroughRaw(), ChatColor.STRIKETHROUGH);
        appendFormat(text, component.isObfuscatedRaw(), ChatColor.MAGIC);
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.getText());
        } else {
            text.append(component.toPlainText());
            return;
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                appendLegacy(text, extra);
            }
        }
    }

    private static void appendFormat(StringBuilder text, Boolean set, ChatColor format) {
        if (Boolean.TRUE.equals(set)) {
            text.append(format);
        }
    }

    @Override
    void writeExtra(Map<String, Object> map) {
        if (title != null) {
            map.put("title", title);
        }
        if (author != null) {
            map.put("author", author);
        }
        if (generation != null) {
            map.put("generation", generation.name());
        }
        if (!pages.isEmpty()) {
            map.put("pages", new ArrayList<>(pages));
        }
    }

    @Override
    void readExtra(Map<?, ?> map) {
        if (map.get("title") != null) {
            title = String.valueOf(map.get("title"));
        }
        if (map.get("author") != null) {
            author = String.valueOf(map.get("author"));
        }
        if (map.get("generation") != null) {
            generation = Generation.valueOf(String.valueOf(map.get("generation")));
        }
        if (map.get("pages") instanceof List<?> list) {
            for (Object page : list) {
                pages.add(String.valueOf(page));
            }
        }
    }

    @Override
    public BookMeta clone() {
        return (BookMeta) super.clone();
    }
}
