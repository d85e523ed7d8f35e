/*
 * Routes Bukkit inventory clicks, drags and closes for the plugin's mailbox menus to the plugin's
 * managers, and locks most player actions while a book-letter draft is active.
 * onMainInventoryClick works out which menu is open, either from the top inventory's
 * MailboxGuiHolder type or by comparing the view title with the title each GUI class builds for
 * the clicking player, and hands the click to one private handler per menu. Each handler cancels
 * what must not move items, maps the raw slot to a control and calls a manager, which usually
 * reopens the next menu. The close and drag listeners each match one menu on their own and then
 * finalize its session or block the drag. The listener keeps no per-player state of its own:
 * everything is read from and written to managers reached through the plugin, and inbox menus call
 * beginInternalTransition right before opening another inbox menu.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.AdminExpirationModeGUI;
import com.telvetor.mailboxgui.gui.AdminInboxPackageActionGUI;
import com.telvetor.mailboxgui.gui.AdminInboxTargetGUI;
import com.telvetor.mailboxgui.gui.AdminInboxViewGUI;
import com.telvetor.mailboxgui.gui.AdminLetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.AdminMailAudienceGUI;
import com.telvetor.mailboxgui.gui.AdminPackageComposeGUI;
import com.telvetor.mailboxgui.gui.AdminPostOfficeMailboxListGUI;
import com.telvetor.mailboxgui.gui.AdminRegisteredMailboxDetailGUI;
import com.telvetor.mailboxgui.gui.AdminRegisteredMailboxTargetGUI;
import com.telvetor.mailboxgui.gui.AdminSendMailGUI;
import com.telvetor.mailboxgui.gui.InboxFilterGUI;
import com.telvetor.mailboxgui.gui.InboxGUI;
import com.telvetor.mailboxgui.gui.LetterTargetGUI;
import com.telvetor.mailboxgui.gui.LetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.MainMailboxGUI;
import com.telvetor.mailboxgui.gui.MoneyTargetGUI;
import com.telvetor.mailboxgui.gui.PackageComposeGUI;
import com.telvetor.mailboxgui.gui.PackageTargetGUI;
import com.telvetor.mailboxgui.gui.PlayerMailboxManageGUI;
import com.telvetor.mailboxgui.gui.PlayerUnregisterMenuGUI;
import com.telvetor.mailboxgui.gui.SendMailMenuGUI;
import com.telvetor.mailboxgui.gui.SharedAdminInboxFilterGUI;
import com.telvetor.mailboxgui.gui.SharedAdminInboxGUI;
import com.telvetor.mailboxgui.manager.AdminInboxManager;
import com.telvetor.mailboxgui.manager.AdminInboxSessionManager;
import com.telvetor.mailboxgui.manager.InboxSessionManager;
import com.telvetor.mailboxgui.manager.MailboxMutationService;
import com.telvetor.mailboxgui.manager.TypedRecipientInputManager;
import com.telvetor.mailboxgui.model.AdminInboxFilterType;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.AdminMailAudience;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.LetterComposeType;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.model.PackageComposeSession;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit Listener; every per-player state it reads or changes lives in the
 * plugin's managers, so one instance serves all players.
 */
public class MailboxGUIListener implements Listener {

    // Main menu slots
    private static final int MAIN_INBOX_SLOT = 12;
    /**
     * Raw slots in the main menu's top inventory. Slot 12 opens the direct inbox at page 0 and
     * slot 14 hands off to the compose router. Both are compared only after the click has been
     * confirmed to be in the top inventory.
     */
    private static final int MAIN_SENDMAIL_SLOT = 14;

    // Sendmail Menu slots
    private static final int SENDMAIL_LETTER_SLOT = 11;
    private static final int SENDMAIL_PACKAGE_SLOT = 13;
    private static final int SENDMAIL_MONEY_SLOT = 15;
    private static final int SENDMAIL_NO_ECONOMY_LETTER_SLOT = 12;
    private static final int SENDMAIL_NO_ECONOMY_PACKAGE_SLOT = 14;
    /**
     * Back button of the player send-mail menu. The letter, package and money slots are not fixed
     * here; they are asked from SendMailMenuGUI.getSlot at click time because their positions
     * depend on the resolved send capability.
     */
    private static final int SENDMAIL_BACK_SLOT = 22;

    // Inbox controls row
    private static final int INBOX_CONTROL_FIRST_SLOT = 45;
    /**
     * Bounds of the bottom control row of a six-row (54-slot) inbox: 45 is previous page, 53 is
     * next page and 48 closes. The mail area ends at 44, so the control row and the mail slots
     * never overlap.
     */
    private static final int INBOX_CONTROL_LAST_SLOT = 53;

    /**
     * Single entry point to every manager. Some getters are null-checked at their call sites
     * (network bridge, session managers, NPC manager, check manager, network access manager)
     * because those managers may be absent.
     */
    private final MailboxGUIPlugin plugin;

    public MailboxGUIListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * True only when the inventory exists and its holder is a MailboxGuiHolder of the given type.
     * A holder match does not depend on title text, so it keeps working for menus whose titles are
     * translated or carry page numbers; menus without such a holder can only be matched by title.
     */
    private boolean isHolderType(Inventory inventory, MailboxGuiHolder.GuiType guiType) {
        return inventory != null && inventory.getHolder() instanceof MailboxGuiHolder holder
                && holder.getGuiType() == guiType;
    }

