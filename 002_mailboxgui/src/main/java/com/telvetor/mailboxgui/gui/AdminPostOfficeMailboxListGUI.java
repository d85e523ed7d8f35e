/*
 * Builds and reads back a paged 54-slot chest inventory that lists registered post office
 * mailboxes for an admin. open fetches the sorted mailbox list and clamps the requested page. It
 * fills up to 45 entry slots with chest items, each tagged with its mailbox id in persistent data,
 * and puts navigation and info items in the bottom row. The title ends in "current/total", so
 * isTitle and getPageFromTitle can later recognize the inventory and recover the zero-based page
 * from the title alone, and getMailboxId reads the id tag back from a clicked item. Every visible
 * string comes from the message manager for the viewing player, and each item passes through the
 * appearance manager by role.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.MailboxPhysicalStatus;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.PostOfficeMailbox;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AdminPostOfficeMailboxListGUI {
  /**
   * Six rows of nine: the first 45 slots (five rows) hold entries, and the last row, slots 45 to
   * 53, holds the controls.
   */
  private static final int INVENTORY_SIZE = 54;
  private static final int ENTRIES_PER_PAGE = 45;
  private static final String TITLE_SEPARATOR = " | ";
  /**
   * Matches the trailing "current/total" that buildTitle appends, allowing spaces around the
   * slash; the end anchor ties the match to the final numbers of the title.
   */
  private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

  private final MailboxGUIPlugin plugin;
  /**
   * Both isMailboxItem and getMailboxId look up this same key, so the name must match the one used
   * when entry items are created.
   */
  private final NamespacedKey mailboxIdKey;

  public AdminPostOfficeMailboxListGUI(MailboxGUIPlugin plugin) {
    this.plugin = plugin;
    this.mailboxIdKey = new NamespacedKey(plugin, "MailboxGUI_admin_postoffice_mailbox_id");
  }

  public void open(Player player, int page) {
    List<PostOfficeMailbox> mailboxes = plugin.getPostOfficeMailboxManager().getRegisteredMailboxesSorted();
    // An empty list gives ceil(0) = 0, raised to 1 so one empty page still opens; 46 mailboxes
    // give ceil(46/45) = 2 pages.
    int totalPages = Math.max(1, (int) Math.ceil(mailboxes.size() / (double) ENTRIES_PER_PAGE));
    // Out-of-range requests are pulled into range: page 5 with 2 total pages becomes 1, and -1
    // becomes 0.
    int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

    Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, buildTitle(player, clampedPage, totalPages));
    // With 46 mailboxes on page 1, start is 45 and end is min(90, 46) = 46, so a single entry
    // lands in slot 0.
    int start = clampedPage * ENTRIES_PER_PAGE;
    int end = Math.min(start + ENTRIES_PER_PAGE, mailboxes.size());
    int slot = 0;
    for (int index = start; index < end; index++) {
      inventory.setItem(slot, plugin.getGuiAppearanceManager().applyRole(player, "public-mailbox", createMailboxItem(player, mailboxes.get(index))));
      slot++;
    }

    // The whole bottom row gets filler first; slots 45, 48, 49 and 53 are then overwritten by
    // controls, and the other slots keep the filler.
    ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
    for (int fillerSlot = 45; fillerSlot <= 53; fillerSlot++) {
      inventory.setItem(fillerSlot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
    }

    // The enabled state and the appearance role both follow the clamped page, so the first page
    // shows the disabled dye variant.
    inventory.setItem(45, plugin.getGuiAppearanceManager().applyRole(player, clampedPage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(player, clampedPage > 0)));
    inventory.setItem(48, plugin.getGuiAppearanceManager().applyRole(player, "back", createBackButton(player)));
    inventory.setItem(49, plugin.getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, clampedPage, totalPages, mailboxes.size())));
    // Only the last page, clampedPage == totalPages - 1, gets the disabled next button; with a
    // single page both arrows are disabled.
    inventory.setItem(53, plugin.getGuiAppearanceManager().applyRole(player, clampedPage < totalPages - 1 ? "next-page" : "no-next-page", createNextButton(player, clampedPage < totalPages - 1)));

    player.openInventory(inventory);
  }

  /**
   * Compares against each locale's title base, so an inventory opened in another language than the
   * player's current one is still recognized; the separator must follow the base directly.
   */
  public boolean isTitle(String title) {
    if (title == null) {
      return false;
    }
    for (MailboxGUILocale locale : MailboxGUILocale.values()) {
      String localizedBase = getLocaleMessage(locale, "gui-admin-postoffice-mailbox-list-title");
      if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the zero-based page: a title ending "| 3/5" gives 2. A missing match, or digits too
   * large for an int, gives 0.
   */
  public int getPageFromTitle(String title) {
    if (title == null) {
      return 0;
    }
    Matcher matcher = PAGE_PATTERN.matcher(title);
    if (!matcher.find()) {
      return 0;
    }
    try {
      // The max keeps a title ending "0/5" at page 0 rather than -1.
      return Math.max(0, Integer.parseInt(matcher.group(1)) - 1);
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Filler, buttons and the info book carry no string under mailboxIdKey, so they all return false
   * here.
   */
  public boolean isMailboxItem(ItemStack item) {
    if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
      return false;
    }
    ItemMeta meta = item.getItemMeta();
    return meta != null && meta.getPersistentDataContainer().has(mailboxIdKey, PersistentDataType.STRING);
  }

  public String getMailboxId(ItemStack item) {
    if (!isMailboxItem(item)) {
      return null;
    }
    ItemMeta meta = item.getItemMeta();
    if (meta == null) {
      return null;
    }
    return meta.getPersistentDataContainer().get(mailboxIdKey, PersistentDataType.STRING);
  }

  /**
   * This format must stay in step with PAGE_PATTERN and isTitle: the localized base, the
   * separator, the one-based page, a slash and the total.
   */
  private String buildTitle(Player player, int page, int totalPages) {
    return plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-list-title")
        + TITLE_SEPARATOR
        + (page + 1)
        + "/"
        + totalPages;
  }

  private ItemStack createMailboxItem(Player player, PostOfficeMailbox mailbox) {
    int mailboxNumber = plugin.getPostOfficeMailboxManager().getMailboxNumber(mailbox);
    MailboxPhysicalStatus physicalStatus = plugin.getPostOfficeMailboxManager().getPhysicalStatus(mailbox);
    // The remote-server status is checked first; any other status picks the loaded or unloaded
    // text through isLoaded.
    String statusText = plugin.getMessageManager().getRawMessage(
        player,
        physicalStatus == MailboxPhysicalStatus.REMOTE_SERVER
            ? "mailbox-status-remote-server"
            : physicalStatus.isLoaded() ? "mailbox-status-loaded" : "mailbox-status-unloaded"
    );
    ItemStack item = new ItemStack(Material.CHEST);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-name")
          .replace("%postofficename%", mailbox.getPostOfficeName())
          .replace("%number%", String.valueOf(mailboxNumber)));
      List<String> lore = new ArrayList<String>();
      lore.add(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-lore-1")
          .replace("%postofficename%", mailbox.getPostOfficeName()));
      // The server line is added only when a network bridge exists and is enabled, so the lore has
      // either five or six lines.
      if (isNetworkModeEnabled()) {
        lore.add(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-lore-server")
            .replace("%server%", formatServerName(player, mailbox.getServerDisplayName(), physicalStatus)));
      }
      lore.add(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-lore-2")
          .replace("%world%", formatWorldName(player, mailbox.getChestWorldName())));
      lore.add(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-lore-3")
          .replace("%status%", statusText));
      lore.add(plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-entry-lore-remove"));
      meta.setLore(lore);
      // This id is what getMailboxId returns when the item is clicked.
      meta.getPersistentDataContainer().set(mailboxIdKey, PersistentDataType.STRING, mailbox.getId());
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      item.setItemMeta(meta);
    }
    return item;
  }

  private ItemStack createPreviousButton(Player player, boolean enabled) {
    if (!enabled) {
      return createItem(Material.GRAY_DYE, plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-name"), List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-lore-1")));
    }
    return createItem(Material.ARROW, plugin.getMessageManager().getRawMessage(player, "gui-common-previous-name"), List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-previous-lore-1")));
  }

  private ItemStack createNextButton(Player player, boolean enabled) {
    if (!enabled) {
      return createItem(Material.GRAY_DYE, plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-name"), List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-lore-1")));
    }
    return createItem(Material.ARROW, plugin.getMessageManager().getRawMessage(player, "gui-common-next-name"), List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-next-lore-1")));
  }

  private ItemStack createBackButton(Player player) {
    return createItem(
        Material.BARRIER,
        plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
        List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
    );
  }

  /**
   * Shows the one-based page, the total page count and the full count of registered mailboxes, not
   * just those on this page.
   */
  private ItemStack createInfoItem(Player player, int page, int totalPages, int totalMailboxes) {
    return createItem(
        Material.BOOK,
        plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-info-name"),
        List.of(
            plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                .replace("%current%", String.valueOf(page + 1))
                .replace("%total%", String.valueOf(totalPages)),
            plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-info-lore-2")
                .replace("%count%", String.valueOf(totalMailboxes))
        )
    );
  }

  /**
   * A non-blank display name wins; otherwise a remote mailbox shows the remote-server status text
   * and a local one shows the gui-common-local message.
   */
  private String formatServerName(Player player, String serverDisplayName, MailboxPhysicalStatus physicalStatus) {
    if (serverDisplayName != null && !serverDisplayName.isBlank()) {
      return serverDisplayName;
    }
    return physicalStatus == MailboxPhysicalStatus.REMOTE_SERVER
        ? plugin.getMessageManager().getRawMessage(player, "mailbox-status-remote-server")
        : plugin.getMessageManager().getRawMessage(player, "gui-common-local", "Local");
  }

  private boolean isNetworkModeEnabled() {
    return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
  }

  /**
   * A null or blank world name is shown as the localized unknown text instead of an empty
   * placeholder.
   */
  private String formatWorldName(Player player, String worldName) {
    if (worldName == null || worldName.isBlank()) {
      return plugin.getMessageManager().getRawMessage(player, "gui-common-unknown");
    }
    return worldName;
  }

  /**
   * Reads the key under the "messages." prefix of the given locale's config. If that config is
   * missing or lacks the key, it falls back to getRawMessage without a player, and the result is
   * colorized before isTitle compares it with titles.
   */
  private String getLocaleMessage(MailboxGUILocale locale, String key) {
    YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
    String value = config != null ? config.getString("messages." + key) : null;
    if (value == null) {
      value = plugin.getMessageManager().getRawMessage(key);
    }
    return plugin.getMessageManager().colorize(value);
  }

  /**
   * A null lore leaves the lore unset. If the item has no meta, a plain item of the material is
   * returned without a name.
   */
  private ItemStack createItem(Material material, String name, List<String> lore) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      if (lore != null) {
        meta.setLore(lore);
      }
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      item.setItemMeta(meta);
    }
    return item;
  }
}
