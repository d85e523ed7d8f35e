/*
 * Stores sent-at, returned-at and attached-message values in an item's persistent data container
 * under plugin-namespaced keys, and builds lore lines from them using configured message
 * templates. Timestamps are epoch milliseconds. Getters return null when the item, its meta or the
 * value is missing, and the OrNow variants fall back to the current time. Dates are formatted in
 * the medium localized style using the JVM's default time zone.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class MailLoreManager {

    private final MailboxGUIPlugin plugin;
    private final NamespacedKey sentAtKey;
    private final NamespacedKey returnedAtKey;
    private final NamespacedKey attachedMessageKey;

    public MailLoreManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.sentAtKey = new NamespacedKey(plugin, "mail_sent_at_millis");
        this.returnedAtKey = new NamespacedKey(plugin, "mail_returned_at_millis");
        this.attachedMessageKey = new NamespacedKey(plugin, "mail_attached_message");
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * The stamp and set methods write only to the given meta, so the caller must still apply it to
     * the item with setItemMeta.
     */
    public void stampSentAt(ItemMeta meta) {
        if (meta == null) {
            return;
        }
        setSentAt(meta, now());
    }

    public void stampReturnedAt(ItemMeta meta) {
        if (meta == null) {
            return;
        }
        setReturnedAt(meta, now());
    }

    public void setSentAt(ItemMeta meta, long timestampMillis) {
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(sentAtKey, PersistentDataType.LONG, timestampMillis);
    }

    public void setReturnedAt(ItemMeta meta, long timestampMillis) {
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(returnedAtKey, PersistentDataType.LONG, timestampMillis);
    }

    public Long getSentAt(ItemStack item) {
        // Air items and items without meta carry no data, so the method returns null rather than
        // creating a meta.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(sentAtKey, PersistentDataType.LONG);
    }

    public Long getReturnedAt(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(returnedAtKey, PersistentDataType.LONG);
    }

    /**
     * Falls back to the current time, so an unstamped item reads as sent just now.
     */
    public long getSentAtOrNow(ItemStack item) {
        Long timestamp = getSentAt(item);
        return timestamp == null ? now() : timestamp;
    }

    public long getReturnedAtOrNow(ItemStack item) {
        Long timestamp = getReturnedAt(item);
        return timestamp == null ? now() : timestamp;
    }

    /**
     * Keeps the original send time when mail is rebuilt from another item; an unstamped or null
     * source gets the current time instead.
     */
    public void copySentAtOrStampNew(ItemStack source, ItemMeta targetMeta) {
        if (targetMeta == null) {
            return;
        }
        Long timestamp = getSentAt(source);
        if (timestamp == null) {
            stampSentAt(targetMeta);
            return;
        }
        setSentAt(targetMeta, timestamp);
    }

    public void appendSeparatorLore(List<String> lore) {
        if (lore == null) {
            return;
        }
        lore.add(plugin.getMessageManager().getRawMessage("item-mail-lore-separator"));
    }

    public void appendSentAtLore(List<String> lore, long timestampMillis) {
        if (lore == null) {
            return;
        }
        // Every %datetime% placeholder in the template is replaced with the formatted server time.
        lore.add(plugin.getMessageManager().getRawMessage("item-mail-lore-sent-at")
                .replace("%datetime%", formatServerTime(timestampMillis)));
    }

    public void appendReturnedAtLore(List<String> lore, long timestampMillis) {
        if (lore == null) {
            return;
        }
        lore.add(plugin.getMessageManager().getRawMessage("item-mail-lore-returned-at")
                .replace("%datetime%", formatServerTime(timestampMillis)));
    }

    public String getAttachedMessage(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String message = meta.getPersistentDataContainer().get(attachedMessageKey, PersistentDataType.STRING);
        // Blank stored text counts as no message, which matches setAttachedMessage removing the
        // key when given blank input.
        return message == null || message.isBlank() ? null : message;
    }

    /**
     * Unlike the timestamp setters, this method writes the meta back to the item itself.
     */
    public void setAttachedMessage(ItemStack item, String message) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        if (message == null || message.isBlank()) {
            meta.getPersistentDataContainer().remove(attachedMessageKey);
        } else {
            meta.getPersistentDataContainer().set(attachedMessageKey, PersistentDataType.STRING, message);
        }
        item.setItemMeta(meta);
    }

    /**
     * Adds a heading, the wrapped message lines and a closing separator; nothing is added for a
     * null or blank message.
     */
    public void appendAttachedMessageLore(List<String> lore, String message) {
        if (lore == null || message == null || message.isBlank()) {
            return;
        }
        lore.add(plugin.getMessageManager().getRawMessage("item-mail-lore-message-heading"));
        lore.addAll(plugin.getLetterManager().wrapAttachedMailMessage(message));
        appendSeparatorLore(lore);
    }

    public String formatServerTime(long timestampMillis) {
        return formatServerTime(null, timestampMillis);
    }

    /**
     * The locale comes from the viewer through the message manager, and the viewer-less overload
     * passes null for it. The zone is always the JVM default, never the viewer's.
     */
    public String formatServerTime(Player viewer, long timestampMillis) {
        return formatTime(
                timestampMillis,
                plugin.getMessageManager().getJavaLocale(viewer),
                ZoneId.systemDefault());
    }

    /**
     * For example, with Locale.US and UTC, 0 formats as roughly "Jan 1, 1970, 12:00:00 AM"; the
     * exact punctuation depends on the JDK's locale data.
     */
    public static String formatTime(long timestampMillis, Locale locale, ZoneId zone) {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(locale)
                .format(Instant.ofEpochMilli(timestampMillis).atZone(zone));
    }
}