    /**
     * The admin draft handler gets the first chance at the edit, and when it reports the event as
     * its own, the player draft handler is skipped, so one edit updates at most one of the two
     * draft kinds. Edits already cancelled by other listeners never arrive here.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerEditBook(PlayerEditBookEvent event) {
        if (plugin.getServerLetterManager().handleAdminBookDraftEdit(event)) {
            return;
        }
        plugin.getLetterManager().handleBookDraftEdit(event);
    }

    /**
     * Runs at LOWEST so the cleanup happens before other quit listeners. It drops both draft
     * kinds, the command-letter compose flag, both inbox sessions and any open admin package
     * action. The two session managers are null-checked because they may not exist.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }

        plugin.getServerLetterManager().cleanupAdminBookDraft(event.getPlayer());
        plugin.getLetterManager().cleanupPlayerBookDraft(event.getPlayer());
        plugin.getLetterManager().clearCommandLetterCompose(event.getPlayer().getUniqueId());
        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().disconnect(event.getPlayer());
        }
        if (plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().disconnect(event.getPlayer());
        }
        plugin.getAdminManager().clearInboxPackageAction(event.getPlayer());
    }

    /**
     * While an admin has a package action open, drops are cancelled silently, so items taken from
     * the viewed package can't be thrown out. Otherwise an active book draft cancels the drop and
     * shows the lock message. HIGHEST lets this decision override listeners that run earlier.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (plugin.getAdminManager().hasInboxPackageAction(player)) {
            event.setCancelled(true);
            return;
        }
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Same two rules as for dropping: an open admin package action blocks the hand swap silently,
     * and an active book draft blocks it with the lock message, so the draft book can't be moved
     * into the off hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (plugin.getAdminManager().hasInboxPackageAction(player)) {
            event.setCancelled(true);
            return;
        }
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Keeps the selected hotbar slot fixed during a draft, so the item in the main hand stays the
     * one checked by onBookDraftInteract as the draft book.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftHeldSlotChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Any drag in any inventory view is blocked while the clicking player has a draft active,
     * whatever slots the drag covers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only main-hand interactions are judged, so the off-hand copy of the same click is ignored
     * and the lock message is not sent twice. With no draft active the event is left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        if (!isAnyBookDraftActive(player)) {
            return;
        }

        ItemStack handItem = player.getInventory().getItemInMainHand();
        boolean holdingDraftBook = plugin.getLetterManager().isPlayerBookDraftItem(handItem)
                || plugin.getServerLetterManager().isAdminBookDraftItem(handItem);
        boolean rightClick = event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK;

        // A right-click while holding either draft book denies use of the clicked block but allows
        // use of the held item, so the book can still be opened for editing while chests, doors
        // and the like do not react.
        if (holdingDraftBook && rightClick) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.ALLOW);
            return;
        }

        // Every other interaction during a draft, including left-clicks and right-clicks with a
        // different item in hand, is cancelled and the player is told to use the book.
        event.setCancelled(true);
        sendBookDraftLockedMessage(player);
    }

    /**
     * Entity interactions, block breaking, block placing and hitting entities are all blocked the
     * same way while a draft is active; each one goes through protectActiveBookDraft, which also
     * sends the lock message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftEntityInteract(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only damage dealt by a player is checked; damage from other sources, or damage taken by a
     * drafting player, passes through.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookDraftDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (protectActiveBookDraft(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Dispatches every inventory click. The draft lock goes first and cancels any click in any
     * view. The network bridge then gets the first chance at views it owns. After that the first
     * matching branch in the chain wins, so the order of branches matters wherever two checks
     * could match the same view. A click that matches no branch is left untouched.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMainInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && protectActiveBookDraft(player)) {
            event.setCancelled(true);
            return;
        }
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().handleOwnedAdminNetworkInventoryClick(event)) {
            return;
        }

        // Views without a readable title can't be matched by the title-based branches, so they end
        // here before any GUI object is built.
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null) {
            return;
        }

        // The GUI objects are created fresh on every click only to compute the title the player
        // would see. The title is built per player, which suggests it can differ between players.
        if (event.getWhoClicked() instanceof Player player
                && title.equals(new MainMailboxGUI(plugin).getTitle(player))) {
            handleMainMenuClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new SendMailMenuGUI(plugin).getTitle(player))) {
            handleSendMailMenuClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new LetterTypeSelectionGUI(plugin).getTitle(player))) {
            handleLetterTypeSelectionClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new PlayerUnregisterMenuGUI(plugin).getTitle(player))) {
            handlePlayerUnregisterMenuClick(event);
        } else if (new PlayerMailboxManageGUI(plugin).isTitle(title)) {
            handlePlayerMailboxManageClick(event);
        } else if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX_FILTER)) {
            handleSharedAdminInboxFilterClick(event);
        } else if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER)
                || (event.getWhoClicked() instanceof Player player
                        && new InboxFilterGUI(plugin).isTitle(title, player))) {
            handleInboxFilterClick(event);
        } else if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK)) {
            handleInboxCheckViewClick(event);
        } else if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX)
                || plugin.getInboxManager().getInboxGUI().isInboxTitle(title)) {
            handleInboxClick(event);
        } else if (plugin.getLetterManager().getTargetGUI().isTitle(title)) {
            handleLetterTargetClick(event);
        } else if (plugin.getMoneyMailManager().getTargetGUI().isTitle(title)) {
            handleMoneyTargetClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getMoneyMailManager().getMessageModeGUI().getTitle(player))) {
            handleMoneyMessageModeClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getAdminToolsGUI().getTitle(player))) {
            handleAdminToolsClick(event);
        } else if (plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().handleAdminNetworkInventoryClick(event, title)) {
            return;
        } else if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX)) {
            handleSharedAdminInboxClick(event);
        } else if (event.getWhoClicked() instanceof Player player && title.equals(plugin.getAdminManager()
                .getReturnedCodCleanupConfirmGUI().getTitle(player))) {
            handleReturnedCodCleanupConfirmClick(event);
        } else if (event.getWhoClicked() instanceof Player player && title.equals(plugin.getAdminManager()
                .getSharedAdminInboxClearConfirmGUI().getTitle(player))) {
            handleSharedAdminInboxClearConfirmClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new AdminSendMailGUI().getTitle(player))) {
            handleAdminSendMailClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new AdminExpirationModeGUI(plugin).getTitle(player))) {
            handleAdminExpirationModeClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new AdminLetterTypeSelectionGUI(plugin).getTitle(player))) {
            handleAdminLetterTypeSelectionClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getAdminPostOfficeGUI().getTitle(player))) {
            handleAdminPostOfficeClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getAdminPostOfficeMailboxGUI().getTitle(player))) {
            handleAdminPostOfficeMailboxClick(event);
        } else if (plugin.getAdminManager().getAdminPostOfficeMailboxListGUI().isTitle(title)) {
            handleAdminPostOfficeMailboxListClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getAdminNpcToolsGUI().getTitle(player))) {
            handleAdminNpcToolsClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && (title.equals(new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.LETTER).getTitle(player))
                        || title.equals(new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.PACKAGE).getTitle(player))
                        || title.equals(new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.MONEY).getTitle(player)))) {
            handleAdminAudienceClick(event);
        } else if (plugin.getAdminManager().getTargetGUI().isTitle(title)) {
            handleAdminInboxTargetClick(event);
        } else if (plugin.getAdminManager().getRegisteredMailboxTargetGUI().isTitle(title)) {
            handleRegisteredMailboxTargetClick(event);
        } else if (plugin.getAdminManager().getInboxViewGUI().isViewTitle(title)) {
            handleAdminInboxViewClick(event);
        } else if (plugin.getAdminManager().getPackageActionGUI().isTitle(title)) {
            handleAdminInboxPackageActionClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getInboxClearConfirmGUI().getTitle(player))) {
            handleAdminInboxClearConfirmClick(event);
        } else if (plugin.getAdminManager().getRegisteredMailboxDetailGUI().isTitle(title)) {
            handleRegisteredMailboxDetailClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getAdminManager().getRegisteredMailboxRemoveConfirmGUI().getTitle(player))) {
            handleRegisteredMailboxRemoveConfirmClick(event);
        } else if (plugin.getPackageManager().getTargetGUI().isTitle(title)) {
            handlePackageTargetClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new PackageComposeGUI(plugin).getTitle(player))) {
            handlePackageComposeClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(plugin.getPackageManager().getReceiveGUI().getTitle(player))) {
            if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                    MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK)) {
                handleReadOnlyPackageCheckClick(event);
            } else {
                handlePackageReceiveClick(event);
            }
        } else if (event.getWhoClicked() instanceof Player player
                && plugin.getPackageManager().getPreviewGUI().isTitle(title, player)) {
            handlePackagePreviewClick(event);
        } else if (event.getWhoClicked() instanceof Player player
                && title.equals(new AdminPackageComposeGUI().getTitle(player))) {
            handleAdminPackageComposeClick(event);
        }
    }

    /**
     * Three fixed buttons. Selection mode starts the world-click unregister mode, closes the menu
     * and prompts in chat; manage opens the mailbox list at page 0 with a sound; close shuts the
     * menu. Every click here is cancelled first.
     */
    private void handlePlayerUnregisterMenuClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getRawSlot() == PlayerUnregisterMenuGUI.SELECTION_MODE_SLOT) {
            plugin.getMailboxManager().startUnregisterMode(player);
            player.closeInventory();
            player.sendMessage(plugin.getMessageManager().getMessage(player, "unregister-prompt"));
            return;
        }

        if (event.getRawSlot() == PlayerUnregisterMenuGUI.MANAGE_MAILBOXES_SLOT) {
            new PlayerMailboxManageGUI(plugin).open(player, 0);
            plugin.getSoundManager().play(player, "selector-open");
            return;
        }

        if (event.getRawSlot() == PlayerUnregisterMenuGUI.CLOSE_SLOT) {
            player.closeInventory();
        }
    }

    /**
     * Pages the player's own mailbox list and unregisters a mailbox on right-click. The current
     * page is parsed from the title, and the previous/next buttons pass page minus or plus one to
     * gui.open. A left-click on a mailbox item does nothing.
     */
    private void handlePlayerMailboxManageClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        PlayerMailboxManageGUI gui = new PlayerMailboxManageGUI(plugin);
        int currentPage = gui.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));

        if (event.getRawSlot() == 45) {
            gui.open(player, currentPage - 1);
            return;
        }

        if (event.getRawSlot() == 53) {
            gui.open(player, currentPage + 1);
            return;
        }

        if (event.getRawSlot() == 48) {
            new PlayerUnregisterMenuGUI(plugin).open(player);
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (!gui.isMailboxItem(clicked)) {
            return;
        }

        if (!event.isRightClick()) {
            return;
        }

        // The list item carries the mailbox's index; an item without one is ignored rather than
        // guessed.
        Integer mailboxIndex = gui.getMailboxIndex(clicked);
        if (mailboxIndex == null) {
            return;
        }

        boolean removed = plugin.getMailboxManager().unregisterMailboxAtIndex(player, mailboxIndex);
        if (!removed) {
            return;
        }

        // Once the last mailbox is gone the menu closes instead of redrawing an empty list;
        // otherwise the same page is reopened so the removed entry disappears.
        if (!plugin.getMailboxManager().hasRegisteredMailbox(player.getUniqueId())) {
            player.closeInventory();
            return;
        }

        gui.open(player, currentPage);
    }

    /**
     * Clicks in the player's own inventory (raw slot at or past the top size) and clicks on empty
     * slots do nothing. Every click is cancelled first, so nothing can be moved while the menu is
     * open.
     */
    private void handleMainMenuClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        if (rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        switch (rawSlot) {
            case MAIN_INBOX_SLOT -> {
                plugin.getInboxManager().openDirectInbox(player, 0);
            }
            case MAIN_SENDMAIL_SLOT -> {
                plugin.getMailComposeRouter().openPlayerCompose(player);
            }
            default -> {
            }
        }
    }


    /**
     * Chooses between a classic (paper) letter and a book letter. The send route depends on
     * whether the compose began from the letter command or from the GUI, and the last argument to
     * isLetterAvailable is false for the classic letter and true for the book letter.
     */
    private void handleLetterTypeSelectionClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        if (rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        // If the classic letter is not available on the chosen route, the player gets a specific
        // message and no compose starts.
        if (rawSlot == LetterTypeSelectionGUI.CLASSIC_LETTER_SLOT) {
            if (!plugin.getMailSendCapabilityResolver().isLetterAvailable(player,
                    plugin.getLetterManager().isCommandLetterCompose(player.getUniqueId())
                            ? MailSendRoute.PLAYER_LETTER_COMMAND : MailSendRoute.PLAYER_GUI, false)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "paper-letter-sending-unavailable"));
                return;
            }
            plugin.getLetterManager().startClassicLetterCompose(player);
            return;
        }

        if (rawSlot == LetterTypeSelectionGUI.BOOK_LETTER_SLOT) {
            if (!plugin.getMailSendCapabilityResolver().isLetterAvailable(player,
                    plugin.getLetterManager().isCommandLetterCompose(player.getUniqueId())
                            ? MailSendRoute.PLAYER_LETTER_COMMAND : MailSendRoute.PLAYER_GUI, true)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-sending-unavailable"));
                return;
            }
            plugin.getLetterManager().startBookLetterCompose(player);
            return;
        }

        // Back drops the pending letter type before leaving, so a later letter flow does not reuse
        // it, and then returns to wherever the compose started.
        if (rawSlot == LetterTypeSelectionGUI.BACK_SLOT) {
            plugin.getLetterManager().clearPendingLetterType(player.getUniqueId());
            returnToPlayerComposeOrigin(player);
        }
    }

    /**
     * Handles the player send-mail menu. The capability is resolved on every click and the three
     * slot positions come from SendMailMenuGUI.getSlot with that capability, so the checks follow
     * whichever layout the current capability produces.
     */
    private void handleSendMailMenuClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        if (rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player,
                MailSendRoute.PLAYER_GUI);
        SendMailMenuGUI sendMailMenuGUI = new SendMailMenuGUI(plugin);
        int letterSlot = sendMailMenuGUI.getSlot(MailSendType.LETTER, capability);
        int packageSlot = sendMailMenuGUI.getSlot(MailSendType.PACKAGE, capability);
        int moneySlot = sendMailMenuGUI.getSlot(MailSendType.MONEY_MAIL, capability);

        // Each type button checks availability again before starting, so a type that became
        // unavailable after the menu was drawn is refused with its own message instead of starting
        // a compose.
        if (rawSlot == letterSlot) {
            if (!capability.isAvailable(MailSendType.LETTER)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-sending-unavailable"));
                return;
            }
            // Marks the transition only for redesigned inbox sessions, right before the compose
            // flow replaces this menu.
            markRedesignedInboxInternalTransition(player);
            plugin.getLetterManager().startLetterCompose(player);
            return;
        }

        if (rawSlot == packageSlot) {
            if (!capability.isAvailable(MailSendType.PACKAGE)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-sending-unavailable"));
                return;
            }
            markRedesignedInboxInternalTransition(player);
            plugin.getPackageManager().openTargetSelection(player);
            return;
        }

        if (rawSlot == moneySlot) {
            if (!capability.isAvailable(MailSendType.MONEY_MAIL)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-sending-unavailable"));
                return;
            }
            markRedesignedInboxInternalTransition(player);
            plugin.getMoneyMailManager().openTargetSelection(player, 0);
            return;
        }

        // Back returns to the inbox at page 0. A redesigned session first has its filter reset to
        // BY_DATE (resetting the page too) and reopens the redesigned inbox; otherwise the direct
        // inbox is opened. Both paths mark an internal transition first.
        if (rawSlot == SENDMAIL_BACK_SLOT) {
            InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
            if (session != null && session.isRedesigned()) {
                plugin.getInboxSessionManager().setFilterAndResetPage(player.getUniqueId(), InboxFilterType.BY_DATE);
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                plugin.getInboxManager().openInbox(player, 0);
            } else {
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                plugin.getInboxManager().openDirectInbox(player, 0);
            }
        }
    }

    /**
     * Calls beginInternalTransition only when the player has a redesigned inbox session; the
     * layout without a holder gets no marker.
     */
    private void markRedesignedInboxInternalTransition(Player player) {
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        if (session != null && session.isRedesigned()) {
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        }
    }

    /**
     * Leaves a player compose flow by the first matching exit. A command-started compose clears
     * its pending type and command flag and just closes the menu. A redesigned session goes back
     * to the inbox sorted BY_DATE at page 0. Otherwise the send-mail menu reopens when more than
     * one mail type is available, for example letter and package, and with a single type the
     * player goes straight back to the direct inbox, since a menu with one choice would add
     * nothing.
     */
    private void returnToPlayerComposeOrigin(Player player) {
        if (plugin.getLetterManager().isCommandLetterCompose(player.getUniqueId())) {
            plugin.getLetterManager().clearPendingLetterType(player.getUniqueId());
            plugin.getLetterManager().clearCommandLetterCompose(player.getUniqueId());
            player.closeInventory();
            return;
        }

        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        if (session != null && session.isRedesigned()) {
            plugin.getInboxSessionManager().setFilterAndResetPage(player.getUniqueId(), InboxFilterType.BY_DATE);
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, 0);
            return;
        }

        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player,
                MailSendRoute.PLAYER_GUI);
        if (capability.availableTypeCount() > 1) {
            new SendMailMenuGUI(plugin).open(player, capability);
        } else {
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            plugin.getInboxManager().openDirectInbox(player, 0);
        }
    }

    /**
     * Handles both inbox layouts. Unlike most handlers it does not cancel every click up front:
     * clicks in the top inventory are cancelled, while clicks in the player's own inventory are
     * allowed except those that could push items into the inbox.
     */
    private void handleInboxClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();
        ClickType click = event.getClick();
        InboxGUI inboxGUI = plugin.getInboxManager().getInboxGUI();

        // The page is read from the title for both layouts. For the redesigned layout the session
        // is then ensured at that page, so the session's slot-to-mail map can be used below.
        int currentPage = inboxGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));
        boolean redesigned = isHolderType(top, MailboxGuiHolder.GuiType.PLAYER_INBOX);
        if (redesigned) {
            plugin.getInboxManager().ensureRedesignedSession(player, currentPage);
        }

        // The redesigned layout reserves its top slots for the compose and filter buttons, so its
        // mail area starts at REDESIGNED_FIRST_MAIL_SLOT; the layout without a holder uses every
        // slot from 0 through 44.
        int firstMailSlot = redesigned ? InboxGUI.REDESIGNED_FIRST_MAIL_SLOT : 0;
        int lastMailSlot = 44;

        // A double-click collect gathers matching items from the whole view, top inventory
        // included, so it is cancelled wherever it starts.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        if (rawSlot < top.getSize()) {
            event.setCancelled(true);

            // The compose button only works when an item is shown in it and at least one mail type
            // can be sent from the GUI; otherwise the player is told nothing can be sent.
            if (redesigned && rawSlot == InboxGUI.REDESIGNED_COMPOSE_SLOT) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) {
                    return;
                }
                if (!plugin.getMailSendCapabilityResolver().hasAnyAvailableMailType(
                        player, MailSendRoute.PLAYER_GUI)) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-sending-options-unavailable"));
                    return;
                }
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                plugin.getMailComposeRouter().openPlayerCompose(player);
                return;
            }

            // The filter button opens the filter selection, marking the transition first.
            if (redesigned && rawSlot == InboxGUI.REDESIGNED_FILTER_SLOT) {
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                plugin.getInboxManager().openFilterSelection(player);
                return;
            }

            if (rawSlot >= firstMailSlot && rawSlot <= lastMailSlot) {
                ItemStack clicked = event.getCurrentItem();
                // The mail id comes first from the session's slot map and only then from the
                // item's metadata, and the metadata is read only when the slot holds a real item.
                // With no id the click ends here, still cancelled.
                String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                if (mailId == null && clicked != null && !clicked.getType().isAir()) {
                    mailId = plugin.getMailMetadataManager().getMailId(clicked);
                }
                if (mailId == null) {
                    return;
                }
                // A shift-right on mail that may be deleted while restricted is handled before any
                // per-type action; when that helper takes the click, nothing else runs.
                if (handleRestrictedMailDelete(player, player.getUniqueId(), mailId, click, currentPage, false)) {
                    return;
                }

                // Book letters: left-click reads the letter, shift-left takes it into the
                // inventory, and any right-click deletes it. SHIFT_LEFT is tested before
                // isRightClick, and a SHIFT_RIGHT that the restricted-delete helper did not take
                // falls through to delete.
                if (plugin.getLetterManager().isBookLetterItem(clicked)) {
                    event.setCancelled(true);

                    if (click == ClickType.LEFT) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS) {
                            if (isMailRestrictedOnThisBackend(player, result.item())) {
                                return;
                            }
                            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                            plugin.getLetterManager().readBookLetter(player, result.item(), currentPage);
                        }
                        return;
                    }

                    // The mail is removed from the mailbox only when takeLetterItem reports the
                    // item was given, so a failed hand-over keeps the mail in place.
                    if (click == ClickType.SHIFT_LEFT) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS
                                && !isMailRestrictedOnThisBackend(player, result.item())
                                && plugin.getLetterManager().takeLetterItem(player, result.item())) {
                            plugin.getMailboxMutationService().removeMailById(
                                    player.getUniqueId(), mailId, InternalMailType.BOOK_LETTER, "book_letter_take");
                            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                            plugin.getInboxManager().openInbox(player, currentPage);
                        }
                        return;
                    }

                    // Delete is refused only when the lookup succeeds and shows the mail
                    // restricted on this backend; in that case isMailRestrictedOnThisBackend has
                    // already sent the restriction message.
                    if (click.isRightClick()) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS
                                && isMailRestrictedOnThisBackend(player, result.item())) {
                            return;
                        }
                        plugin.getMailboxMutationService().removeMailById(
                                player.getUniqueId(), mailId, InternalMailType.BOOK_LETTER, "book_letter_delete");
                        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                        plugin.getInboxManager().openInbox(player, currentPage);
                    }

                    return;
                }

                // Paper letters follow the same click scheme as book letters, except that
                // left-click starts a reply compose with the current page instead of opening a
                // reader.
                if (plugin.getLetterManager().isLetterItem(clicked)) {
                    event.setCancelled(true);

                    if (click == ClickType.LEFT) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS) {
                            if (isMailRestrictedOnThisBackend(player, result.item())) {
                                return;
                            }
                            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                            plugin.getLetterManager().startReplyCompose(player, result.item(), currentPage);
                        }
                        return;
                    }

                    if (click == ClickType.SHIFT_LEFT) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS
                                && !isMailRestrictedOnThisBackend(player, result.item())
                                && plugin.getLetterManager().takeLetterItem(player, result.item())) {
                            plugin.getMailboxMutationService().removeMailById(
                                    player.getUniqueId(), mailId, InternalMailType.PAPER_LETTER, "letter_take");
                            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                            plugin.getInboxManager().openInbox(player, currentPage);
                        }
                        return;
                    }

                    if (click.isRightClick()) {
                        MailboxMutationService.MutationResult result =
                                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                        if (result.status() == MailboxMutationService.Status.SUCCESS
                                && isMailRestrictedOnThisBackend(player, result.item())) {
                            return;
                        }
                        plugin.getMailboxMutationService().removeMailById(
                                player.getUniqueId(), mailId, InternalMailType.PAPER_LETTER, "letter_delete");
                        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                        plugin.getInboxManager().openInbox(player, currentPage);
                    }

                    return;
                }

                // Money mail is claimed on any click. A separate lookup first checks the backend
                // restriction, and the inbox is redrawn only after a successful claim, so a failed
                // claim leaves the view as it was.
                if (plugin.getMoneyMailManager().isMoneyItem(clicked)) {
                    event.setCancelled(true);

                    MailboxMutationService.MutationResult accessResult =
                            plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                    if (accessResult.status() == MailboxMutationService.Status.SUCCESS
                            && isMailRestrictedOnThisBackend(player, accessResult.item())) {
                        return;
                    }
                    MailboxMutationService.MutationResult result =
                            plugin.getMailboxMutationService().claimMoneyMailById(player.getUniqueId(), mailId, player);
                    if (result.status() == MailboxMutationService.Status.SUCCESS) {
                        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                        plugin.getInboxManager().openInbox(player, currentPage);
                    }
                    return;
                }

                // A restricted package placeholder is checked before the package test, so clicking
                // it only explains the restriction and never opens a package.
                if (plugin.getPackageManager().isRestrictedPackagePlaceholder(clicked)) {
                    event.setCancelled(true);
                    plugin.getPackageManager().sendRestrictedPackagePlaceholderMessage(player, clicked);
                    return;
                }

                // Packages open in the package view together with the page and mail id, which the
                // package manager keeps so it can return to the same inbox page.
                if (plugin.getPackageManager().isPackageItem(clicked)) {
                    event.setCancelled(true);
                    MailboxMutationService.MutationResult result =
                            plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
                    if (result.status() == MailboxMutationService.Status.SUCCESS
                            && isMailRestrictedOnThisBackend(player, result.item())) {
                        return;
                    }
                    plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                    plugin.getPackageManager().openPackageFromInbox(player, clicked, currentPage, mailId);
                    return;
                }
            }

            // Control row: previous and next pass page minus or plus one to openInbox, and 48
            // closes. Only slots showing an item with meta react, so empty filler positions do
            // nothing.
            if (rawSlot >= INBOX_CONTROL_FIRST_SLOT && rawSlot <= INBOX_CONTROL_LAST_SLOT) {
                event.setCancelled(true);

                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType().isAir() || !clicked.hasItemMeta()) {
                    return;
                }
                ItemMeta meta = clicked.getItemMeta();
                if (meta == null) {
                    return;
                }

                if (rawSlot == INBOX_CONTROL_FIRST_SLOT) {
                    plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                    plugin.getInboxManager().openInbox(player, currentPage - 1);
                } else if (rawSlot == INBOX_CONTROL_LAST_SLOT) {
                    plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                    plugin.getInboxManager().openInbox(player, currentPage + 1);
                } else if (rawSlot == 48) {
                    player.closeInventory();
                }
                return;
            }

            if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
                event.setCancelled(true);
                return;
            }

            if (action == InventoryAction.PLACE_ALL
                    || action == InventoryAction.PLACE_ONE
                    || action == InventoryAction.PLACE_SOME
                    || action == InventoryAction.SWAP_WITH_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }

        // In the player's own inventory, number-key hotbar swaps and shift-click transfers are
        // blocked, because either could move items into the inbox; plain rearranging stays
        // allowed.
        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            event.setCancelled(true);
        }
    }

    /**
     * Read-only inbox view. Every click is cancelled and the page comes from the holder rather
     * than the title. Navigation uses 45, 53 and 48 as in the normal inbox.
     */
    private void handleInboxCheckViewClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        if (rawSlot >= top.getSize()) {
            return;
        }

        int currentPage = 0;
        if (top.getHolder() instanceof MailboxGuiHolder holder) {
            currentPage = holder.getPage();
        }

        if (rawSlot == 45) {
            plugin.getMailboxCheckManager().openCheckInbox(player, currentPage - 1);
            return;
        }
        if (rawSlot == 53) {
            plugin.getMailboxCheckManager().openCheckInbox(player, currentPage + 1);
            return;
        }
        if (rawSlot == 48) {
            player.closeInventory();
            return;
        }

        // Only the redesigned mail area counts as mail here. A click on mail sends the read-only
        // notice, and only when a non-blank id could be found from the check manager's slot map or
        // from the item metadata.
        if (rawSlot < InboxGUI.REDESIGNED_FIRST_MAIL_SLOT || rawSlot > InboxGUI.REDESIGNED_LAST_MAIL_SLOT) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        String mailId = plugin.getMailboxCheckManager().getMailId(player.getUniqueId(), rawSlot);
        if (mailId == null || mailId.isBlank()) {
            mailId = plugin.getMailMetadataManager().getMailId(clicked);
        }

        if (mailId != null && !mailId.isBlank()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "check-read-only"));
        }
    }

    /**
     * Read-only package view from the check inbox. The one active control is bottomStart plus 6;
     * in a 54-slot view bottomStart is 45, so slot 51 returns to the check inbox at the page
     * stored in the holder, or 0 without one.
     */
    private void handleReadOnlyPackageCheckClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        if (rawSlot >= top.getSize()) {
            return;
        }

        int bottomStart = top.getSize() - 9;
        if (rawSlot == bottomStart + 6) {
            int page = 0;
            if (top.getHolder() instanceof MailboxGuiHolder holder) {
                page = holder.getPage();
            }
            plugin.getMailboxCheckManager().openCheckInbox(player, page);
        }
    }

    /**
     * Back reopens the inbox at the session's current page, or 0 with no session. Any other slot
     * is turned into a filter by InboxFilterGUI, and slots without a filter are ignored.
     */
    private void handleInboxFilterClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        if (rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        InboxFilterGUI gui = new InboxFilterGUI(plugin);
        if (rawSlot == InboxFilterGUI.BACK_SLOT) {
            InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
            int page = session == null ? 0 : session.getCurrentPage();
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, page);
            return;
        }

        InboxFilterType filter = gui.getFilterForSlot(rawSlot);
        if (filter == null) {
            return;
        }
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        plugin.getInboxManager().selectFilter(player, filter);
    }

    /**
     * Shared by the player and admin letter flows; adminSelection comes from the server letter
     * manager's pending flag. Controls only react when the clicked item has a display name, so an
     * unnamed item in a control slot is not treated as a button.
     */
    private void handleLetterTargetClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        LetterTargetGUI targetGUI = plugin.getLetterManager().getTargetGUI();
        int currentPage = targetGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));
        boolean adminSelection = plugin.getServerLetterManager()
                .isPendingLetterTargetSelection(player.getUniqueId());

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            ItemMeta meta = clicked.getItemMeta();

            if (meta.hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openLetterTargetSelection(player, currentPage - 1);
                    } else {
                        plugin.getLetterManager().openTargetSelection(player, currentPage - 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 53) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openLetterTargetSelection(player, currentPage + 1);
                    } else {
                        plugin.getLetterManager().openTargetSelection(player, currentPage + 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 48) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().cancelLetterTargetSelection(player);
                    } else {
                        plugin.getLetterManager().clearPendingLetterType(player.getUniqueId());
                        returnToPlayerComposeOrigin(player);
                    }
                    return;
                }

                // Slot 50 switches to typing a recipient name, and the action tells the input
                // manager which flow and page to return to.
                if (event.getRawSlot() == 50) {
                    plugin.getTypedRecipientInputManager().begin(player,
                            adminSelection ? TypedRecipientInputManager.Action.ADMIN_LETTER
                                    : TypedRecipientInputManager.Action.PLAYER_LETTER,
                            currentPage);
                    return;
                }

                // Cycling the filter changes which targets are listed, so the selection reopens at
                // page 0 instead of keeping a page that may no longer exist.
                if (event.getRawSlot() == 51) {
                    targetGUI.cycleFilter(player);
                    if (adminSelection) {
                        plugin.getServerLetterManager().openLetterTargetSelection(player, 0);
                    } else {
                        plugin.getLetterManager().openTargetSelection(player, 0);
                    }
                    return;
                }
            }
        }

        // Only a target item can select a recipient, and one without a UUID is answered with the
        // no-mailbox message.
        if (!targetGUI.isTargetItem(clicked)) {
            return;
        }

        UUID targetUuid = targetGUI.getTargetUuid(clicked);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        if (adminSelection) {
            plugin.getServerLetterManager().selectLetterTargetAndPromptMessage(player, targetUuid);
        } else {
            plugin.getLetterManager().selectTargetAndPromptMessage(player, targetUuid);
        }
    }

    /**
     * Same control layout and admin/player split as the letter target menu, for money mail.
     * Choosing a target moves on to the amount prompt; the player's back button returns to the
     * compose origin without clearing a pending letter type.
     */
    private void handleMoneyTargetClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        MoneyTargetGUI targetGUI = plugin.getMoneyMailManager().getTargetGUI();
        int currentPage = targetGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));
        boolean adminSelection = plugin.getServerLetterManager()
                .isPendingMoneyTargetSelection(player.getUniqueId());

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            ItemMeta meta = clicked.getItemMeta();

            if (meta.hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openMoneyTargetSelection(player, currentPage - 1);
                    } else {
                        plugin.getMoneyMailManager().openTargetSelection(player, currentPage - 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 53) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openMoneyTargetSelection(player, currentPage + 1);
                    } else {
                        plugin.getMoneyMailManager().openTargetSelection(player, currentPage + 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 48) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().cancelMoneyTargetSelection(player);
                    } else {
                        returnToPlayerComposeOrigin(player);
                    }
                    return;
                }

                if (event.getRawSlot() == 50) {
                    plugin.getTypedRecipientInputManager().begin(player,
                            adminSelection ? TypedRecipientInputManager.Action.ADMIN_MONEY
                                    : TypedRecipientInputManager.Action.PLAYER_MONEY,
                            currentPage);
                    return;
                }

                if (event.getRawSlot() == 51) {
                    targetGUI.cycleFilter(player);
                    if (adminSelection) {
                        plugin.getServerLetterManager().openMoneyTargetSelection(player, 0);
                    } else {
                        plugin.getMoneyMailManager().openTargetSelection(player, 0);
                    }
                    return;
                }
            }
        }

        if (!targetGUI.isTargetItem(clicked)) {
            return;
        }

        UUID targetUuid = targetGUI.getTargetUuid(clicked);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        if (adminSelection) {
            plugin.getServerLetterManager().selectMoneyTargetAndPromptAmount(player, targetUuid);
        } else {
            plugin.getMoneyMailManager().selectTargetAndPromptAmount(player, targetUuid);
        }
    }

    /**
     * Admin tools hub. With the shared admin inbox enabled, slot 13 opens it and the four other
     * buttons move from 10, 12, 14 and 16 down to 19, 21, 23 and 25. The close button at 22 exists
     * only in the layout without the shared inbox.
     */
    private void handleAdminToolsClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        boolean sharedAdminInboxEnabled = plugin.isAdminInboxEnabled();
        int rawSlot = event.getRawSlot();
        if (sharedAdminInboxEnabled && rawSlot == 13) {
            if (!canOpenSharedAdminInbox(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminManager().openSharedAdminInbox(player, AdminInboxOpenRoute.ADMIN_TOOLS, 0);
            return;
        }

        int sendMailSlot = sharedAdminInboxEnabled ? 19 : 10;
        int inboxCheckSlot = sharedAdminInboxEnabled ? 21 : 12;
        int postOfficeSlot = sharedAdminInboxEnabled ? 23 : 14;
        int mailboxesSlot = sharedAdminInboxEnabled ? 25 : 16;

        if (rawSlot == sendMailSlot) {
            // The short node form is widened by hasAdminNode to the mailboxgui. prefix, so this
            // checks mailboxgui.admin.tools.sendmail.* or either global admin node.
            if (!hasAdminNode(player, "admin.tools.sendmail.*")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getMailComposeRouter().openAdminToolsCompose(player);
        } else if (rawSlot == inboxCheckSlot) {
            if (!canSeeAdminInbox(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminManager().openInboxCheckSelection(player);
        } else if (rawSlot == postOfficeSlot) {
            // These nodes are already in the full mailboxgui.admin.tools. form and pass through
            // the mapping unchanged.
            if (!hasAdminNode(player, "mailboxgui.admin.tools.postoffice.*",
                    "mailboxgui.admin.tools.postoffice.mailbox.*",
                    "mailboxgui.admin.tools.postoffice.npc.*")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminManager().openPostOfficeRegistration(player);
        } else if (rawSlot == mailboxesSlot) {
            if (!hasAdminNode(player, "admin.tools.managemailbox.*",
                    "admin.tools.managemailbox.see",
                    "admin.tools.managemailbox.register",
                    "admin.tools.managemailbox.unregister")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminManager().openRegisteredMailboxSelection(player);
        } else if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isAdminNetworkToolsSlot(player, rawSlot)) {
            plugin.getAdminManager().openAdminNetworkTools(player);
        } else if (!sharedAdminInboxEnabled && rawSlot == 22) {
            player.closeInventory();
        }
    }

    /**
     * Shared admin inbox. The feature flag and the open permission are checked on every click, and
     * the menu closes when either fails, so turning the feature off or revoking access takes
     * effect mid-session.
     */
    private void handleSharedAdminInboxClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getRawSlot() >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }
        if (!plugin.isAdminInboxEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-disabled"));
            player.closeInventory();
            return;
        }
        if (!canOpenSharedAdminInbox(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            player.closeInventory();
            return;
        }

        AdminInboxSessionManager.AdminInboxSession session =
                plugin.getAdminInboxSessionManager().getSession(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        int rawSlot = event.getRawSlot();
        AdminInboxOpenRoute route = session.getRoute();
        int currentPage = session.getCurrentPage();
        // A session marked stale is reopened at the same route and page without acting on the
        // click, so the admin never acts on contents that another admin has already changed.
        if (session.isStale()) {
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openSharedAdminInbox(player, route, currentPage);
            return;
        }

        // The page arrows act only when the slot really shows an arrow control; the control check
        // means a filler drawn in that slot at the first or last page does nothing.
        if (rawSlot == SharedAdminInboxGUI.PREVIOUS_SLOT) {
            if (!plugin.getGuiAppearanceManager().isControlMaterial(event.getCurrentItem(), Material.ARROW)) {
                return;
            }
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openSharedAdminInbox(player, route, currentPage - 1);
            return;
        }
        if (rawSlot == SharedAdminInboxGUI.NEXT_SLOT) {
            if (!plugin.getGuiAppearanceManager().isControlMaterial(event.getCurrentItem(), Material.ARROW)) {
                return;
            }
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openSharedAdminInbox(player, route, currentPage + 1);
            return;
        }
        // Back returns to admin tools only when the inbox was opened from there; for any other
        // route it just closes.
        if (rawSlot == SharedAdminInboxGUI.BACK_SLOT) {
            if (route == AdminInboxOpenRoute.ADMIN_TOOLS) {
                plugin.getAdminManager().openAdminTools(player);
            } else {
                player.closeInventory();
            }
            return;
        }
        if (rawSlot == SharedAdminInboxGUI.FILTER_SLOT) {
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            new SharedAdminInboxFilterGUI(plugin).open(player, session.getFilter(), session.getSessionId(), currentPage);
            return;
        }
        // Collecting money and clearing everything both need the matching control item in the slot
        // (emerald, TNT) and their own permission. Clearing opens a confirmation instead of acting
        // at once.
        if (rawSlot == SharedAdminInboxGUI.COLLECT_MONEY_SLOT) {
            if (!plugin.getGuiAppearanceManager().isControlMaterial(event.getCurrentItem(), Material.EMERALD)) {
                return;
            }
            if (!canCollectSharedAdminInboxMoney(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().collectSharedAdminInboxMoney(player, route, currentPage);
            return;
        }
        if (rawSlot == SharedAdminInboxGUI.CLEAR_ALL_SLOT) {
            if (!plugin.getGuiAppearanceManager().isControlMaterial(event.getCurrentItem(), Material.TNT)) {
                return;
            }
            if (!canClearSharedAdminInboxAll(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openSharedAdminInboxClearConfirm(player, route, currentPage);
            return;
        }
        if (rawSlot == SharedAdminInboxGUI.CLEAR_COD_RETURNS_SLOT) {
            if (!canClearSharedAdminInboxCodReturns(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openReturnedCodCleanupConfirm(player, currentPage);
            return;
        }
        // Only slots 0 through MAIL_SLOTS minus one hold mail; anything else left over in the top
        // inventory is ignored.
        if (rawSlot < 0 || rawSlot >= SharedAdminInboxGUI.MAIL_SLOTS) {
            return;
        }

        String mailId = plugin.getAdminInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
        if (mailId == null || mailId.isBlank()) {
            return;
        }
        ItemStack clicked = event.getCurrentItem();
        // A shift-right on stored mail that may be deleted while restricted deletes it, gated by
        // the clear-all permission. A BUSY result gets the network-busy message and other failures
        // a generic one; the inbox reopens either way.
        if (event.getClick() == ClickType.SHIFT_RIGHT) {
            AdminInboxManager.OperationResult stored = plugin.getAdminInboxManager().findByMailId(mailId);
            if (stored.status() == AdminInboxManager.Status.SUCCESS
                    && plugin.getMailNetworkAccessManager().canDeleteRestrictedMail(stored.item())) {
                if (!canClearSharedAdminInboxAll(player)) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                AdminInboxManager.OperationResult deleted =
                        plugin.getAdminInboxManager().deleteRestrictedMailById(player, mailId);
                if (deleted.status() != AdminInboxManager.Status.SUCCESS) {
                    player.sendMessage(plugin.getMessageManager().getMessage(
                            player,
                            deleted.status() == AdminInboxManager.Status.BUSY
                                    ? "package-network-busy"
                                    : "admin-package-view-claim-failed"));
                }
                plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
                plugin.getAdminManager().openSharedAdminInbox(player, route, currentPage);
                return;
            }
        }
        // Packages open in the package view for this route instead of being claimed from here, so
        // only non-package mail reaches the direct claim.
        if (clicked != null && plugin.getPackageManager().isPackageItem(clicked)) {
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getPackageManager().openPackageFromSharedAdminInbox(player, clicked, currentPage, mailId, route);
            return;
        }
        if (!canClaimSharedAdminInbox(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return;
        }
        AdminInboxManager.ClaimResult result = plugin.getAdminInboxManager().claimMail(player, mailId);
        sendSharedAdminInboxClaimMessage(player, result);
        // When the claim changed the provider's data, the other viewers' sessions are marked
        // stale; their next click then reopens their view instead of acting, through the stale
        // check above.
        if (result.providerDataChanged()) {
            plugin.getAdminInboxSessionManager().markOthersStale(player.getUniqueId());
        }
        plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
        plugin.getAdminManager().openSharedAdminInbox(player, route, currentPage);
    }

    /**
     * Back reopens the inbox at the session's route and page. A filter slot sets the filter, which
     * also resets the page, and reopens at page 0; a slot without a filter is ignored.
     */
    private void handleSharedAdminInboxFilterClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getRawSlot() >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }
        AdminInboxSessionManager.AdminInboxSession session =
                plugin.getAdminInboxSessionManager().getSession(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        int rawSlot = event.getRawSlot();
        if (rawSlot == SharedAdminInboxFilterGUI.BACK_SLOT) {
            plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            plugin.getAdminManager().openSharedAdminInbox(player, session.getRoute(), session.getCurrentPage());
            return;
        }

        SharedAdminInboxFilterGUI filterGUI = new SharedAdminInboxFilterGUI(plugin);
        AdminInboxFilterType filter = filterGUI.getFilterForSlot(rawSlot);
        if (filter == null) {
            return;
        }
        plugin.getAdminInboxSessionManager().setFilterAndResetPage(player.getUniqueId(), filter);
        plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
        plugin.getAdminManager().openSharedAdminInbox(player, session.getRoute(), 0);
    }

    /**
     * Confirmation menu: 11 confirms, 15 cancels, every other slot does nothing. The admin manager
     * keeps what is being confirmed, so the menu itself holds no data.
     */
    private void handleReturnedCodCleanupConfirmClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        switch (event.getRawSlot()) {
            case 11 -> plugin.getAdminManager().confirmReturnedCodCleanup(player);
            case 15 -> plugin.getAdminManager().cancelReturnedCodCleanup(player);
            default -> {
            }
        }
    }

    private void handleSharedAdminInboxClearConfirmClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        switch (event.getRawSlot()) {
            case 11 -> plugin.getAdminManager().confirmSharedAdminInboxClear(player);
            case 15 -> plugin.getAdminManager().cancelSharedAdminInboxClear(player);
            default -> {
            }
        }
    }

    /**
     * Maps the claim status to a message key. A success picks the money, package or items text
     * from the mail type. NOT_FOUND and ALREADY_CLAIMED share one text, and any unlisted status
     * falls to the generic failure. %items% becomes the delivered stack count and %mailid% the id,
     * or an empty string when it is null.
     */
    private void sendSharedAdminInboxClaimMessage(Player player, AdminInboxManager.ClaimResult result) {
        String key;
        switch (result.status()) {
            case SUCCESS -> key = result.mailType() == com.telvetor.mailboxgui.model.InternalMailType.MONEY_MAIL
                    ? "admin-inbox-claim-money-success"
                    : result.mailType() == com.telvetor.mailboxgui.model.InternalMailType.RETURNED_COD_PACKAGE
                    ? "admin-inbox-claim-package-success"
                    : "admin-inbox-claim-items-success";
            case NOT_FOUND, ALREADY_CLAIMED -> key = "admin-inbox-claim-not-found";
            case EXPIRED -> key = "admin-inbox-claim-expired";
            case UNSUPPORTED_TYPE -> key = "admin-inbox-claim-unsupported";
            case BUSY -> key = "admin-inbox-claim-busy";
            case ECONOMY_UNAVAILABLE -> key = "admin-inbox-claim-economy-unavailable";
            case ECONOMY_DEPOSIT_FAILED -> key = "admin-inbox-claim-deposit-failed";
            case FEATURE_DISABLED -> key = "admin-inbox-disabled";
            case PERMISSION_DENIED -> key = "admin-no-permission";
            default -> key = "admin-inbox-claim-failed";
        }
        player.sendMessage(plugin.getMessageManager().getMessage(player, key)
                .replace("%items%", String.valueOf(result.itemStacksDelivered()))
                .replace("%mailid%", result.mailId() == null ? "" : result.mailId()));
    }

    /**
     * Post office hub: 11 opens mailbox registration, 15 opens NPC tools only when the NPC manager
     * exists and reports Citizens available, and 22 goes back to admin tools. Each action checks
     * its own permission set first.
     */
    private void handleAdminPostOfficeClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case 11 -> {
                if (!hasAdminNode(player,
                        "admin.tools.postoffice.*",
                        "admin.tools.postoffice.mailbox.*",
                        "admin.tools.postoffice.mailbox.set",
                        "admin.tools.postoffice.mailbox.remove",
                        "admin.tools.postoffice.mailbox.list")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
            }
            case 15 -> {
                if (!hasAdminNode(player,
                        "mailboxgui.admin.tools.postoffice.*",
                        "mailboxgui.admin.tools.postoffice.npc.*")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                if (plugin.getPostOfficeNpcManager() != null && plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
                    plugin.getAdminManager().openNpcTools(player);
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "citizens-unavailable"));
                }
            }
            case 22 -> plugin.getAdminManager().openAdminTools(player);
            default -> {
            }
        }
    }

    /**
     * Post office mailbox actions: 11 starts the name prompt for a new mailbox, 13 starts the
     * removal selector and 15 opens the list. Each needs the wildcard, the mailbox wildcard or its
     * own node, and 22 goes back without a check.
     */
    private void handleAdminPostOfficeMailboxClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case 11 -> {
                if (!hasAdminNode(player,
                        "admin.tools.postoffice.*",
                        "admin.tools.postoffice.mailbox.*",
                        "admin.tools.postoffice.mailbox.set")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                plugin.getAdminManager().startPostOfficeMailboxNamePrompt(player);
            }
            case 13 -> {
                if (!hasAdminNode(player,
                        "admin.tools.postoffice.*",
                        "admin.tools.postoffice.mailbox.*",
                        "admin.tools.postoffice.mailbox.remove")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                plugin.getAdminManager().startPostOfficeMailboxRemoveSelector(player);
            }
            case 15 -> {
                if (!hasAdminNode(player,
                        "admin.tools.postoffice.*",
                        "admin.tools.postoffice.mailbox.*",
                        "admin.tools.postoffice.mailbox.list")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                plugin.getAdminManager().openPostOfficeMailboxList(player);
            }
            case 22 -> plugin.getAdminManager().openPostOfficeRegistration(player);
            default -> {
            }
        }
    }

    /**
     * Paged list of post office mailboxes. Named items in 45, 53 and 48 page or go back; a mailbox
     * item is removed only on shift-right, which is harder to trigger by accident, and only with
     * the remove permission.
     */
    private void handleAdminPostOfficeMailboxListClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        AdminPostOfficeMailboxListGUI listGUI = plugin.getAdminManager().getAdminPostOfficeMailboxListGUI();
        int currentPage = listGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null && clicked.getItemMeta().hasDisplayName()) {
            if (event.getRawSlot() == 45) {
                plugin.getAdminManager().openPostOfficeMailboxList(player, currentPage - 1);
                return;
            }
            if (event.getRawSlot() == 53) {
                plugin.getAdminManager().openPostOfficeMailboxList(player, currentPage + 1);
                return;
            }
            if (event.getRawSlot() == 48) {
                plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
                return;
            }
        }

        if (!listGUI.isMailboxItem(clicked)) {
            return;
        }
        if (event.getClick() != ClickType.SHIFT_RIGHT) {
            return;
        }
        if (!hasAdminNode(player,
                "admin.tools.postoffice.*",
                "admin.tools.postoffice.mailbox.*",
                "admin.tools.postoffice.mailbox.remove")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return;
        }

        String mailboxId = listGUI.getMailboxId(clicked);
        if (mailboxId == null || mailboxId.isBlank()) {
            return;
        }

        // After a successful removal all post office mailboxes are reloaded before the list
        // reopens, so the reopened page reflects the removal.
        boolean removed = plugin.getPostOfficeMailboxManager().unregisterPostOfficeMailbox(player, mailboxId, false);
        if (removed) {
            plugin.getPostOfficeMailboxManager().loadAllPostOfficeMailboxes();
            plugin.getAdminManager().openPostOfficeMailboxList(player, currentPage);
        }
    }

    /**
     * Admin send-mail menu. As in the player menu, the slot positions come from getSlot with the
     * capability resolved at click time; letter opens letter type selection, while package and
     * money go straight to audience selection.
     */
    private void handleAdminSendMailClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player,
                MailSendRoute.ADMIN_TOOLS);
        AdminSendMailGUI adminSendMailGUI = new AdminSendMailGUI();
        int letterSlot = adminSendMailGUI.getSlot(MailSendType.LETTER, capability);
        int packageSlot = adminSendMailGUI.getSlot(MailSendType.PACKAGE, capability);
        int moneySlot = adminSendMailGUI.getSlot(MailSendType.MONEY_MAIL, capability);

        if (rawSlot == letterSlot) {
            if (!capability.isAvailable(MailSendType.LETTER)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-letter-sending-unavailable"));
                return;
            }
            new AdminLetterTypeSelectionGUI(plugin).open(player);
        } else if (rawSlot == packageSlot) {
            if (!capability.isAvailable(MailSendType.PACKAGE)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-package-sending-unavailable"));
                return;
            }
            new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.PACKAGE).open(player);
        } else if (rawSlot == moneySlot) {
            if (!capability.isAvailable(MailSendType.MONEY_MAIL)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-money-sending-unavailable"));
                return;
            }
            new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.MONEY).open(player);
        } else if (rawSlot == 22) {
            new AdminExpirationModeGUI(plugin).open(player);
        }
    }

    /**
     * Expiration mode chooses between sending without expiry and prompting for a duration. Back
     * clears the stored mode before returning to admin tools, so an abandoned choice does not
     * carry over.
     */
    private void handleAdminExpirationModeClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case AdminExpirationModeGUI.WITHOUT_EXPIRATION_SLOT -> plugin.getServerLetterManager().selectAdminNoExpiration(player);
            case AdminExpirationModeGUI.WITH_EXPIRATION_SLOT -> plugin.getServerLetterManager().startAdminExpirationDurationPrompt(player);
            case AdminExpirationModeGUI.BACK_SLOT -> {
                plugin.getServerLetterManager().clearAdminExpirationMode(player.getUniqueId());
                plugin.getAdminManager().openAdminTools(player);
            }
            default -> {
            }
        }
    }

    /**
     * NPC tools: 11 starts add mode and 15 starts remove mode, each behind its own node and only
     * when Citizens is reported available. The menu is closed once the mode starts.
     */
    private void handleAdminNpcToolsClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case 11 -> {
                if (!hasAdminNode(player,
                        "mailboxgui.admin.tools.postoffice.npc.*",
                        "mailboxgui.admin.tools.postoffice.npc.set")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                if (plugin.getPostOfficeNpcManager() != null && plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
                    plugin.getPostOfficeNpcManager().startAddMode(player);
                    player.closeInventory();
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "citizens-unavailable"));
                }
            }
            case 15 -> {
                if (!hasAdminNode(player,
                        "mailboxgui.admin.tools.postoffice.npc.*",
                        "mailboxgui.admin.tools.postoffice.npc.remove")) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }
                if (plugin.getPostOfficeNpcManager() != null && plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
                    plugin.getPostOfficeNpcManager().startRemoveMode(player);
                    player.closeInventory();
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "citizens-unavailable"));
                }
            }
            case 22 -> plugin.getAdminManager().openPostOfficeRegistration(player);
            default -> {
            }
        }
    }

    /**
     * Ends the letter, package and money compose sessions for one player. A null player is
     * ignored.
     */
    private void clearPlayerComposeState(Player player) {
        if (player == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        plugin.getLetterManager().endSession(uuid);
        plugin.getPackageManager().endSession(uuid);
        plugin.getMoneyMailManager().endSession(uuid);
    }

    /**
     * Admin letter type selection. Unlike the player version, an unavailable type is ignored
     * silently. Back clears the pending type and returns to the expiration menu when at most one
     * mail type is available, otherwise to the admin send-mail menu.
     */
    private void handleAdminLetterTypeSelectionClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        if (rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        if (rawSlot == AdminLetterTypeSelectionGUI.CLASSIC_LETTER_SLOT) {
            if (!plugin.getMailSendCapabilityResolver().isLetterAvailable(player, MailSendRoute.ADMIN_TOOLS, false)) {
                return;
            }
            plugin.getServerLetterManager().selectAdminLetterType(player, LetterComposeType.CLASSIC);
            return;
        }

        if (rawSlot == AdminLetterTypeSelectionGUI.BOOK_LETTER_SLOT) {
            if (!plugin.getMailSendCapabilityResolver().isLetterAvailable(player, MailSendRoute.ADMIN_TOOLS, true)) {
                return;
            }
            plugin.getServerLetterManager().selectAdminLetterType(player, LetterComposeType.BOOK);
            return;
        }

        if (rawSlot == AdminLetterTypeSelectionGUI.BACK_SLOT) {
            plugin.getServerLetterManager().clearPendingAdminLetterType(player.getUniqueId());
            MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS);
            if (capability.availableTypeCount() <= 1) {
                new AdminExpirationModeGUI(plugin).open(player);
            } else {
                new AdminSendMailGUI().open(player, capability);
            }
        }
    }

    private void handleAdminAudienceClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = InventoryViewCompat.getTitle(event.getView());
        int rawSlot = event.getRawSlot();

        // Drop any player compose sessions before an admin compose flow starts
        clearPlayerComposeState(player);

        // The dispatcher only sends the three audience titles here, so anything that is neither
        // the letter nor the package title is treated as money.
        AdminMailAudienceGUI.MailType mailType;
        if (title.equals(new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.LETTER).getTitle(player))) {
            mailType = AdminMailAudienceGUI.MailType.LETTER;
        } else if (title.equals(new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.PACKAGE).getTitle(player))) {
            mailType = AdminMailAudienceGUI.MailType.PACKAGE;
        } else {
            mailType = AdminMailAudienceGUI.MailType.MONEY;
        }


        // Back depends on the type: letters return to letter type selection, while package and
        // money return to the expiration menu when at most one type is available, otherwise to the
        // admin send-mail menu.
        if (rawSlot == 22) {
            MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS);
            if (mailType == AdminMailAudienceGUI.MailType.LETTER) {
                new AdminLetterTypeSelectionGUI(plugin).open(player);
            } else if (capability.availableTypeCount() <= 1) {
                new AdminExpirationModeGUI(plugin).open(player);
            } else {
                new AdminSendMailGUI().open(player, capability);
            }
            return;
        }

        // For each type the four buttons are 10 all mailboxes, 12 online mailboxes, 14 offline
        // mailboxes and 16 pick a recipient. Each needs the send-mail wildcard, the type wildcard
        // or the button's own node.
        switch (mailType) {
            case LETTER -> {
                switch (rawSlot) {
                    case 10 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.letter.*",
                                "admin.tools.sendmail.letter.allmailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startLetterPrompt(player, AdminMailAudience.ALL_MAILBOXES);
                    }
                    case 12 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.letter.*",
                                "admin.tools.sendmail.letter.onlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startLetterPrompt(player, AdminMailAudience.ONLINE_MAILBOXES);
                    }
                    case 14 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.letter.*",
                                "admin.tools.sendmail.letter.offlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startLetterPrompt(player, AdminMailAudience.OFFLINE_MAILBOXES);
                    }
                    case 16 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.letter.*",
                                "admin.tools.sendmail.letter.selectrecipient")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openLetterTargetSelection(player, 0);
                    }
                    default -> {
                    }
                }
            }
            case PACKAGE -> {
                switch (rawSlot) {
                    case 10 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.package.*",
                                "admin.tools.sendmail.package.allmailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openPackageCompose(player, AdminMailAudience.ALL_MAILBOXES);
                    }
                    case 12 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.package.*",
                                "admin.tools.sendmail.package.onlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openPackageCompose(player, AdminMailAudience.ONLINE_MAILBOXES);
                    }
                    case 14 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.package.*",
                                "admin.tools.sendmail.package.offlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openPackageCompose(player, AdminMailAudience.OFFLINE_MAILBOXES);
                    }
                    case 16 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.package.*",
                                "admin.tools.sendmail.package.selectrecipient")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openPackageTargetSelection(player, 0);
                    }
                    default -> {
                    }
                }
            }
            case MONEY -> {
                switch (rawSlot) {
                    case 10 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.money.*",
                                "admin.tools.sendmail.money.allmailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startMoneyPrompt(player, AdminMailAudience.ALL_MAILBOXES);
                    }
                    case 12 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.money.*",
                                "admin.tools.sendmail.money.onlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startMoneyPrompt(player, AdminMailAudience.ONLINE_MAILBOXES);
                    }
                    case 14 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.money.*",
                                "admin.tools.sendmail.money.offlinemailboxes")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().startMoneyPrompt(player, AdminMailAudience.OFFLINE_MAILBOXES);
                    }
                    case 16 -> {
                        if (!hasAdminNode(player,
                                "admin.tools.sendmail.*",
                                "admin.tools.sendmail.money.*",
                                "admin.tools.sendmail.money.selectrecipient")) {
                            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                            return;
                        }
                        plugin.getServerLetterManager().openMoneyTargetSelection(player, 0);
                    }
                    default -> {
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Admin view of players with registered mailboxes. Controls need a named item: 45 and 53 page,
     * 48 goes back to admin tools and 50 toggles the filter. A target item opens that player's
     * mailbox detail at page 0.
     */
    private void handleRegisteredMailboxTargetClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        AdminRegisteredMailboxTargetGUI targetGUI = plugin.getAdminManager().getRegisteredMailboxTargetGUI();
        int currentPage = targetGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            if (clicked.getItemMeta().hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    plugin.getAdminManager().openRegisteredMailboxSelection(player, currentPage - 1);
                    return;
                }

                if (event.getRawSlot() == 53) {
                    plugin.getAdminManager().openRegisteredMailboxSelection(player, currentPage + 1);
                    return;
                }

                if (event.getRawSlot() == 48) {
                    plugin.getAdminManager().openAdminTools(player);
                    return;
                }

                if (event.getRawSlot() == 50) {
                    plugin.getAdminManager().toggleRegisteredMailboxFilter(player);
                    return;
                }
            }
        }

        if (!targetGUI.isTargetItem(clicked)) {
            return;
        }

        UUID targetUuid = targetGUI.getTargetUuid(clicked);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
            return;
        }

        plugin.getAdminManager().openRegisteredMailboxDetail(player, targetUuid, 0);
    }

    /**
     * Admin inbox-check target list. It follows the player target menus, with 50 starting typed
     * recipient input for the inbox check and 51 cycling the filter and reopening at page 0;
     * choosing a player opens their inbox view at page 0.
     */
    private void handleAdminInboxTargetClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        AdminInboxTargetGUI targetGUI = plugin.getAdminManager().getTargetGUI();
        int currentPage = targetGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            if (clicked.getItemMeta().hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    plugin.getAdminManager().openInboxCheckSelection(player, currentPage - 1);
                    return;
                }

                if (event.getRawSlot() == 53) {
                    plugin.getAdminManager().openInboxCheckSelection(player, currentPage + 1);
                    return;
                }

                if (event.getRawSlot() == 48) {
                    plugin.getAdminManager().openAdminTools(player);
                    return;
                }

                if (event.getRawSlot() == 50) {
                    plugin.getTypedRecipientInputManager().begin(player,
                            TypedRecipientInputManager.Action.ADMIN_INBOX_CHECK, currentPage);
                    return;
                }

                if (event.getRawSlot() == 51) {
                    targetGUI.cycleFilter(player);
                    plugin.getAdminManager().openInboxCheckSelection(player, 0);
                    return;
                }
            }
        }

        if (!targetGUI.isTargetItem(clicked)) {
            return;
        }

        UUID targetUuid = targetGUI.getTargetUuid(clicked);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
            return;
        }

        plugin.getAdminManager().openInboxView(player, targetUuid, 0);
    }

    /**
     * Detail of one player's registered mailboxes. The target is found by looking up the player
     * name in the title through the mailbox manager, so it stays null when no mailbox data matches
     * that name.
     */
    private void handleRegisteredMailboxDetailClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        AdminRegisteredMailboxDetailGUI detailGUI = plugin.getAdminManager().getRegisteredMailboxDetailGUI();
        String title = InventoryViewCompat.getTitle(event.getView());
        int currentPage = detailGUI.getPageFromTitle(title);
        String targetName = detailGUI.getTargetNameFromTitle(title);

        UUID targetUuid = null;
        if (targetName != null && plugin.getMailboxManager().getMailboxDataByPlayerName(targetName) != null) {
            targetUuid = plugin.getMailboxManager().getMailboxDataByPlayerName(targetName).getOwnerUuid();
        }

        // Paging needs a resolved target and otherwise does nothing; back at 48 works without one.
        // Slot 50 creates a mailbox for the target and needs the register permission.
        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            if (clicked.getItemMeta().hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    if (targetUuid != null) {
                        plugin.getAdminManager().openRegisteredMailboxDetail(player, targetUuid, currentPage - 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 53) {
                    if (targetUuid != null) {
                        plugin.getAdminManager().openRegisteredMailboxDetail(player, targetUuid, currentPage + 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 48) {
                    plugin.getAdminManager().openRegisteredMailboxSelection(player);
                    return;
                }

                if (event.getRawSlot() == 50) {
                    if (!hasAdminNode(player,
                            "admin.tools.managemailbox.*",
                            "admin.tools.managemailbox.register")) {
                        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                        return;
                    }
                    if (targetUuid != null) {
                        plugin.getAdminManager().startAdminRegisteredMailboxCreate(player, targetUuid);
                    }
                    return;
                }
            }
        }

        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
            return;
        }

        if (!detailGUI.isMailboxItem(clicked)) {
            return;
        }

        Integer mailboxIndex = detailGUI.getMailboxIndex(clicked);
        if (mailboxIndex == null) {
            return;
        }

        // Only right-clicks on a mailbox item start removal, and only as far as the confirmation
        // menu, which carries the mailbox index and page.
        if (event.getClick().isRightClick()) {
            if (!hasAdminNode(player,
                    "admin.tools.managemailbox.*",
                    "admin.tools.managemailbox.unregister")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return;
            }
            plugin.getAdminManager().openRegisteredMailboxRemoveConfirm(player, targetUuid, mailboxIndex, currentPage);
        }
    }

    /**
     * Confirm or cancel the pending removal: 11 confirms and 15 cancels; the admin manager holds
     * what is to be removed.
     */
    private void handleRegisteredMailboxRemoveConfirmClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case 11 -> plugin.getAdminManager().confirmRegisteredMailboxRemoval(player);
            case 15 -> plugin.getAdminManager().cancelRegisteredMailboxRemoval(player);
            default -> {
            }
        }
    }

    /**
     * Admin view of one package from a player's inbox. A click on a package content slot is always
     * cancelled, and when it holds a real item that is not an unsupported placeholder, that single
     * item is claimed through the admin manager.
     */
    private void handleAdminInboxPackageActionClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();
        ClickType click = event.getClick();
        AdminInboxPackageActionGUI packageActionGUI = plugin.getAdminManager().getPackageActionGUI();

        if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
            event.setCancelled(true);
            if (event.getCurrentItem() != null
                    && !event.getCurrentItem().getType().isAir()
                    && !plugin.getPackageManager().isUnsupportedPackageContentPlaceholder(event.getCurrentItem())) {
                plugin.getAdminManager().claimInboxPackageItem(player, rawSlot);
            }
            return;
        }

        // A double-click collect could pull items out of the package view, so it is refused
        // anywhere in the view.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        if (rawSlot < top.getSize()) {
            // The take and cancel positions are asked from the GUI for this inventory, so they
            // follow its size.
            if (rawSlot == packageActionGUI.getTakeSlot(top)) {
                event.setCancelled(true);
                plugin.getAdminManager().takeInboxPackageContents(player, top);
                return;
            }
            if (rawSlot == packageActionGUI.getCancelSlot(top)) {
                event.setCancelled(true);
                plugin.getAdminManager().cancelInboxPackageAction(player, top);
                return;
            }

            if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)
                    && plugin.getPackageManager().isPackageExperienceItem(event.getCurrentItem())) {
                event.setCancelled(true);
                if (plugin.getPackageManager().redeemPackageExperienceItem(player, event.getCurrentItem())) {
                    top.setItem(rawSlot, null);
                    compactPackageViewContentsNextTick(player, top);
                }
                return;
            }

            if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)
                    && plugin.getPackageManager().isUnsupportedPackageContentPlaceholder(event.getCurrentItem())) {
                event.setCancelled(true);
                return;
            }

            if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
                event.setCancelled(true);
                return;
            }

            if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
                if (isCursorPlacementAction(action)) {
                    event.setCancelled(true);
                    return;
                }
                compactPackageViewContentsNextTick(player, top);
                return;
            }

            event.setCancelled(true);
            return;
        }

        // In the admin's own inventory, hotbar swaps and shift-click transfers are blocked so
        // nothing is pushed into the package view.
        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs one tick later, after the click has changed the inventory, and packs the package
     * contents to the front. It stops when the player is offline or no longer has the package
     * action view open. Items are copied in content-slot order, skipping air and filler panes,
     * then written back from the first slot and the rest cleared: with content slots 10, 11, 12
     * holding an item only in 10 and 12, the result is 10 and 11 filled and 12 empty. The packed
     * inventory is then saved.
     */
    private void compactPackageViewContentsNextTick(Player player, Inventory inventory) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player == null || !player.isOnline() || inventory == null) {
                return;
            }
            if (!plugin.getAdminManager().getPackageActionGUI()
                    .isTitle(InventoryViewCompat.getTitle(player.getOpenInventory()))) {
                return;
            }

            List<Integer> slots = plugin.getPackageManager().getPackageContentSlots();
            List<ItemStack> contents = new ArrayList<>();
            for (int slot : slots) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && !item.getType().isAir() && !isPackageViewFiller(item)) {
                    contents.add(item.clone());
                }
            }

            for (int i = 0; i < slots.size(); i++) {
                inventory.setItem(slots.get(i), i < contents.size() ? contents.get(i) : null);
            }
            plugin.getAdminManager().saveOpenInboxPackageAction(player, inventory);
        });
    }

    /**
     * A filler is a black or gray glass-pane control whose display name is blank once colour codes
     * are stripped. A pane without a display name is not treated as filler.
     */
    private boolean isPackageViewFiller(ItemStack item) {
        if (item == null || (!plugin.getGuiAppearanceManager().isControlMaterial(
                item, Material.BLACK_STAINED_GLASS_PANE)
                && !plugin.getGuiAppearanceManager().isControlMaterial(
                item, Material.GRAY_STAINED_GLASS_PANE))) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).isBlank();
    }

    /**
     * Clear-inbox confirmation: 11 confirms and 15 cancels; every other slot does nothing.
     */
    private void handleAdminInboxClearConfirmClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        switch (event.getRawSlot()) {
            case 11 -> plugin.getAdminManager().confirmClearInbox(player);
            case 15 -> plugin.getAdminManager().cancelClearInbox(player);
            default -> {
            }
        }
    }

    /**
     * Admin view of one player's inbox. Clicks are not cancelled up front, and whether the admin
     * may change anything is computed once from the edit permission.
     */
    private void handleAdminInboxViewClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        boolean editable = canEditAdminInbox(player);

        ItemStack clicked = event.getCurrentItem();
        int rawSlot = event.getRawSlot();

        AdminInboxViewGUI viewGUI = plugin.getAdminManager().getInboxViewGUI();
        String title = InventoryViewCompat.getTitle(event.getView());
        int currentPage = viewGUI.getPageFromTitle(title);
        UUID targetUuid = null;

        // The owner comes from the holder when present; otherwise the player name in the title is
        // looked up in the mailbox manager.
        if (InventoryViewCompat.getTopInventory(event.getView()).getHolder() instanceof MailboxGuiHolder holder) {
            targetUuid = holder.getOwnerUuid();
        }

        String targetName = viewGUI.getTargetNameFromTitle(title);
        if (targetUuid == null && plugin.getMailboxManager().getMailboxDataByPlayerName(targetName) != null) {
            targetUuid = plugin.getMailboxManager().getMailboxDataByPlayerName(targetName).getOwnerUuid();
        }

        // Mail slots: shift-right first tries the restricted delete (which rechecks the edit
        // permission), then a restricted placeholder only explains itself. Every other action
        // below needs edit permission and a known owner.
        if (viewGUI.isMailSlot(rawSlot)) {
            if (event.getClick() == ClickType.SHIFT_RIGHT && targetUuid != null) {
                String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                if (mailId == null && clicked != null) {
                    mailId = plugin.getMailMetadataManager().getMailId(clicked);
                }
                if (handleRestrictedMailDelete(player, targetUuid, mailId, event.getClick(), currentPage, true)) {
                    event.setCancelled(true);
                    return;
                }
            }
            if (clicked != null && plugin.getPackageManager().isRestrictedPackagePlaceholder(clicked)) {
                event.setCancelled(true);
                plugin.getPackageManager().sendRestrictedPackagePlaceholderMessage(player, clicked);
                return;
            }
            if (clicked != null && plugin.getPackageManager().isPackageItem(clicked)) {
                event.setCancelled(true);

                if (!editable) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }

                if (targetUuid == null) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
                    return;
                }

                String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                if (mailId == null || mailId.isBlank()) {
                    mailId = plugin.getMailMetadataManager().getMailId(clicked);
                }

                // For packages, shift-right deletes and a plain right-click opens the package
                // action view for that slot; a left-click only stays cancelled.
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    plugin.getAdminManager().deleteInboxPackage(player, targetUuid, currentPage, mailId);
                } else if (event.getClick() == ClickType.RIGHT) {
                    plugin.getAdminManager().openInboxPackageAction(player, targetUuid, currentPage, rawSlot, mailId, clicked);
                }
                return;
            }

            if (clicked != null && plugin.getLetterManager().isBookLetterItem(clicked)) {
                event.setCancelled(true);

                if (!editable) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }

                if (targetUuid == null) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
                    return;
                }

                // Book letters: a right-click deletes and reopens the view, and a left-click opens
                // the letter for reading.
                if (event.getClick().isRightClick()) {
                    String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                    plugin.getMailboxMutationService().removeMailById(
                            targetUuid, mailId, InternalMailType.BOOK_LETTER, "admin_inbox_book_letter_delete"
                    );
                    plugin.getAdminManager().openInboxView(player, targetUuid, currentPage);
                } else if (event.getClick().isLeftClick()) {
                    plugin.getAdminManager().readAdminInboxBookLetter(player, targetUuid, currentPage, clicked);
                }
                return;
            }

            if (clicked != null && (plugin.getLetterManager().isLetterItem(clicked)
                    || plugin.getMoneyMailManager().isMoneyItem(clicked))) {
                event.setCancelled(true);

                if (!editable) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                    return;
                }

                if (targetUuid == null) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
                    return;
                }

                // Money mail on shift-right is taken by the admin. Any other right-click deletes,
                // passing MONEY_MAIL or PAPER_LETTER as the expected type according to the item.
                if (plugin.getMoneyMailManager().isMoneyItem(clicked) && event.getClick() == ClickType.SHIFT_RIGHT) {
                    String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                    plugin.getAdminManager().takeInboxMoney(player, targetUuid, currentPage, mailId);
                } else if (event.getClick().isRightClick()) {
                    String mailId = plugin.getInboxSessionManager().getMailId(player.getUniqueId(), rawSlot);
                    com.telvetor.mailboxgui.model.InternalMailType expectedType =
                            plugin.getMoneyMailManager().isMoneyItem(clicked)
                                    ? com.telvetor.mailboxgui.model.InternalMailType.MONEY_MAIL
                                    : com.telvetor.mailboxgui.model.InternalMailType.PAPER_LETTER;
                    plugin.getMailboxMutationService().removeMailById(
                            targetUuid, mailId, expectedType, "admin_inbox_mail_delete"
                    );
                    plugin.getAdminManager().openInboxView(player, targetUuid, currentPage);
                }
                return;
            }

            // Other items in mail slots can be moved only by admins with edit permission; for
            // viewers the click is cancelled.
            if (!editable) {
                event.setCancelled(true);
            }
            return;
        }

        // Outside the mail slots every click is cancelled; named items in 45 and 53 page, 48
        // returns to target selection and 50 opens the clear-inbox confirmation for editors.
        event.setCancelled(true);

        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            if (clicked.getItemMeta().hasDisplayName()) {
                if (rawSlot == 45) {
                    if (targetUuid != null) {
                        plugin.getAdminManager().openInboxView(player, targetUuid, currentPage - 1);
                    }
                    return;
                }

                if (rawSlot == 53) {
                    if (targetUuid != null) {
                        plugin.getAdminManager().openInboxView(player, targetUuid, currentPage + 1);
                    }
                    return;
                }

                if (rawSlot == 48) {
                    plugin.getAdminManager().openInboxCheckSelection(player);
                    return;
                }

                if (rawSlot == 50) {
                    if (!editable) {
                        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                        return;
                    }
                    if (targetUuid != null) {
                        plugin.getAdminManager().openInboxClearConfirm(player, targetUuid, currentPage);
                    }
                }
            }
        }
    }

    /**
     * Money message-mode menu shared by the player and admin money flows; the admin flow is chosen
     * when the server letter manager reports an active admin money compose. Slot 15 passes true
     * and slot 11 passes false to the chosen manager.
     */
    private void handleMoneyMessageModeClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getRawSlot() >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
            return;
        }

        boolean adminFlow = plugin.getServerLetterManager().isAdminMoneyComposeActive(player.getUniqueId());
        if (event.getRawSlot() == 15) {
            if (adminFlow) {
                plugin.getServerLetterManager().chooseAdminMoneyMessageMode(player, true);
            } else {
                plugin.getMoneyMailManager().chooseMessageMode(player, true);
            }
            return;
        }

        if (event.getRawSlot() == 11) {
            if (adminFlow) {
                plugin.getServerLetterManager().chooseAdminMoneyMessageMode(player, false);
            } else {
                plugin.getMoneyMailManager().chooseMessageMode(player, false);
            }
            return;
        }

        // Back cancels the admin prompt, or for players ends the money session and returns to
        // target selection at page 0.
        if (event.getRawSlot() == 22) {
            if (adminFlow) {
                plugin.getServerLetterManager().cancelPrompt(player);
            } else {
                plugin.getMoneyMailManager().endSession(player.getUniqueId());
                plugin.getMoneyMailManager().openTargetSelection(player, 0);
            }
        }
    }

    /**
     * Package recipient selection for the player and admin flows, with the same controls as the
     * letter target menu. Choosing a target opens the matching compose menu for that recipient.
     */
    private void handlePackageTargetClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        PackageTargetGUI targetGUI = plugin.getPackageManager().getTargetGUI();
        int currentPage = targetGUI.getPageFromTitle(InventoryViewCompat.getTitle(event.getView()));
        boolean adminSelection = plugin.getServerLetterManager()
                .isPendingPackageTargetSelection(player.getUniqueId());

        if (clicked.hasItemMeta() && clicked.getItemMeta() != null) {
            ItemMeta meta = clicked.getItemMeta();
            if (meta.hasDisplayName()) {
                if (event.getRawSlot() == 45) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openPackageTargetSelection(player, currentPage - 1);
                    } else {
                        plugin.getPackageManager().openTargetSelection(player, currentPage - 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 53) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().openPackageTargetSelection(player, currentPage + 1);
                    } else {
                        plugin.getPackageManager().openTargetSelection(player, currentPage + 1);
                    }
                    return;
                }

                if (event.getRawSlot() == 48) {
                    if (adminSelection) {
                        plugin.getServerLetterManager().cancelPackageTargetSelection(player);
                    } else {
                        returnToPlayerComposeOrigin(player);
                    }
                    return;
                }

                if (event.getRawSlot() == 50) {
                    plugin.getTypedRecipientInputManager().begin(player,
                            adminSelection ? TypedRecipientInputManager.Action.ADMIN_PACKAGE
                                    : TypedRecipientInputManager.Action.PLAYER_PACKAGE,
                            currentPage);
                    return;
                }

                if (event.getRawSlot() == 51) {
                    targetGUI.cycleFilter(player);
                    if (adminSelection) {
                        plugin.getServerLetterManager().openPackageTargetSelection(player, 0);
                    } else {
                        plugin.getPackageManager().openTargetSelection(player, 0);
                    }
                    return;
                }
            }
        }

        if (!targetGUI.isTargetItem(clicked)) {
            return;
        }

        UUID targetUuid = targetGUI.getTargetUuid(clicked);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-target-not-found"));
            return;
        }

        if (adminSelection) {
            plugin.getServerLetterManager().selectPackageTargetAndOpenCompose(player, targetUuid);
        } else {
            plugin.getPackageManager().selectTargetAndOpenCompose(player, targetUuid);
        }
    }

    /**
     * Player package compose. The bottom row shifts when a COD currency is available: with a
     * 54-slot view bottomStart is 45, so with COD the buttons are confirm 46, experience 48, COD
     * 50 and cancel 52, and without COD confirm 47, experience 49 and cancel 51, with codSlot set
     * to -1.
     */
    private void handlePackageComposeClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();
        ClickType click = event.getClick();

        boolean codAvailable = plugin.getPackageManager().isAnyCodCurrencyAvailable();
        int bottomStart = top.getSize() - 9;
        int confirmSlot;
        int experienceSlot;
        int codSlot;
        int cancelSlot;
        if (codAvailable) {
            confirmSlot = bottomStart + 1;
            experienceSlot = bottomStart + 3;
            codSlot = bottomStart + 5;
            cancelSlot = bottomStart + 7;
        } else {
            confirmSlot = bottomStart + 2;
            experienceSlot = bottomStart + 4;
            codSlot = -1;
            cancelSlot = bottomStart + 6;
        }

        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        // A shift-click from the player's own inventory that would move a package into the compose
        // area is blocked with the nesting message, so a package can never contain a package.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                && rawSlot >= top.getSize()
                && plugin.getPackageManager().isPackageItem(event.getCurrentItem())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
            return;
        }

        if (rawSlot < top.getSize()) {
            // Slot 4 is the message button in every layout; it begins the chat prompt for the
            // package message.
            if (rawSlot == 4) {
                event.setCancelled(true);
                plugin.getPackageManager().beginMessagePrompt(player, top);
                return;
            }

            if (rawSlot == experienceSlot) {
                event.setCancelled(true);
                plugin.getPackageManager().beginExperiencePrompt(player, top);
                return;
            }

            if (codAvailable && rawSlot == codSlot) {
                event.setCancelled(true);
                plugin.getPackageManager().beginCodPrompt(player, top);
                return;
            }

            if (rawSlot == confirmSlot) {
                event.setCancelled(true);
                plugin.getPackageManager().confirmAndSend(player, top);
                return;
            }

            // Cancel hands the staged items back through the package manager and then returns to
            // recipient selection at page 0.
            if (rawSlot == cancelSlot) {
                event.setCancelled(true);
                plugin.getPackageManager().cancelComposeAndReturnItems(player, top);
                plugin.getPackageManager().openTargetSelection(player, 0);
                return;
            }

            // The experience item placed in the package can't be moved; a right-click removes it
            // from the session and from the view and confirms with a sound and message.
            if (plugin.getPackageManager().isPackageExperienceItem(event.getCurrentItem())) {
                event.setCancelled(true);
                if (click.isRightClick()) {
                    PackageComposeSession session = plugin.getPackageManager().getSession(player.getUniqueId());
                    if (session != null) {
                        session.clearPackageExperience();
                    }
                    top.setItem(rawSlot, null);
                    plugin.getSoundManager().play(player, "cancel");
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cleared"));
                }
                return;
            }

            if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
                event.setCancelled(true);
                return;
            }

            // Only the package manager's allowed slots accept items; every other top slot,
            // including the unused bottom-row positions, is locked.
            if (!plugin.getPackageManager().isAllowedPackageSlot(rawSlot)) {
                event.setCancelled(true);
                return;
            }

            // Placing a package from the cursor is blocked with the nesting message, and placing
            // an experience item from the cursor is blocked silently; other placements and pickups
            // in allowed slots go through.
            if (isCursorPlacementAction(action)
                    && plugin.getPackageManager().isPackageItem(event.getCursor())) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
                return;
            }

            if (isCursorPlacementAction(action)
                    && plugin.getPackageManager().isPackageExperienceItem(event.getCursor())) {
                event.setCancelled(true);
            }
            return;
        }

        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
            event.setCancelled(true);
            return;
        }

        // A shift-click from the player's inventory is only refused when every package content
        // slot is already filled.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                && isPackageAreaFull(top)) {
            event.setCancelled(true);
        }
    }

    /**
     * Player package receive view. An invalid receive lease cancels the click and closes the menu
     * before anything in the package can change.
     */
    private void handlePackageReceiveClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!plugin.getPackageManager().isReceiveSessionLeaseValid(player)) {
            event.setCancelled(true);
            player.closeInventory();
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();
        ClickType click = event.getClick();
        int bottomStart = top.getSize() - 9;
        int closeSlot = bottomStart + 6;

        if (rawSlot >= 0
                && rawSlot < top.getSize()
                && plugin.getPackageManager().isUnsupportedPackageContentPlaceholder(event.getCurrentItem())) {
            event.setCancelled(true);
            return;
        }

        // A content-slot click is first offered to the partial-receive handler. When it takes the
        // click, the event stays cancelled and the player's inventory is resent next tick so the
        // client shows the real contents; otherwise the earlier cancelled state is restored and
        // the normal rules below apply.
        if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
            boolean wasCancelled = event.isCancelled();
            event.setCancelled(true);
            if (plugin.getPackageManager().handlePartialReceiveClick(player, rawSlot)) {
                plugin.getServer().getScheduler().runTask(plugin, player::updateInventory);
                return;
            }
            event.setCancelled(wasCancelled);
        }

        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        // The close button sits at bottomStart plus 6, for example 51 in a 54-slot view.
        if (rawSlot < top.getSize()) {
            if (rawSlot == closeSlot) {
                event.setCancelled(true);
                player.closeInventory();
                return;
            }

            // An experience item is redeemed on click instead of being picked up; on success its
            // slot is emptied and a live save is scheduled.
            if (plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)
                    && plugin.getPackageManager().isPackageExperienceItem(event.getCurrentItem())) {
                event.setCancelled(true);
                if (plugin.getPackageManager().redeemPackageExperienceItem(player, event.getCurrentItem())) {
                    top.setItem(rawSlot, null);
                    plugin.getPackageManager().scheduleReceiveLiveSave(player, top);
                }
                return;
            }

            if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
                event.setCancelled(true);
                return;
            }

            // In the top inventory only content slots can change, and only by taking items:
            // placing or swapping from the cursor is refused. Each allowed change schedules a live
            // save of the view.
            if (!plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
                event.setCancelled(true);
                return;
            }

            if (isCursorPlacementAction(action)) {
                event.setCancelled(true);
                return;
            }
            plugin.getPackageManager().scheduleReceiveLiveSave(player, top);
            return;
        }

        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            event.setCancelled(true);
        }
    }

    /**
     * Package preview: in the bottom row, offset 2 accepts, 4 cancels and 6 declines; in a 54-slot
     * view those are 47, 49 and 51. Every click is cancelled.
     */
    private void handlePackagePreviewClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        int size = InventoryViewCompat.getTopInventory(event.getView()).getSize();
        int bottomStart = size - 9;
        if (rawSlot == bottomStart + 2) {
            plugin.getPackageManager().handlePreviewAccept(player);
        } else if (rawSlot == bottomStart + 4) {
            plugin.getPackageManager().handlePreviewCancel(player);
        } else if (rawSlot == bottomStart + 6) {
            plugin.getPackageManager().handlePreviewDecline(player);
        }
    }

    /**
     * Admin package compose, with the same bottom-row layout as the player version and the same
     * nesting and experience rules, handled by the server letter manager.
     */
    private void handleAdminPackageComposeClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = InventoryViewCompat.getTopInventory(event.getView());
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();
        ClickType click = event.getClick();

        boolean codAvailable = plugin.getPackageManager().isAnyCodCurrencyAvailable();
        int bottomStart = top.getSize() - 9;
        int confirmSlot;
        int experienceSlot;
        int codSlot;
        int cancelSlot;
        if (codAvailable) {
            confirmSlot = bottomStart + 1;
            experienceSlot = bottomStart + 3;
            codSlot = bottomStart + 5;
            cancelSlot = bottomStart + 7;
        } else {
            confirmSlot = bottomStart + 2;
            experienceSlot = bottomStart + 4;
            codSlot = -1;
            cancelSlot = bottomStart + 6;
        }

        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                && rawSlot >= top.getSize()
                && plugin.getPackageManager().isPackageItem(event.getCurrentItem())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
            return;
        }

        if (rawSlot < top.getSize()) {
            if (rawSlot == 4) {
                event.setCancelled(true);
                plugin.getServerLetterManager().beginAdminPackageMessagePrompt(player, top);
                return;
            }

            // Slots 3 and 5 become return toggles only when the server letter manager reports they
            // should be shown for this admin; otherwise they count as ordinary slots.
            if (plugin.getServerLetterManager().shouldShowAdminPackageAdminInboxToggles(player) && rawSlot == 3) {
                event.setCancelled(true);
                plugin.getServerLetterManager().toggleAdminPackageCodPaymentReturn(player, top);
                return;
            }

            if (plugin.getServerLetterManager().shouldShowAdminPackageAdminInboxToggles(player) && rawSlot == 5) {
                event.setCancelled(true);
                plugin.getServerLetterManager().toggleAdminPackageCodDeclinedExpiredReturn(player, top);
                return;
            }

            if (rawSlot == confirmSlot) {
                event.setCancelled(true);
                plugin.getServerLetterManager().confirmAndSendPackage(player, top);
                return;
            }

            if (rawSlot == experienceSlot) {
                event.setCancelled(true);
                plugin.getServerLetterManager().beginAdminPackageExperiencePrompt(player, top);
                return;
            }

            if (codAvailable && rawSlot == codSlot) {
                event.setCancelled(true);
                plugin.getServerLetterManager().beginAdminPackageCodPrompt(player, top);
                return;
            }

            // Cancel hands the staged items back; unlike the player flow it does not reopen
            // recipient selection here.
            if (rawSlot == cancelSlot) {
                event.setCancelled(true);
                plugin.getServerLetterManager().cancelPackageComposeAndReturnItems(player, top);
                return;
            }

            if (plugin.getPackageManager().isPackageExperienceItem(event.getCurrentItem())) {
                event.setCancelled(true);
                if (click.isRightClick()) {
                    plugin.getServerLetterManager().clearAdminPackageExperience(player.getUniqueId());
                    top.setItem(rawSlot, null);
                    plugin.getSoundManager().play(player, "cancel");
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cleared"));
                }
                return;
            }

            if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
                event.setCancelled(true);
                return;
            }

            if (!plugin.getPackageManager().isAllowedPackageSlot(rawSlot)) {
                event.setCancelled(true);
                return;
            }

            if (isCursorPlacementAction(action)
                    && plugin.getPackageManager().isPackageItem(event.getCursor())) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
                return;
            }

            if (isCursorPlacementAction(action)
                    && plugin.getPackageManager().isPackageExperienceItem(event.getCursor())) {
                event.setCancelled(true);
            }
            return;
        }

        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && isPackageAreaFull(top)) {
            event.setCancelled(true);
        } else if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            plugin.getPackageManager().scheduleReceiveLiveSave(player, top);
        }
    }

    /**
     * Closing the read-only check inbox only notifies the check manager, and it is tested first so
     * that close never counts as leaving the player inbox. Closing the player inbox or its filter,
     * matched by holder or by title, is passed to the inbox manager.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onInboxClose(InventoryCloseEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        InboxGUI inboxGUI = plugin.getInboxManager().getInboxGUI();

        if (event.getInventory().getHolder() instanceof MailboxGuiHolder holder
                && holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK) {
            if (event.getPlayer() instanceof Player player && plugin.getMailboxCheckManager() != null) {
                plugin.getMailboxCheckManager().handleInventoryClosed(player);
            }
            return;
        }

        boolean playerInboxGui = isHolderType(event.getInventory(), MailboxGuiHolder.GuiType.PLAYER_INBOX)
                || isHolderType(event.getInventory(), MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER)
                || inboxGUI.isInboxTitle(title);
        if (!playerInboxGui) {
            return;
        }

        if (event.getPlayer() instanceof Player player) {
            plugin.getInboxManager().handleInboxClosed(player);
        }
    }

    /**
     * For redesigned sessions the send-mail menu counts as part of the inbox, so closing it is
     * treated like closing the inbox; without a redesigned session the close is ignored.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onSendMailMenuClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !title.equals(new SendMailMenuGUI(plugin).getTitle(player))) {
            return;
        }
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        if (session != null && session.isRedesigned()) {
            plugin.getInboxManager().handleInboxClosed(player);
        }
    }

    /**
     * Closing the admin inbox view completes the admin's exit from the inbox session manager, when
     * one exists, before the admin manager handles the close.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAdminInboxViewClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        String title = InventoryViewCompat.getTitle(event.getView());
        if (!plugin.getAdminManager().getInboxViewGUI().isViewTitle(title)) {
            return;
        }

        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().completeExit(player);
        }
        plugin.getAdminManager().handleInboxViewClosed(player);
    }

    /**
     * Only closes of the shared admin inbox or its filter count. The exit is completed when no
     * session exists or the closed view carries the current session id, so closing an older view
     * that a newer one replaced does not end the newer session.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onSharedAdminInboxClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        if (!(event.getInventory().getHolder() instanceof MailboxGuiHolder holder)
                || (holder.getGuiType() != MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX
                && holder.getGuiType() != MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX_FILTER)) {
            return;
        }

        if (plugin.getAdminInboxSessionManager() != null) {
            AdminInboxSessionManager.AdminInboxSession session =
                    plugin.getAdminInboxSessionManager().getSession(player.getUniqueId());
            if (session == null || session.getSessionId().equals(holder.getSessionId())) {
                plugin.getAdminInboxSessionManager().completeExit(player);
            }
        }
    }

    /**
     * Closing the admin package action view passes the closed inventory to the admin manager so it
     * can handle the items left in it.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAdminPackageViewClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        String title = InventoryViewCompat.getTitle(event.getView());
        if (!plugin.getAdminManager().getPackageActionGUI().isTitle(title)) {
            return;
        }

        plugin.getAdminManager().handleInboxPackageActionClose(player, event.getInventory());
    }

    /**
     * The read-only package check only notifies the check manager. For the receive view the close
     * is handled only with an open receive context, and a pending view-refresh flag is consumed
     * instead, so a close caused by reopening the view is not treated as leaving it.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPackageReceiveClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof MailboxGuiHolder holder
                && holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK) {
            if (event.getPlayer() instanceof Player player && plugin.getMailboxCheckManager() != null) {
                plugin.getMailboxCheckManager().handleInventoryClosed(player);
            }
            return;
        }

        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        String receiveTitle = plugin.getPackageManager().getReceiveGUI().getTitle(player);
        if (!title.equals(receiveTitle)) {
            return;
        }
        if (!plugin.getPackageManager().hasOpenReceiveContext(player.getUniqueId())) {
            return;
        }
        if (plugin.getPackageManager().consumeReceiveViewRefresh(player.getUniqueId())) {
            return;
        }
        plugin.getPackageManager().handleReceiveClose(player, event.getInventory());
    }

    /**
     * Closing the compose menu cancels the draft and returns its items, except when no package
     * session exists or the package manager is waiting for chat input, so a close during a chat
     * prompt keeps the draft.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPackageComposeClose(InventoryCloseEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        String composeTitle = new PackageComposeGUI(plugin).getTitle(player);
        if (!title.equals(composeTitle)) {
            return;
        }
        if (!plugin.getPackageManager().hasActiveSession(player.getUniqueId())) {
            return;
        }
        if (plugin.getPackageManager().isWaitingForPackageChatInput(player.getUniqueId())) {
            return;
        }
        plugin.getPackageManager().cancelComposeAndReturnItems(player, event.getInventory());
    }

    /**
     * Closing the message-mode menu ends the player's money session unless it is waiting for chat
     * input, and cancels an admin money compose unless an admin money prompt is active.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onMoneyMessageModeClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !title.equals(plugin.getMoneyMailManager().getMessageModeGUI().getTitle(player))) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (plugin.getMoneyMailManager().hasActiveSession(uuid)
                && !plugin.getMoneyMailManager().isWaitingForChatInput(uuid)) {
            plugin.getMoneyMailManager().endSession(uuid);
        }
        if (plugin.getServerLetterManager().isAdminMoneyComposeActive(uuid)
                && !plugin.getServerLetterManager().hasActiveMoneyPrompt(uuid)) {
            plugin.getServerLetterManager().cancelPrompt(player);
        }
    }

    /**
     * Like the player compose close, with one extra case: a pending compose-refresh flag is
     * consumed instead of cancelling, so reopening the menu to redraw it keeps the draft.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAdminPackageComposeClose(InventoryCloseEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        String composeTitle = new AdminPackageComposeGUI().getTitle(player);
        if (!title.equals(composeTitle)) {
            return;
        }
        if (!plugin.getServerLetterManager().hasActivePackageSession(player.getUniqueId())) {
            return;
        }
        if (plugin.getServerLetterManager().isWaitingForAdminPackageChatInput(player.getUniqueId())) {
            return;
        }
        if (plugin.getServerLetterManager().consumeAdminPackageComposeRefresh(player.getUniqueId())) {
            return;
        }
        plugin.getServerLetterManager().cancelPackageComposeAndReturnItems(player, event.getInventory());
    }

    /**
     * Any drag touching at least one top-inventory slot of an inbox, check inbox or filter is
     * cancelled; drags inside the player's own inventory stay allowed. In a 54-slot view a drag
     * over raw slots 60 and 3 is cancelled because of 3.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInboxDrag(InventoryDragEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        boolean playerInboxGui = isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX)
                || isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK)
                || isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER)
                || plugin.getInboxManager().getInboxGUI().isInboxTitle(title);
        if (!playerInboxGui) {
            return;
        }

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            event.setCancelled(true);
            return;
        }
    }

    /**
     * Same top-slot rule for the shared admin inbox and its filter.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSharedAdminInboxDrag(InventoryDragEvent event) {
        if (!isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX)
                && !isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX_FILTER)) {
            return;
        }

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            event.setCancelled(true);
            return;
        }
    }

    /**
     * The read-only package check and the admin package action view refuse any drag that touches
     * their top inventory; the check view is tested by holder first, then the action view by
     * title.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAdminPackageViewDrag(InventoryDragEvent event) {
        if (isHolderType(InventoryViewCompat.getTopInventory(event.getView()),
                MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK)) {
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                    continue;
                }
                event.setCancelled(true);
                return;
            }
            return;
        }

        String title = InventoryViewCompat.getTitle(event.getView());
        if (!plugin.getAdminManager().getPackageActionGUI().isTitle(title)) {
            return;
        }

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            event.setCancelled(true);
            return;
        }
    }

    /**
     * Drags into the package receive view are refused as soon as any dragged slot lies in its top
     * inventory.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPackageReceiveDrag(InventoryDragEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String receiveTitle = plugin.getPackageManager().getReceiveGUI().getTitle(player);
        if (!title.equals(receiveTitle)) {
            return;
        }

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            event.setCancelled(true);
            return;
        }
    }

    /**
     * In the compose view a drag touching any top slot outside the content slots is cancelled. A
     * drag that reaches only content slots is then refused if any of the new stacks is a package,
     * with the nesting message.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPackageComposeDrag(InventoryDragEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String composeTitle = new PackageComposeGUI(plugin).getTitle(player);
        if (!title.equals(composeTitle)) {
            return;
        }

        boolean touchesPackageArea = false;
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            if (!plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
                event.setCancelled(true);
                return;
            }
            touchesPackageArea = true;
        }

        if (!touchesPackageArea) {
            return;
        }

        for (ItemStack item : event.getNewItems().values()) {
            if (plugin.getPackageManager().isPackageItem(item)) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player pl) {
                    pl.sendMessage(plugin.getMessageManager().getMessage(pl, "package-nesting-blocked"));
                }
                return;
            }
        }
    }

    /**
     * Admin compose version of the same drag rules, matched by the admin compose title.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAdminPackageComposeDrag(InventoryDragEvent event) {
        String title = InventoryViewCompat.getTitle(event.getView());
        if (title == null || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String composeTitle = new AdminPackageComposeGUI().getTitle(player);
        if (!title.equals(composeTitle)) {
            return;
        }

        boolean touchesPackageArea = false;
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < 0 || rawSlot >= InventoryViewCompat.getTopInventory(event.getView()).getSize()) {
                continue;
            }
            if (!plugin.getPackageManager().getPackageContentSlots().contains(rawSlot)) {
                event.setCancelled(true);
                return;
            }
            touchesPackageArea = true;
        }

        if (!touchesPackageArea) {
            return;
        }

        for (ItemStack item : event.getNewItems().values()) {
            if (plugin.getPackageManager().isPackageItem(item)) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player pl) {
                    pl.sendMessage(plugin.getMessageManager().getMessage(pl, "package-nesting-blocked"));
                }
                return;
            }
        }
    }

    /**
     * Returns true and sends the lock message when either draft kind is active, so callers only
     * have to cancel their event.
     */
    private boolean protectActiveBookDraft(Player player) {
        if (!isAnyBookDraftActive(player)) {
            return false;
        }

        sendBookDraftLockedMessage(player);
        return true;
    }

    /**
     * An admin draft and a player draft both count; a null player never does.
     */
    private boolean isAnyBookDraftActive(Player player) {
        if (player == null) {
            return false;
        }

        return plugin.getServerLetterManager().isAdminBookDraftActive(player)
                || plugin.getLetterManager().isPlayerBookDraftActive(player);
    }

    /**
     * The admin draft message wins when both draft kinds are active.
     */
    private void sendBookDraftLockedMessage(Player player) {
        if (player == null) {
            return;
        }

        if (plugin.getServerLetterManager().isAdminBookDraftActive(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-sendmail-book-letter-use-book"));
        } else if (plugin.getLetterManager().isPlayerBookDraftActive(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-use-book"));
        }
    }

    /**
     * Either global node grants everything. Otherwise each non-blank node is mapped and checked,
     * and the first granted one wins; with no usable node the result is false.
     */
    private boolean hasAdminNode(Player player, String... nodes) {
        if (player.hasPermission("mailboxgui.admin") || player.hasPermission("mailboxgui.admin.tools.*")) {
            return true;
        }

        for (String node : nodes) {
            if (node == null || node.isBlank()) {
                continue;
            }

            String mappedNode = mapAdminPermissionNode(node);
            if (player.hasPermission(mappedNode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Short nodes beginning with admin.tools. get the mailboxgui. prefix, for example
     * admin.tools.inboxcheck.see becomes mailboxgui.admin.tools.inboxcheck.see; every other node,
     * such as mailboxgui.admin.admininbox.open, is returned as given.
     */
    private String mapAdminPermissionNode(String node) {
        if (node == null) {
            return "";
        }

        if (node.startsWith("mailboxgui.admin.tools.")) {
            return node;
        }

        if (node.startsWith("admin.tools.")) {
            return "mailboxgui." + node;
        }

        return node;
    }

    /**
     * Seeing another player's inbox is allowed by the inbox-check wildcard, the see node or the
     * edit node, so edit rights also allow viewing.
     */
    private boolean canSeeAdminInbox(Player player) {
        return hasAdminNode(player,
                "admin.tools.inboxcheck.*",
                "admin.tools.inboxcheck.see",
                "admin.tools.inboxcheck.edit");
    }

    /**
     * Editing needs the inbox-check wildcard or the edit node; see alone is not enough.
     */
    private boolean canEditAdminInbox(Player player) {
        return hasAdminNode(player,
                "admin.tools.inboxcheck.*",
                "admin.tools.inboxcheck.edit");
    }

    /**
     * Returns true when it consumed the click. It acts only on shift-right with an id, and only
     * when the stored mail exists and may be deleted while restricted. The delete passes the
     * revision from the lookup. A CANCELLED result is silent, BUSY and other failures are
     * reported, and the admin view or the player's inbox reopens at the same page in every handled
     * case.
     */
    private boolean handleRestrictedMailDelete(Player player, UUID owner, String mailId,
            ClickType click, int page, boolean administrative) {
        if (click != ClickType.SHIFT_RIGHT || mailId == null) {
            return false;
        }
        MailboxMutationService.MutationResult stored =
                plugin.getMailboxMutationService().findMailById(owner, mailId);
        if (stored.status() != MailboxMutationService.Status.SUCCESS
                || !plugin.getMailNetworkAccessManager().canDeleteRestrictedMail(stored.item())) {
            return false;
        }
        if (administrative && !canEditAdminInbox(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }
        MailboxMutationService.MutationResult deleted = plugin.getMailboxMutationService()
                .deleteRestrictedMailById(owner, mailId, player, stored.revision());
        if (deleted.status() != MailboxMutationService.Status.SUCCESS
                && deleted.status() != MailboxMutationService.Status.CANCELLED) {
            player.sendMessage(plugin.getMessageManager().getMessage(
                    player,
                    deleted.status() == MailboxMutationService.Status.BUSY
                            ? "package-network-busy"
                            : "admin-package-view-claim-failed"));
        }
        if (administrative) {
            plugin.getAdminManager().openInboxView(player, owner, page);
        } else {
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, page);
        }
        return true;
    }

    /**
     * Each shared admin inbox check accepts the base admininbox node or its own specific node,
     * besides the global admin nodes.
     */
    private boolean canOpenSharedAdminInbox(Player player) {
        return hasAdminNode(player,
                "mailboxgui.admin.admininbox",
                "mailboxgui.admin.admininbox.open");
    }

    private boolean canClaimSharedAdminInbox(Player player) {
        return hasAdminNode(player,
                "mailboxgui.admin.admininbox",
                "mailboxgui.admin.admininbox.claim");
    }

    private boolean canCollectSharedAdminInboxMoney(Player player) {
        return hasAdminNode(player,
                "mailboxgui.admin.admininbox",
                "mailboxgui.admin.admininbox.collectmoney");
    }

    private boolean canClearSharedAdminInboxCodReturns(Player player) {
        return hasAdminNode(player,
                "mailboxgui.admin.admininbox",
                "mailboxgui.admin.admininbox.clearcodreturns");
    }

    private boolean canClearSharedAdminInboxAll(Player player) {
        return hasAdminNode(player,
                "mailboxgui.admin.admininbox",
                "mailboxgui.admin.admininbox.clearall");
    }

    /**
     * The four cursor actions that put items into the clicked slot: place all, one or some, and
     * swap with the cursor.
     */
    private boolean isCursorPlacementAction(InventoryAction action) {
        return action == InventoryAction.PLACE_ALL
                || action == InventoryAction.PLACE_ONE
                || action == InventoryAction.PLACE_SOME
                || action == InventoryAction.SWAP_WITH_CURSOR;
    }

    /**
     * True only when the access manager exists, the mail item carries a backend restriction and
     * this backend may not use it; in that case the restriction message is sent before returning.
     */
    private boolean isMailRestrictedOnThisBackend(Player player, ItemStack item) {
        if (plugin.getMailNetworkAccessManager() == null
                || !plugin.getMailNetworkAccessManager().hasBackendRestriction(item)
                || plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item)) {
            return false;
        }
        plugin.getMailNetworkAccessManager().sendRestrictedMessage(player, item);
        return true;
    }

    /**
     * True only when every content slot holds a non-air item; the first empty slot returns false,
     * and an empty slot list counts as full.
     */
    private boolean isPackageAreaFull(Inventory inventory) {
        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                return false;
            }
        }
        return true;
    }
}
