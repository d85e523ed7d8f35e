/*
 * Runs the whole lifecycle of parcel mail: players pick a target, fill a compose GUI and answer
 * chat prompts for a COD price, an experience amount and a message, then the contents are
 * serialized into a shulker-box inbox item whose persistent data also holds the sender, the COD
 * price, state flags and a compatibility manifest. Delivery goes straight into the target mailbox
 * or through the delayed queue. Recipients open packages from the inbox into a receive GUI, or
 * into a COD preview whose accept path debits the buyer, pays out and replaces the mail under
 * network leases, with snapshot rollback if it fails. Per-player state lives in UUID-keyed maps
 * for compose sessions, preview and receive contexts, leases and pending refresh tasks. The
 * payload is a binary format of checksummed records that can be fully decoded, inspected with
 * undecodable entries left opaque, or cut down to a subset of entries without re-encoding any
 * item.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.event.MailboxMailPreMutationEvent;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.gui.PackageComposeGUI;
import com.telvetor.mailboxgui.gui.PackagePreviewGUI;
import com.telvetor.mailboxgui.gui.PackageReceiveGUI;
import com.telvetor.mailboxgui.gui.PackageTargetGUI;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.PackageCompatibilityManifest;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.model.PackageComposeSession;
import com.telvetor.mailboxgui.model.PackageComposeStage;
import com.telvetor.mailboxgui.model.PackagePreviewContext;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;
import com.telvetor.mailboxgui.util.InventoryViewCompat;
import com.telvetor.mailboxgui.util.MailItemMarker;
import com.telvetor.mailboxgui.util.MinecraftServerVersion;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.stream.IntStream;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * The state maps are plain HashMaps without synchronization; the deferred work in this class
 * re-enters them through the Bukkit scheduler's runTask and runTaskLater, which run on the main
 * server thread.
 */
public class PackageManager {

    /**
     * Marker int written first by serializeItemList and checked first by selectExactPackageEntries
     * and isCurrentPackageByteFormat; a payload that does not start with it fails both checks.
     */
    private static final int PACKAGE_ITEM_BYTES_MAGIC = -1296515667;
    /**
     * Fixed "mailboxgui" namespace, independent of the plugin instance, used on the PAPER
     * placeholders built by opaquePackageContent; this key holds the entry's index within its
     * payload.
     */
    private static final NamespacedKey OPAQUE_PACKAGE_INDEX = new NamespacedKey("mailboxgui", "opaque-package-content-index");
    /**
     * Holds the raw native record bytes of the opaque entry.
     */
    private static final NamespacedKey OPAQUE_PACKAGE_BYTES = new NamespacedKey("mailboxgui", "opaque-package-content-bytes");
    /**
     * Holds the hex SHA-256 of the whole source payload, tying the placeholder to the exact
     * payload it was cut from.
     */
    private static final NamespacedKey OPAQUE_PACKAGE_SOURCE = new NamespacedKey("mailboxgui", "opaque-package-source");
    /**
     * Rows of content slots; with seven usable columns per row this gives 4 × 7 = 28 content
     * slots.
     */
    private static final int PACKAGE_CONTENT_ROWS = 4;
    /**
     * Deepest nesting level captureManifestEntries accepts; the top-level item is depth 0, so
     * levels 0 to 4 pass and an item at depth 5 throws, which leaves a manifest incomplete or
     * makes serialization fail.
     */
    private static final int MAX_MANIFEST_SHULKER_DEPTH = 4;
    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * One compose session per sender UUID, created by selectTargetAndOpenCompose (replacing any
     * earlier one) and dropped by endSession after a send or a cancel.
     */
    private final Map<UUID, PackageComposeSession> activeSessions = new HashMap<>();
    /**
     * COD preview state per viewer, set when a pending COD package is opened from the inbox and
     * removed by accept, decline or cancel.
     */
    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    /**
     * Receive GUI state per viewer; its presence is what hasOpenReceiveContext reports and what
     * the live refresh and live save paths require.
     */
    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    /**
     * Leases guarding writes from a receive session, looked up by viewer UUID and released
     * whenever that viewer's receive GUI is reopened from the inbox or closed.
     */
    private final Map<UUID, OperationLock> receiveNetworkLocks = new HashMap<>();
    /**
     * At most one pending refresh task per viewer: each scheduler cancels and removes the previous
     * task before storing its own.
     */
    private final Map<UUID, BukkitTask> pendingReceiveRefreshTasks = new HashMap<>();
    /**
     * Viewers whose receive GUI is being reopened by refreshReceiveView; each flag is consumed
     * once through consumeReceiveViewRefresh.
     */
    private final Set<UUID> receiveViewRefreshes = new HashSet<>();
    private final PackageComposeGUI composeGUI;
    private final PackageTargetGUI targetGUI;
    private final PackagePreviewGUI previewGUI;
    private final PackageReceiveGUI receiveGUI;
    /**
     * Keys in the plugin's own namespace; together they form the persistent-data schema of a
     * package item, read back by the getters and by the *ForUpgrade helpers further down.
     */
    private final NamespacedKey packageKey;
    /**
     * Older Base64 string payload, read only as a fallback and removed by
     * upgradePackageContentSerialization.
     */
    private final NamespacedKey packageDataKey;
    /**
     * Current binary payload written by serializeItemList.
     */
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageSenderNameKey;
    /**
     * Vault part of the COD price as a double; getCodPaymentPrice uses it only when the codec
     * bytes are missing or decode to an empty price.
     */
    private final NamespacedKey packageCodAmountKey;
    /**
     * Full mixed COD price encoded by CodPaymentPriceCodec.
     */
    private final NamespacedKey packageCodPaymentBytesKey;
    /**
     * The returned, admin-origin and accepted flags are stored as INTEGER 1 or 0; readers treat
     * only exactly 1 as true.
     */
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    /**
     * Set only by markCodPaymentReturnToSender; when absent, the COD payment of an admin-origin
     * package is not routed back to its sender.
     */
    private final NamespacedKey packageCodPaymentReturnKey;
    /**
     * Marker and amount for the experience items made by createPackageExperienceItem.
     */
    private final NamespacedKey packageExperienceItemKey;
    private final NamespacedKey packageExperienceAmountKey;
    /**
     * Manifest text produced by buildPackageManifestText.
     */
    private final NamespacedKey packageManifestKey;
    /**
     * Legacy flag and reason written by markLegacyPackagePayload and cleared once
     * ensurePackageCompatibilityManifest writes a manifest.
     */
    private final NamespacedKey packageLegacyCompatibilityKey;
    private final NamespacedKey packageLegacyCompatibilityReasonKey;
    private final CodPaymentParser codPaymentParser;
    private final CodPaymentPriceCodec codPaymentPriceCodec;

    /**
     * Builds the four GUIs, every persistent-data key and the COD helpers, then subscribes to
     * mailbox change events so an open receive view follows changes made elsewhere.
     */
    public PackageManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.composeGUI = new PackageComposeGUI(plugin);
        this.targetGUI = new PackageTargetGUI(plugin);
        this.previewGUI = new PackagePreviewGUI(plugin);
        this.receiveGUI = new PackageReceiveGUI(plugin);
        this.packageKey = new NamespacedKey(plugin, "MailboxGUI_package");
        this.packageDataKey = new NamespacedKey(plugin, "MailboxGUI_package_data");
        this.packageDataBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_data_bytes");
        this.packageSenderUuidKey = new NamespacedKey(plugin, "MailboxGUI_package_sender_uuid");
        this.packageSenderNameKey = new NamespacedKey(plugin, "MailboxGUI_package_sender_name");
        this.packageCodAmountKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_amount");
        this.packageCodPaymentBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_payment_bytes");
        this.packageReturnedCodKey = new NamespacedKey(plugin, "MailboxGUI_package_returned_cod");
        this.packageAdminOriginKey = new NamespacedKey(plugin, "MailboxGUI_package_admin_origin");
        this.packageAcceptedCodKey = new NamespacedKey(plugin, "MailboxGUI_package_accepted_cod");
        this.packageCodPaymentReturnKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_payment_return");
        this.packageExperienceItemKey = new NamespacedKey(plugin, "MailboxGUI_package_experience_item");
        this.packageExperienceAmountKey = new NamespacedKey(plugin, "MailboxGUI_package_experience_amount");
        this.packageManifestKey = new NamespacedKey(plugin, "MailboxGUI_package_manifest");
        this.packageLegacyCompatibilityKey = new NamespacedKey(plugin, "MailboxGUI_package_legacy_compatibility");
        this.packageLegacyCompatibilityReasonKey = new NamespacedKey(plugin, "MailboxGUI_package_legacy_compatibility_reason");
        this.codPaymentParser = new CodPaymentParser(plugin);
        this.codPaymentPriceCodec = new CodPaymentPriceCodec(plugin);

        if (plugin.getMailboxChangeBroadcaster() != null) {
            // Changes whose reason starts with "package_receive" come from this class's own
            // receive saves, such as "package_receive_update", so they are skipped instead of
            // reloading the view the player is editing.
            plugin.getMailboxChangeBroadcaster().register(event -> {
                if (!event.reason().startsWith("package_receive")) {
                    scheduleReceiveLiveRefresh(event.ownerUuid());
                }
            });
        }
    }

    public boolean isPackageEnabled() {
        return plugin.getConfig().getBoolean("package.enabled", true);
    }

    public boolean isCodAvailable() {
        return isVaultCodAvailable();
    }

    public boolean isCodGloballyEnabled() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.enabled", true);
    }

    public boolean isVaultCodEnabled() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.vault-economy-currency", true);
    }

    /**
     * Vault COD needs all four: the global COD switch, the Vault option, an economy hook, and that
     * hook reporting itself available; a missing hook short-circuits before isAvailable is called.
     */
    public boolean isVaultCodAvailable() {
        return isCodGloballyEnabled()
                && isVaultCodEnabled()
                && plugin.getEconomyHookManager() != null
                && plugin.getEconomyHookManager().isAvailable();
    }

    /**
     * Item-currency COD depends only on configuration, so it stays usable when no economy hook is
     * present.
     */
    public boolean isItemCurrencyCodEnabled() {
        return isCodGloballyEnabled()
                && plugin.getConfig().getBoolean("package.cash-on-demand.item-currency", true);
    }

    /**
     * True if either currency is usable; it decides the compose opening message and whether a COD
     * prompt can start.
     */
    public boolean isAnyCodCurrencyAvailable() {
        return isVaultCodAvailable() || isItemCurrencyCodEnabled();
    }

    public CodPaymentParser getCodPaymentParser() {
        return codPaymentParser;
    }

    public CodPaymentPriceCodec getCodPaymentPriceCodec() {
        return codPaymentPriceCodec;
    }

    public boolean isPackageExperienceEnabled() {
        return plugin.getConfig().getBoolean("package.experience.enabled", true);
    }

    /**
     * Returns true on the first empty slot or the first existing experience item, whose slot can
     * be reused; otherwise true only when the list is shorter than the 28 content slots. Example:
     * 28 non-experience items give false, 27 give true. A null draft counts as empty and gives
     * true.
     */
    public boolean hasEmptyContentSlotForExperience(List<ItemStack> draftContents) {
        List<ItemStack> safeContents = draftContents == null ? new ArrayList<>() : draftContents;
        for (ItemStack item : safeContents) {
            if (item == null || item.getType().isAir()) {
                return true;
            }
            if (isPackageExperienceItem(item)) {
                return true;
            }
        }
        return safeContents.size() < getPackageContentSlotCount();
    }

    /**
     * Builds the list the compose GUI shows: the first empty slot, or the first existing
     * experience item, becomes a fresh experience item for the amount; later experience items are
     * dropped rather than left as gaps, later empty slots stay null, other items are cloned.
     * Example: [A, null, B] with 50 becomes [A, XP(50), B]. With an amount of 0 every experience
     * item is removed.
     */
    public List<ItemStack> withVisiblePackageExperienceItem(List<ItemStack> draftContents, int experienceAmount) {
        List<ItemStack> visible = new ArrayList<>();
        List<ItemStack> safeContents = draftContents == null ? new ArrayList<>() : draftContents;
        boolean inserted = false;

        for (ItemStack item : safeContents) {
            if (item == null || item.getType().isAir()) {
                if (!inserted && experienceAmount > 0) {
                    visible.add(createPackageExperienceItem(experienceAmount));
                    inserted = true;
                } else {
                    visible.add(null);
                }
                continue;
            }
            if (isPackageExperienceItem(item)) {
                if (!inserted && experienceAmount > 0) {
                    visible.add(createPackageExperienceItem(experienceAmount));
                    inserted = true;
                }
                continue;
            }
            visible.add(item.clone());
        }

        // No slot was free during the walk, so the item is appended while the list is still under
        // 28 entries.
        if (!inserted && experienceAmount > 0 && visible.size() < getPackageContentSlotCount()) {
            visible.add(createPackageExperienceItem(experienceAmount));
        }
        // Trims trailing entries so the result never exceeds the slot count when the input was
        // longer than 28.
        while (visible.size() > getPackageContentSlotCount()) {
            visible.remove(visible.size() - 1);
        }
        return visible;
    }

    /**
     * Replaces experience items with null instead of removing them, so every remaining item keeps
     * its position; a null input gives an empty list.
     */
    public List<ItemStack> stripPackageExperienceItems(List<ItemStack> draftContents) {
        List<ItemStack> stripped = new ArrayList<>();
        if (draftContents == null) {
            return stripped;
        }
        for (ItemStack item : draftContents) {
            if (item == null || item.getType().isAir()) {
                stripped.add(null);
                continue;
            }
            if (isPackageExperienceItem(item)) {
                stripped.add(null);
                continue;
            }
            stripped.add(item.clone());
        }
        return stripped;
    }

    public boolean shouldSendCodRewardInMail() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.send-reward-in-mail", true);
    }

    public int getPackageSizeRows() {
        return PACKAGE_CONTENT_ROWS;
    }

    /**
     * 4 rows × 7 columns = 28.
     */
    public int getPackageContentSlotCount() {
        return getPackageSizeRows() * 7;
    }

    // Content slots are the inner seven columns of each row below the top row.
    public List<Integer> getPackageContentSlots() {
        List<Integer> slots = new ArrayList<>();
        int rows = getPackageSizeRows();
        // Example: row 1 starts at slot 9 and yields slots 10 to 16; row 4 starts at 36 and yields
        // 37 to 43, so the top row and the first and last column of every row are never content
        // slots.
        for (int row = 1; row <= rows; row++) {
            int rowStart = row * 9;
            for (int slot = rowStart + 1; slot <= rowStart + 7; slot++) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public PackageTargetGUI getTargetGUI() {
        return targetGUI;
    }

    public PackagePreviewGUI getPreviewGUI() {
        return previewGUI;
    }

    public PackageReceiveGUI getReceiveGUI() {
        return receiveGUI;
    }

    public boolean hasOpenReceiveContext(UUID uuid) {
        return receiveContexts.containsKey(uuid);
    }

    /**
     * Removes the flag while testing it, so a second call for the same reopen returns false.
     */
    public boolean consumeReceiveViewRefresh(UUID uuid) {
        return uuid != null && receiveViewRefreshes.remove(uuid);
    }

    public void openTargetSelection(Player player) {
        openTargetSelection(player, 0);
    }

    /**
     * Any admin send state is cleared before the selector opens; when the player has no
     * deliverable target the selector is not opened at all.
     */
    public void openTargetSelection(Player player, int page) {
        plugin.getServerLetterManager().clearAllAdminSendState(player.getUniqueId());
        List<MailboxData> availableTargets = mailboxManager.getAvailableDeliveryTargets(player);
        if (availableTargets.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        targetGUI.open(player, availableTargets, page);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Starts a fresh session at WAITING_FOR_ITEMS; put replaces any earlier session of this
     * player, discarding its draft, COD price and message. Target UUID and name are taken from the
     * stored mailbox data rather than from the argument.
     */
    public void selectTargetAndOpenCompose(Player player, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        PackageComposeSession session = new PackageComposeSession(player.getUniqueId());
        session.setTargetUuid(targetData.getOwnerUuid());
        session.setTargetName(targetData.getLastKnownName());
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        activeSessions.put(player.getUniqueId(), session);

        composeGUI.open(player);
        plugin.getSoundManager().play(player, "compose-open");

        // The opening message mentions COD only when at least one COD currency is usable; %count%
        // is the 28-slot capacity.
        String composeMessageKey = isAnyCodCurrencyAvailable() ? "package-compose-opened" : "package-compose-opened-no-cod";

        player.sendMessage(plugin.getMessageManager().getMessage(player, composeMessageKey)
            .replace("%count%", String.valueOf(getPackageContentSlotCount())));
    }

    public boolean hasActiveSession(UUID uuid) {
        return activeSessions.containsKey(uuid);
    }

    public PackageComposeSession getSession(UUID uuid) {
        return activeSessions.get(uuid);
    }

    public boolean isWaitingForCodInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_COD_AMOUNT;
    }

    public boolean isWaitingForExperienceInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT;
    }

    public boolean isWaitingForMessageInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_MESSAGE;
    }

    /**
     * True while any chat prompt is pending; handleChatInput dispatches on the same three stages.
     */
    public boolean isWaitingForPackageChatInput(UUID uuid) {
        return isWaitingForCodInput(uuid) || isWaitingForExperienceInput(uuid) || isWaitingForMessageInput(uuid);
    }

    public void endSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * Rebuilds the 28-slot list on each call and tests membership, so only the inner columns of
     * rows 1 to 4 are accepted.
     */
    public boolean isAllowedPackageSlot(int slot) {
        return getPackageContentSlots().contains(slot);
    }

    /**
     * Requires an active session, experience enabled and the use permission; only then is the
     * draft copied out of the GUI with experience items nulled, so the draft holds real items
     * while the amount stays in the session.
     */
    public void beginExperiencePrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        if (!isPackageExperienceEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-disabled"));
            return;
        }
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT);
        player.closeInventory();
        // The prompt quotes the player's current total experience, computed from level and
        // progress by getPlayerTotalExperience.
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-prompt")
                .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
    }

    /**
     * Captures the draft the same way as beginExperiencePrompt, then picks the prompt: combined
     * when both currencies are usable, the Vault prompt when only Vault is, and the item prompt
     * otherwise, which the availability check above limits to item currency being enabled.
     */
    public void beginCodPrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        if (!isAnyCodCurrencyAvailable()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_COD_AMOUNT);
        player.closeInventory();
        String promptKey;
        if (isVaultCodAvailable() && isItemCurrencyCodEnabled()) {
            promptKey = "package-cod-prompt-combined";
        } else if (isVaultCodAvailable()) {
            promptKey = "package-cod-prompt";
        } else {
            promptKey = "package-cod-item-prompt";
        }
            player.sendMessage(plugin.getMessageManager().getMessage(player, promptKey)
                    .replace("%currency%", getCodPromptCurrencyName())
                    .replace("%packagesize%", String.valueOf(getPackageContentSlotCount())));
    }

    public void beginMessagePrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_MESSAGE);
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-prompt"));
    }

    /**
     * Dispatches by stage; the COD and experience handlers get the normalized input, while the
     * message handler gets the original text and normalizes only to test its keywords, so a stored
     * message keeps the player's text. Without a session the chat line is ignored.
     */
    public void handleChatInput(Player player, String input) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (session.getStage() == PackageComposeStage.WAITING_FOR_COD_AMOUNT) {
            handleCodChatInput(player, session, normalizedInput);
            return;
        }
        if (session.getStage() == PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT) {
            handleExperienceChatInput(player, session, normalizedInput);
            return;
        }

        if (session.getStage() == PackageComposeStage.WAITING_FOR_MESSAGE) {
            handleMessageChatInput(player, session, input);
        }
    }

    /**
     * "cancel" returns to the compose GUI and keeps any previous message, "off" removes it, and
     * any other text must pass MailMessageRules. On invalid text the stage stays
     * WAITING_FOR_MESSAGE, so the player's next chat line is taken as a new attempt.
     */
    private void handleMessageChatInput(Player player, PackageComposeSession session, String input) {
        String normalized = ChatInputSanitizer.normalizeControlInput(input);
        if (normalized.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-cancelled"));
            return;
        }
        if (normalized.equalsIgnoreCase("off")) {
            session.clearAttachedMessage();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-cleared"));
            return;
        }
        if (input == null || input.isBlank() || !MailMessageRules.isValid(input)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-message-invalid"));
            return;
        }

        session.setAttachedMessage(input);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-set"));
    }

        /**
         * Used in prompts and error messages; falls back to the literal "currency" when no economy
         * hook is available, for example when only item currency is enabled.
         */
        private String getCodPromptCurrencyName() {
            if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
                return plugin.getEconomyHookManager().getCurrencyNamePlural();
            }
            return "currency";
        }

    /**
     * "cancel" keeps the current price, while "off", "none" and "0" clear it. If every currency
     * became unavailable since the prompt opened, the price is cleared and the GUI reopened.
     * Parsing receives the current currency switches and the 28-slot package size.
     */
    private void handleCodChatInput(Player player, PackageComposeSession session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cancelled"));
            return;
        }
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cleared"));
            return;
        }
        if (!isAnyCodCurrencyAvailable()) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        CodPaymentParseResult parseResult = codPaymentParser.parse(
            input,
            isVaultCodAvailable(),
            isItemCurrencyCodEnabled(),
            getPackageContentSlotCount()
        );
        // On a parse error the stage stays at WAITING_FOR_COD_AMOUNT so the player can type again;
        // a missing message key falls back to "package-cod-invalid".
        if (!parseResult.isSuccessful()) {
            String messageKey = parseResult.getMessageKey();
            if (messageKey == null || messageKey.isBlank()) {
                messageKey = "package-cod-invalid";
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, messageKey)
                    .replace("%packagesize%", String.valueOf(getPackageContentSlotCount()))
                    .replace("%currency%", getCodPromptCurrencyName()));
            return;
        }

        CodPaymentPrice codPaymentPrice = parseResult.getPrice();
        // Rejects a parsed price whose Vault or item part needs a currency that is switched off,
        // without leaving the prompt.
        if (!canProcessCodPaymentPrice(codPaymentPrice)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        session.setCodPaymentPrice(codPaymentPrice);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-set")
            .replace("%price%", codPaymentParser.formatPrice(player, codPaymentPrice)));
    }

    // 中文：处理玩家在聊天栏输入的封包经验值；cancel 返回封包界面，off、none 或 0 清除本次封包经验值。
    // English: Process package experience amount input from chat; cancel returns to the compose GUI, off, none, or 0 clears it.
    private void handleExperienceChatInput(Player player, PackageComposeSession session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            session.clearPackageExperience();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cleared"));
            return;
        }

        // Integer.parseInt rejects decimals, words and values beyond int range, all reported as an
        // invalid amount.
        int amount;
        try {
            amount = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        // -1, the default, means no limit; with a limit of 1000 an input of 1500 is refused and
        // the limit is quoted.
        int max = plugin.getConfig().getInt("package.experience.max-experience-per-package", -1);
        if (max > -1 && amount > max) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-limit-reached")
                    .replace("%max%", String.valueOf(max)));
            return;
        }

        // Only checks that the player has enough now; the experience is withdrawn later, in
        // confirmAndSend.
        int availableExperience = getPlayerTotalExperience(player);
        if (amount > availableExperience) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                    .replace("%experience%", String.valueOf(availableExperience)));
            return;
        }

        List<ItemStack> strippedDraft = stripPackageExperienceItems(session.getDraftContents());
        // A free slot is needed only when no experience was set before, because an existing amount
        // already holds one slot.
        if (!hasEmptyContentSlotForExperience(strippedDraft) && !session.hasPackageExperience()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-no-empty-slot"));
            return;
        }

        // The stripped draft replaces the stored one, so no experience item from an earlier amount
        // is carried along.
        session.setDraftContents(strippedDraft);
        session.setPackageExperienceAmount(amount);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        plugin.getSoundManager().play(player, "package-experience-set");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-set")
                .replace("%experience%", String.valueOf(amount)));
    }

    // 中文：取消封包时把物品（经验值物品除外）返还给玩家；背包不足的物品会掉落到玩家附近。
    // English: Return composed package items (except experience items) when cancelled; items that do not fit are dropped near the player.
    public void cancelComposeAndReturnItems(Player player, Inventory inventory) {
        // Items are read straight from the GUI's content slots; experience items are skipped
        // because their experience was never withdrawn from the player. Items that do not fit are
        // dropped at the player's location.
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir() || isPackageExperienceItem(item)) continue;
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            leftover.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
        // The session may already be gone; the session end and the message happen either way.
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            session.clearDraftContents();
            session.clearPackageExperience();
        }
        endSession(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cancelled"));
    }

    // 中文：确认发送封包；会校验封包物品、防套娃规则、经验值和 COD 配置。
    // English: Confirm and send a package; validates contents, nesting rules, experience, and COD config.
    public void confirmAndSend(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        // Experience items are separated from real items; when several are present the largest
        // amount wins, and with none the session's amount is used.
        List<ItemStack> packageItems = new ArrayList<>();
        int packageExperienceAmount = 0;
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                if (isPackageExperienceItem(item)) {
                    packageExperienceAmount = Math.max(packageExperienceAmount, getPackageExperienceAmount(item));
                } else {
                    packageItems.add(item.clone());
                }
            }
        }

        if (packageExperienceAmount <= 0) {
            packageExperienceAmount = session.getPackageExperienceAmount();
        }

        // A package needs at least one real item or a positive experience amount.
        if (packageItems.isEmpty() && packageExperienceAmount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-empty"));
            return;
        }

        // 中文：在创建物品前校验套娃和非空潜影盒。
        // English: Validate nesting and non-empty shulker boxes before creating the item.
        if (containsNestedPackage(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
            return;
        }
        if (containsNonEmptyShulkerBox(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-shulker-not-empty"));
            return;
        }

        // The experience checks run again here because level, config and permission can change
        // between the prompt and the send.
        if (packageExperienceAmount > 0) {
            if (!isPackageExperienceEnabled()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-disabled"));
                return;
            }
            if (!player.hasPermission("mailboxgui.player.use")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
                return;
            }
            int max = plugin.getConfig().getInt("package.experience.max-experience-per-package", -1);
            if (max > -1 && packageExperienceAmount > max) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-limit-reached")
                        .replace("%max%", String.valueOf(max)));
                return;
            }
            int availableExperience = getPlayerTotalExperience(player);
            if (packageExperienceAmount > availableExperience) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                        .replace("%experience%", String.valueOf(availableExperience)));
                return;
            }
            // The experience travels as a fresh experience item appended after the real items, so
            // it is the last entry of the stored contents.
            ItemStack experienceItem = createPackageExperienceItem(packageExperienceAmount);
            if (experienceItem == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-failed"));
                return;
            }
            packageItems.add(experienceItem);
        }

        CodPaymentPrice codPaymentPrice = session.getCodPaymentPrice();
        // An empty price skips the currency check; a non-empty one whose currency is now switched
        // off is cleared and the player is sent back to the compose GUI.
        if (!codPaymentPrice.isEmpty() && !canProcessCodPaymentPrice(codPaymentPrice)) {
            session.clearCod();
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        // Null means the message failed validation, no contents survived sanitizing, or
        // serialization failed.
        ItemStack packageItem = createPackageItem(player, packageItems, codPaymentPrice, false, session.getAttachedMessage());

        if (packageItem == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            plugin.getLogger().warning("[MailboxGUI] Failed to create package item for sender " + player.getName() + ".");
            return;
        }

        // Experience is withdrawn only after the package item was built, and only while the
        // withdraw option is on, which is the default.
        if (packageExperienceAmount > 0
                && plugin.getConfig().getBoolean("package.experience.withdraw-from-sender-on-send", true)
                && !removeExperience(player, packageExperienceAmount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                    .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
            return;
        }

        // A failed delivery gives the withdrawn amount back with giveExp; the session stays active
        // and the compose inventory is untouched, so the player can retry.
        if (!deliverPackage(player, session.getTargetUuid(), session.getTargetName(), packageItem)) {
            if (packageExperienceAmount > 0
                    && plugin.getConfig().getBoolean("package.experience.withdraw-from-sender-on-send", true)) {
                player.giveExp(packageExperienceAmount);
            }
            return;
        }

        // Only this successful path ends the session; every earlier return leaves it in place.
        plugin.getSoundManager().play(player, "package-send");
        session.clearDraftContents();
        session.clearPackageExperience();
        endSession(player.getUniqueId());
        player.closeInventory();
    }

    // 中文：读取封包延迟加入收件箱的秒数。
    // English: Read the package delivery delay in seconds.
    private int getDeliveryDelaySeconds() {
        // Default 5 seconds; 0 or a negative value makes deliverPackage insert the mail
        // immediately.
        return plugin.getConfig().getInt("package.delivery-delay-seconds", 5);
    }

    // 中文：创建管理员来源的封包收件箱物品；COD 不标记为返还给发送者。
    // English: Create an admin-origin package inbox item; COD is not marked for return to the sender.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount) {
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), false);
    }

    // 中文：创建管理员来源封包收件箱物品；可选择把 COD 标记为返还给发送者。
    // English: Create an admin-origin package inbox item; optionally mark collection COD for return to the sender.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount, boolean returnCodPaymentToSender) {
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的支持混合 COD 的封包收件箱物品。
    // English: Create an admin-origin package inbox item with mixed collection COD support.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnCodPaymentToSender) {
        // The builder is called with returnedCod false, adminOrigin true and acceptedCod false;
        // the return-to-sender flag is set or removed afterwards.
        ItemStack item = buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, false, true, false, null);
        return markCodPaymentReturnToSender(item, returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的封包收件箱物品并携带短消息。
    // English: Create an admin-origin package inbox item with a short message.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnCodPaymentToSender, String message) {
        ItemStack item = buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, false, true, false, null, message);
        return markCodPaymentReturnToSender(item, returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的测试封包；无 COD 并标记为已退回。
    // English: Create an admin-origin test package without COD, marked as returned.
    public ItemStack createAdminInboxTestPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        // Passing returnedCod true gives the yellow returned look and records a returned-at time
        // equal to the sent time.
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), true, true, false, null);
    }

    // 中文：创建管理员来源且已支付接收方 COD 的封包。
    // English: Create an admin-origin package whose receiver COD has already been paid.
    public ItemStack createAdminOriginAcceptedCodPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        // acceptedCod true forces an empty COD price and the blue accepted look, whatever contents
        // are passed.
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), false, true, true, null);
    }

    // 中文：创建使用紫色潜影盒外观的物品付款来源封包。
    // English: Create an item-payment origin package rendered as a purple shulker box.
    public ItemStack createAdminOriginCodItemPaymentItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        // Built as a plain admin-origin package first, then recoloured purple and renamed;
        // isCodItemCurrencyPaymentPackage later recognises it by exactly this material and name.
        ItemStack packageItem = buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), false, true, false, null);
        if (packageItem == null || packageItem.getType().isAir()) return null;

        packageItem.setType(Material.PURPLE_SHULKER_BOX);
        ItemMeta meta = packageItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name"));
            packageItem.setItemMeta(meta);
        }
        return packageItem;
    }

    // 中文：创建玩家来源的封包物品，保留发送者、内容、COD 和短消息数据。
    // English: Create a player-origin package item preserving sender, contents, COD, and short message data.
    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, double codAmount, boolean returnedCod) {
        return createPackageItem(sender, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod) {
        return createPackageItem(sender, contents, codPaymentPrice, returnedCod, null);
    }

    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, String message) {
        // Player packages are never admin-origin or accepted, and use the current time.
        return buildPackageInboxItem(sender.getName(), sender.getUniqueId(), contents, codPaymentPrice, returnedCod, false, false, null, message);
    }

    // 中文：构建封包在玩家收件箱中的展示物品、Lore 和 PDC 数据。
    // English: Build the displayed inbox item, lore, and PDC data for a package.
    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride) {
        // The double overloads wrap the amount with CodPaymentPrice.vaultOnly and delegate to the
        // price-based versions.
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod, adminOrigin, acceptedCod, timestampOverride);
    }

    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, returnedCod, adminOrigin, acceptedCod, timestampOverride, null);
    }

    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride, String message) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, returnedCod, adminOrigin, acceptedCod, timestampOverride, message, null);
    }

    /**
     * Returns null when the message breaks MailMessageRules, no non-air contents remain, the
     * payload cannot be serialized or the meta is missing; callers treat null as a failed build.
     */
    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride, String message, byte[] preservedPayload) {
        if (message != null && !message.isEmpty() && !MailMessageRules.isValid(message)) return null;

        List<ItemStack> sanitizedContents = sanitizeContents(contents);
        if (sanitizedContents.isEmpty()) return null;

        // Accepted packages never keep a price, whatever was passed; a null price becomes an empty
        // one.
        CodPaymentPrice safeCodPaymentPrice = acceptedCod
                ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
        // A preserved payload is stored byte for byte instead of re-serializing the contents; only
        // that it is non-empty is checked here.
        byte[] serializedContents = preservedPayload == null ? serializeItemList(sanitizedContents) : preservedPayload;
        if (serializedContents == null || serializedContents.length == 0) return null;

        long timestamp = timestampOverride == null ? plugin.getMailLoreManager().now() : timestampOverride;
        String safeSenderName = senderDisplayName == null || senderDisplayName.isBlank() ? "Unknown" : senderDisplayName;
        // Material and name follow the same precedence: accepted (blue) over returned (yellow)
        // over pending COD (red) over a plain shulker box.
        ItemStack item = new ItemStack(getPackageInboxMaterial(safeCodPaymentPrice, returnedCod, acceptedCod));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        meta.setDisplayName(plugin.getMessageManager().getRawMessage(getPackageInboxNameKey(safeCodPaymentPrice, returnedCod, acceptedCod)));
        meta.setLore(buildPackageInboxLore(safeSenderName, sanitizedContents, safeCodPaymentPrice, returnedCod, acceptedCod, timestamp, message));
        // The sent time goes into the meta, and a returned package also records the same time as
        // its return time.
        plugin.getMailLoreManager().setSentAt(meta, timestamp);
        if (returnedCod) {
            plugin.getMailLoreManager().setReturnedAt(meta, timestamp);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        MailItemMarker.set(pdc, packageKey);
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, serializedContents);
        if (senderUuid != null) {
            pdc.set(packageSenderUuidKey, PersistentDataType.STRING, senderUuid.toString());
        }
        pdc.set(packageSenderNameKey, PersistentDataType.STRING, safeSenderName);
        // The Vault amount is always stored, as 0 when there is none; the codec key is set only
        // when the codec produces bytes.
        pdc.set(packageCodAmountKey, PersistentDataType.DOUBLE, safeCodPaymentPrice.getVaultAmount());
        byte[] serializedCodPaymentPrice = codPaymentPriceCodec.serialize(safeCodPaymentPrice);
        if (serializedCodPaymentPrice.length > 0) {
            pdc.set(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY, serializedCodPaymentPrice);
        } else {
            pdc.remove(packageCodPaymentBytesKey);
        }
        pdc.set(packageReturnedCodKey, PersistentDataType.INTEGER, returnedCod ? 1 : 0);
        pdc.set(packageAdminOriginKey, PersistentDataType.INTEGER, adminOrigin ? 1 : 0);
        pdc.set(packageAcceptedCodKey, PersistentDataType.INTEGER, acceptedCod ? 1 : 0);
        // The manifest is always derived from the sanitized contents, even when a preserved
        // payload was passed; callers that preserve bytes write the original manifest back
        // afterwards.
        pdc.set(packageManifestKey, PersistentDataType.STRING, buildPackageManifestText(sanitizedContents));
        item.setItemMeta(meta);
        // The attached message is written through the finished item after setItemMeta, because the
        // lore manager takes the item rather than this meta.
        plugin.getMailLoreManager().setAttachedMessage(item, message);
        return item;
    }

    // 中文：生成封包收件箱物品的 Lore，包含来源、数量、经验值、COD 和打开/预览提示。
    // English: Build package inbox lore including sender, count, experience, COD, and open/preview hint.
    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, double codAmount, boolean returnedCod, boolean acceptedCod, long timestampMillis) {
        return buildPackageInboxLore(senderDisplayName, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod, timestampMillis);
    }

    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod, long timestampMillis) {
        return buildPackageInboxLore(senderDisplayName, contents, codPaymentPrice, returnedCod, acceptedCod, timestampMillis, null);
    }

    /**
     * Lore is built in a fixed order: separator, sender, sent time, entry count, optional
     * experience, optional price, separator, attached message, action hint. The count is the
     * number of entries, so a stack of 64 counts as 1 and the experience item counts as 1.
     */
    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod, long timestampMillis, String message) {
        List<String> lore = new ArrayList<>();
        CodPaymentPrice safeCodPaymentPrice = codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("package-item-from-lore").replace("%sender%", senderDisplayName));
        plugin.getMailLoreManager().appendSentAtLore(lore, timestampMillis);
        lore.add(plugin.getMessageManager().getRawMessage("package-item-size-lore").replace("%count%", String.valueOf(contents.size())));
        // Sums the amounts of all experience items among the contents.
        int experienceAmount = getPackageExperienceTotal(contents);
        if (experienceAmount > 0) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-experience-lore").replace("%experience%", String.valueOf(experienceAmount)));
        }
        // The price line, and the preview hint in place of the open hint, appear only for a
        // pending COD: a non-empty price that is neither returned nor accepted.
        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            appendWrappedCodPriceLore(lore, codPaymentParser.formatPrice(safeCodPaymentPrice));
        }
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        plugin.getMailLoreManager().appendAttachedMessageLore(lore, message);
        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-preview-lore"));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-open-lore"));
        }
        return lore;
    }

    // 中文：将过长的 COD 价格按照物品描述框宽度折行，第一行预留标签长度，后续行使用续行样式。
    // English: Wrap long COD price lines to the item description width, reserving label width on the first row and using a continuation style after that.
    private void appendWrappedCodPriceLore(List<String> lore, String formattedPrice) {
        if (lore == null) return;
        String safeFormattedPrice = formattedPrice == null ? "" : formattedPrice.trim();
        if (safeFormattedPrice.isEmpty()) return;

        String priceTemplate = plugin.getMessageManager().getRawMessage("package-item-price-lore");
        String continuationTemplate = plugin.getMessageManager().getRawMessage("package-item-price-continued-lore");
        // Templates lacking a %price% placeholder are replaced with built-in defaults, because the
        // label prefix is cut at that placeholder below.
        if (priceTemplate == null || priceTemplate.isBlank() || !priceTemplate.contains("%price%")) {
            priceTemplate = "&cPrice: &f%price%";
        }
        if (continuationTemplate == null || continuationTemplate.isBlank() || !continuationTemplate.contains("%price%")) {
            continuationTemplate = "&f%price%";
        }

        String pricePrefix = priceTemplate.substring(0, priceTemplate.indexOf("%price%"));
        int separatorLength = getPackageLoreSeparatorVisibleLength();
        // The first line leaves room for the visible label. Example: a 28-character separator and
        // the default prefix "&cPrice: &f", whose visible text "Price: " is 7 characters, give a
        // first-line limit of 21; continuation lines get 28. Neither limit goes below 8.
        int firstLineLimit = Math.max(8, separatorLength - getVisibleLoreLength(pricePrefix));
        int continuationLineLimit = Math.max(8, separatorLength);
        // The price is wrapped at its ", " separators; see wrapCodPriceText.
        List<String> wrappedLines = wrapCodPriceText(safeFormattedPrice, firstLineLimit, continuationLineLimit);
        for (int index = 0; index < wrappedLines.size(); index++) {
            String line = wrappedLines.get(index);
            if (index == 0) {
                lore.add(priceTemplate.replace("%price%", line));
            } else {
                lore.add(continuationTemplate.replace("%price%", line));
            }
        }
    }

    /**
     * Null for non-packages, for items without a stored manifest and for manifests that
     * parsePackageManifestText rejects.
     */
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

    /**
     * Flat means one manifest entry per top-level item, with no nested entries recorded. Example:
     * a chest item holding two items plus one stone gives 4 entries for a count of 2, which is not
     * flat.
     */
    public boolean isFlatPackageManifest(ItemStack item) {
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(item);
        return manifest != null && manifest.entries().size() == manifest.contentCount();
    }

    /**
     * True when a valid manifest exists or was just written. False when a manifest string is
     * present but unparseable, which is left as it is rather than overwritten, or when the
     * contents cannot be read.
     */
    public boolean ensurePackageCompatibilityManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        if (hasPackageCompatibilityManifest(item)) {
            return true;
        }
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

        // Writing the manifest also clears both legacy markers, so the package no longer reports
        // as legacy.
        meta.getPersistentDataContainer().set(
                packageManifestKey,
                PersistentDataType.STRING,
                buildPackageManifestText(contents)
        );
        meta.getPersistentDataContainer().remove(packageLegacyCompatibilityKey);
        meta.getPersistentDataContainer().remove(packageLegacyCompatibilityReasonKey);
        item.setItemMeta(meta);
        return true;
    }

    /**
     * Only packages without a valid manifest are marked; the reason is the default migration text.
     */
    public boolean markLegacyPackageWithoutManifest(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta() || hasPackageCompatibilityManifest(item)) {
            return false;
        }
        return markLegacyPackagePayload(item, "Legacy package contents could not be inspected during migration.");
    }

    /**
     * Sets the legacy flag and a trimmed reason whether or not a manifest exists; a null or blank
     * reason falls back to the default text.
     */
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

    /**
     * Needs, in order: multiversion decoding enabled for this item, a compatibility status of
     * MATERIAL_UNSUPPORTED, no pending COD, use on the current backend allowed, a payload whose
     * native records all validate, and a payload inspection that is byte-selectable.
     */
    public boolean canAdminPartiallyClaimUnsupportedPackage(ItemStack packageItem) {
        if (!isMultiversionPayloadDecodingEnabled(packageItem)) {
            return false;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (compatibility.status() != PackageCompatibilityResult.Status.MATERIAL_UNSUPPORTED
                || AdminPackageAccess.pendingCod(plugin, packageItem)
                || !plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(packageItem)
                || !canPreservePackageContentBytes(packageItem)) {
            return false;
        }
        PackagePayloadInspection inspection = inspectPackagePayload(packageItem);
        return inspection != null && inspection.byteSelectable();
    }

    /**
     * With multiversion decoding the contents come from the payload inspection, where entries that
     * could not be decoded appear as null; otherwise, or when the inspection fails, the normal
     * decoder is used.
     */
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
            contents.add(entry.item() == null ? null : entry.item().clone());
        }
        return contents;
    }

    /**
     * A byte-selectable payload keeps the exact stored records of the retained indices. Otherwise
     * the contents are decoded and cloned by index, and any null entry or index outside the list
     * returns null. Example: retaining [0, 2] of three entries keeps the first and third.
     */
    public ItemStack retainPackageInspectionContents(ItemStack original, List<Integer> retainedIndices) {
        PackagePayloadInspection inspection = inspectPackagePayload(original);
        if (inspection != null && inspection.byteSelectable()) {
            return recreatePackageItemWithRetainedIndices(original, retainedIndices);
        }
        List<ItemStack> contents = getPackageContents(original);
        if (contents == null || contents.stream().anyMatch(item -> item == null)) {
            return null;
        }
        List<ItemStack> retained = new ArrayList<>();
        for (int index : retainedIndices) {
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

    /**
     * Builds the manifest object from the contents, then renders it as text.
     */
    private String buildPackageManifestText(List<ItemStack> contents) {
        return buildPackageManifestText(buildPackageManifest(contents));
    }

    /**
     * Layout: "v=…;mc=…;data=…;plugin=…;count=…;items=" followed by comma-joined entries
     * "material|amount|name|cmd|ench|pdc" with 1/0 flags. Versions, materials and names are
     * Base64url without padding, whose alphabet contains none of ';', '=', ',' or '|', so those
     * separators never appear inside a value.
     */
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

    /**
     * contentCount counts non-air top-level items, while entries also include nested items, so
     * entries can outnumber the count. When a tree cannot be captured, the entries gathered before
     * the failure stay and the data version is 0, which isReadablePackageManifest rejects, so such
     * a manifest blocks later reads.
     */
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
                    captureManifestEntries(entries, content, 0);
                } catch (RuntimeException | LinkageError unreadable) {
                    // Nested contents could not be read; the manifest is written
                    // without a data version to mark it as incomplete.
                    complete = false;
                }
            }
        }
        return new PackageCompatibilityManifest(1, Bukkit.getVersion(),
                complete ? currentPackageDataVersion() : 0,
                plugin.getDescription().getVersion(), contentCount, entries);
    }

    /**
     * Colour codes are stripped from the display name; the three flags record custom model data,
     * enchantments and the presence of any persistent data.
     */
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

    /**
     * Flattens an item tree in pre-order: the item itself, then bundle contents, then container
     * contents, each one level deeper. Experience items become one synthetic EXPERIENCE_BOTTLE
     * entry with the persistent-data flag set. Null and air add nothing; a non-positive amount or
     * a depth above 4 throws IllegalArgumentException.
     */
    static void captureManifestEntries(List<PackageCompatibilityManifest.Entry> entries, ItemStack item, int depth) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        // Example: a shulker box at depth 0 holding a bundle at depth 1, and so on; an item at the
        // fifth nested level reaches depth 5 and throws.
        if (depth > MAX_MANIFEST_SHULKER_DEPTH || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Package content tree cannot be fully inspected");
        }

        if (portableExperienceAmount(item) > 0) {
            entries.add(new PackageCompatibilityManifest.Entry("EXPERIENCE_BOTTLE", 1, "", false, false, true));
            return;
        }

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

    /**
     * Returns null for null or blank text and for any text that breaks the format.
     */
    static PackageCompatibilityManifest parsePackageManifestText(String manifestText) {
        if (manifestText == null || manifestText.isBlank()) {
            return null;
        }

        try {
            // Every field must be key=value with a unique key; anything else
            // makes the whole manifest malformed.
            Map<String, String> fields = new HashMap<>();
            // split with limit -1 keeps trailing empty fields, so an empty items value is still
            // seen; every field needs '=' after a non-empty key, and a repeated key rejects the
            // whole text.
            for (String part : manifestText.split(";", -1)) {
                int separator = part.indexOf('=');
                if (separator <= 0 || fields.putIfAbsent(part.substring(0, separator), part.substring(separator + 1)) != null) {
                    return null;
                }
            }

            // The manifest version must be positive, while the data version and count may be 0;
            // number, flag and Base64 errors all throw and land in the catch below.
            int manifestVersion = parseManifestInt(fields.get("v"), false);
            int originDataVersion = parseManifestInt(fields.get("data"), true);
            List<PackageCompatibilityManifest.Entry> entries = parseManifestEntries(fields.get("items"));
            int contentCount = parseManifestInt(fields.get("count"), true);
            // Entries may exceed the count because of nested items but never fall below it; a
            // count of 0 must have no entries, and the mc and plugin keys must be present.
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

    /**
     * A missing items field is an error, an empty one means no entries. Each entry needs exactly
     * six '|' parts, a non-blank material, a positive amount and three flags of "0" or "1".
     */
    private static List<PackageCompatibilityManifest.Entry> parseManifestEntries(String rawEntries) {
        if (rawEntries == null) {
            throw new IllegalArgumentException("Missing manifest entries");
        }
        if (rawEntries.isEmpty()) {
            return List.of();
        }
        List<PackageCompatibilityManifest.Entry> entries = new ArrayList<>();
        for (String rawEntry : rawEntries.split(",", -1)) {
            String[] parts = rawEntry.split("\\|", -1);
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

    /**
     * Only ASCII digits pass, so signs, spaces and decimals are rejected; values beyond int range
     * make parseInt throw.
     */
    private static int parseManifestInt(String value, boolean allowZero) {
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

    /**
     * Null and blank values both become empty text, so a blank name reads back as empty.
     */
    private String escapeManifestValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, which parsePackageManifestText turns into
     * null.
     */
    private static String unescapeManifestValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * 0 stands for an unknown data version; payload readers treat 0 as unable to read.
     */
    private static int currentPackageDataVersion() {
        try {
            return Math.max(0, Bukkit.getUnsafe().getDataVersion());
        } catch (RuntimeException | LinkageError unavailable) {
            return 0;
        }
    }

    /**
     * Greedy line packing over the ", "-separated parts. Example with limits 21 then 28: "100
     * Coins, 5x Diamond, 3x Emerald" gives "100 Coins, 5x Diamond" (exactly 21 visible characters)
     * and "3x Emerald". Once a line is emitted the limit switches to the continuation width.
     */
    private List<String> wrapCodPriceText(String text, int firstLineLimit, int continuationLineLimit) {
        List<String> wrappedLines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return wrappedLines;
        }

        String[] parts = text.split(", ");
        StringBuilder currentLine = new StringBuilder();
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

                // A part longer than the limit on an empty line is cut into chunks; its last chunk
                // is emitted as its own line and not joined with the next part.
                wrappedLines.addAll(splitLongCodPricePart(part, currentLimit));
                currentLimit = Math.max(8, continuationLineLimit);
                continue;
            }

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

    /**
     * Cuts limit characters off the front while the visible length of the rest exceeds the limit.
     * Example: a 20-character part with limit 8 yields pieces of 8, 8 and 4. The limit never goes
     * below 8.
     */
    private List<String> splitLongCodPricePart(String part, int visibleLimit) {
        List<String> lines = new ArrayList<>();
        if (part == null || part.isBlank()) {
            return lines;
        }

        String remaining = part.trim();
        int limit = Math.max(8, visibleLimit);
        while (getVisibleLoreLength(remaining) > limit) {
            lines.add(remaining.substring(0, Math.min(limit, remaining.length())));
            remaining = remaining.substring(Math.min(limit, remaining.length()));
        }
        if (!remaining.isBlank()) {
            lines.add(remaining);
        }
        return lines;
    }
    /**
     * The visible width of the lore separator sets the wrap width; 28 is used when the message is
     * missing or has no visible characters.
     */
    private int getPackageLoreSeparatorVisibleLength() {
        String separator = plugin.getMessageManager().getRawMessage("item-mail-lore-separator");
        int length = getVisibleLoreLength(separator);
        return length <= 0 ? 28 : length;
    }

    /**
     * Legacy colour codes are translated first so stripColor can remove them; only visible
     * characters are counted.
     */
    private int getVisibleLoreLength(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        String translated = MailTextFormatting.legacy(text);
        String stripped = ChatColor.stripColor(translated);
        return stripped == null ? 0 : stripped.length();
    }
    private String getPackageInboxNameKey(double codAmount, boolean returnedCod, boolean acceptedCod) {
        return getPackageInboxNameKey(CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod);
    }

    /**
     * Accepted wins over returned, which wins over a non-empty price.
     */
    private String getPackageInboxNameKey(CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod) {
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

    /**
     * Negative totals are clamped to 0.
     */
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
        return Math.max(0, total);
    }

    /**
     * A delay of 0 or less inserts the mail now and returns the storage outcome; a positive delay
     * hands the item to the delayed queue and returns whether it was queued. False makes
     * confirmAndSend refund experience and keep the session.
     */
    private boolean deliverPackage(Player sender, UUID targetUuid, String targetName, ItemStack packageItem) {
        int delaySeconds = getDeliveryDelaySeconds();
        if (packageItem == null || packageItem.getType().isAir()) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "mail-message-invalid"));
            return false;
        }
        if (delaySeconds <= 0) {
            // Adds mail metadata to the new item: the mail type derived from its flags, player
            // origin, the current time, and a PLAYER COD return destination when a sender UUID is
            // stored.
            ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    packageItem,
                    toInternalMailType(getMailDeliveryType(packageItem)),
                    InternalMailOrigin.PLAYER,
                    System.currentTimeMillis(),
                    getSenderUuid(packageItem) == null ? CodReturnDestination.NONE : CodReturnDestination.PLAYER,
                    false,
                    false
            );
            String mailId = plugin.getMailMetadataManager().getMailId(deliveredItem);
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                    targetUuid,
                    deliveredItem,
                    mailId,
                    "player_package_delivered"
            );
            // A rejected delivery is reported to the sender as a busy network, with the storage
            // message logged.
            if (!result.accepted()) {
                sendNetworkBusyMessage(sender);
                plugin.getLogger().warning("Package delivery rejected: " + result.message());
                return false;
            }
            // When the result is not newly delivered the call still returns true, but no
            // notification, event or confirmation is sent.
            if (result.newlyDelivered()) {
                // Notification, delivery event and the sender's confirmation run only after the
                // storage transaction commits.
                afterDeliveryCommit(() -> {
                    plugin.getMailNotificationManager().notifyPackageDelivered(targetUuid);
                    MailDeliveryType deliveryType = getMailDeliveryType(deliveredItem);
                    CodPaymentPrice price = deliveryType == MailDeliveryType.COD_PACKAGE ? getCodPaymentPrice(deliveredItem) : CodPaymentPrice.empty();
                    String priceText = deliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentParser.formatPrice(price) : null;
                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                            targetUuid, targetName, sender.getUniqueId(), sender.getName(),
                            MailDeliveryOrigin.PLAYER, deliveryType, price.getVaultAmount(),
                            priceText, 0.0D, false, false, mailId
                    );
                    sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-sent").replace("%target%", targetName));
                });
            }
            return true;
        }

        // The COD price and its formatted text are computed now and passed to the queue along with
        // the item.
        MailDeliveryType queuedDeliveryType = getMailDeliveryType(packageItem);
        CodPaymentPrice queuedCodPaymentPrice = queuedDeliveryType == MailDeliveryType.COD_PACKAGE ? getCodPaymentPrice(packageItem) : CodPaymentPrice.empty();
        String queuedCodPriceText = queuedDeliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentParser.formatPrice(queuedCodPaymentPrice) : null;
        boolean queued = plugin.getDelayedMailQueueManager().queueMail(
                targetUuid,
                targetName,
                packageItem,
                delaySeconds,
                DelayedMailQueueManager.NotificationType.PLAYER_PACKAGE,
                true,
                sender.getUniqueId(),
                "package-sent",
                targetName,
                MailDeliveryOrigin.PLAYER,
                queuedDeliveryType,
                sender.getUniqueId(),
                sender.getName(),
                queuedCodPaymentPrice.getVaultAmount(),
                queuedCodPriceText,
                0.0D,
                false
        );
        if (!queued) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-delayed-queue-failed"));
            plugin.getLogger().warning("[MailboxGUI] Failed to queue delayed package from " + sender.getName() + " to " + targetName + ".");
            return false;
        }
        // The sender is told about the delay now; the "package-sent" key passed above goes to the
        // queue.
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-scheduled")
                .replace("%target%", targetName)
                .replace("%seconds%", String.valueOf(delaySeconds)));
        return true;
    }

    /**
     * Defers the action until after commit and logs, rather than rethrows, any RuntimeException it
     * raises.
     */
    private void afterDeliveryCommit(Runnable action) {
        plugin.getStorageProvider().afterCommit(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Committed package delivery notification failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Only the package marker decides here; payload keys alone do not count, unlike in
     * upgradeExistingPackageItem.
     */
    public boolean isPackageItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return MailItemMarker.has(pdc, packageKey);
    }

    /**
     * Pending COD only: a stored price on a package that is neither returned nor accepted.
     */
    public boolean isCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        return !getCodPaymentPrice(item).isEmpty()
                && !isReturnedCodPackage(item)
                && !isAcceptedCodPackage(item);
    }

    public boolean isReturnedCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Matches item-currency payment packages by look: a purple shulker box, using the appearance
     * manager's control material when one exists and the item type otherwise, whose normalized
     * display name equals the current message or the same message from any locale file, so
     * packages named under another locale still match.
     */
    public boolean isCodItemCurrencyPaymentPackage(ItemStack item) {
        if (!isPackageItem(item) || (plugin.getGuiAppearanceManager() == null ? item.getType() : plugin.getGuiAppearanceManager().getControlMaterial(item)) != Material.PURPLE_SHULKER_BOX || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }

        String displayName = normalizePackageDisplayName(meta.getDisplayName());
        if (displayName.equals(normalizePackageDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name")))) {
            return true;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
            if (config == null) {
                continue;
            }
            String localized = config.getString("messages.item-package-cod-item-payment-name");
            if (displayName.equals(normalizePackageDisplayName(localized))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colourizes, strips colour, trims and lowercases, so names differing only in formatting,
     * surrounding space or case compare equal.
     */
    private String normalizePackageDisplayName(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    public boolean isAdminOriginPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public boolean shouldReturnCodPaymentToSender(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageCodPaymentReturnKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * A null type maps to PACKAGE. The switch has no default, so a new MailDeliveryType constant
     * needs a case here before this compiles.
     */
    private InternalMailType toInternalMailType(MailDeliveryType deliveryType) {
        if (deliveryType == null) {
            return InternalMailType.PACKAGE;
        }
        return switch (deliveryType) {
            case LETTER -> InternalMailType.PAPER_LETTER;
            case BOOK_LETTER -> InternalMailType.BOOK_LETTER;
            case PACKAGE -> InternalMailType.PACKAGE;
            case COD_PACKAGE -> InternalMailType.COD_PACKAGE;
            case RETURNED_COD_PACKAGE -> InternalMailType.RETURNED_COD_PACKAGE;
            case COD_ITEM_CURRENCY_PAYMENT -> InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            case MONEY_MAIL -> InternalMailType.MONEY_MAIL;
        };
    }

    /**
     * Sets the flag to 1 or removes it; null, air and meta-less items are returned unchanged.
     */
    private ItemStack markCodPaymentReturnToSender(ItemStack item, boolean returnCodPaymentToSender) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (returnCodPaymentToSender) {
            pdc.set(packageCodPaymentReturnKey, PersistentDataType.INTEGER, 1);
        } else {
            pdc.remove(packageCodPaymentReturnKey);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Material comes from config through matchMaterial and falls back to an experience bottle for
     * an unknown name. Lore uses the configured template unless it is empty or the old two-line
     * default, in which case the current default is used. Returns null for a non-positive amount.
     */
    public ItemStack createPackageExperienceItem(int experienceAmount) {
        if (experienceAmount <= 0) {
            return null;
        }
        String materialName = plugin.getConfig().getString("package.experience.item.material", "EXPERIENCE_BOTTLE");
        Material material = Material.matchMaterial(materialName == null ? "EXPERIENCE_BOTTLE" : materialName);
        if (material == null) {
            material = Material.EXPERIENCE_BOTTLE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String displayName = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        meta.setDisplayName(plugin.getMessageManager().colorize(displayName));
        List<String> loreTemplate = plugin.getConfig().getStringList("package.experience.item.lore");
        List<String> lore = new ArrayList<>();
        if (loreTemplate == null || loreTemplate.isEmpty() || isOldDefaultPackageExperienceClaimLore(loreTemplate)) {
            loreTemplate = List.of("&7Stored Experience: &a%experience%", "&e&lAny click to claim");
        }
        for (String line : loreTemplate) {
            lore.add(plugin.getMessageManager().colorize(line.replace("%experience%", String.valueOf(experienceAmount))));
        }
        meta.setLore(lore);

        // The marker and amount in persistent data, not the name or lore, are what
        // isPackageExperienceItem and getPackageExperienceAmount read.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageExperienceItemKey, PersistentDataType.INTEGER, 1);
        pdc.set(packageExperienceAmountKey, PersistentDataType.INTEGER, experienceAmount);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Recognises the exact old two-line default so it can be swapped for the current wording; any
     * change to either line makes it count as custom.
     */
    private boolean isOldDefaultPackageExperienceClaimLore(List<String> loreTemplate) {
        return loreTemplate.size() == 2
                && "&7Stored Experience: &a%experience%".equals(loreTemplate.get(0))
                && "&7Right-click or Shift-Left-click to deposit this experience.".equals(loreTemplate.get(1));
    }

    public ItemStack normalizePackageExperienceClaimLore(ItemStack item) {
        return normalizePackageExperienceClaimLore(null, item);
    }

    /**
     * Works on a clone and rewrites name and lore for the viewer; non-experience items and items
     * without meta are returned as given. A null viewer is passed on to the message lookup.
     */
    public ItemStack normalizePackageExperienceClaimLore(Player viewer, ItemStack item) {
        if (!isPackageExperienceItem(item) || !item.hasItemMeta()) {
            return item;
        }
        int experienceAmount = getPackageExperienceAmount(item);
        ItemStack normalized = item.clone();
        ItemMeta meta = normalized.getItemMeta();
        if (meta == null) {
            return item;
        }
        localizeExperienceDisplay(viewer, meta, experienceAmount, false);
        normalized.setItemMeta(meta);
        return normalized;
    }

    /**
     * Keeps one entry per input position, with null for empty ones, and rewrites only experience
     * items.
     */
    private List<ItemStack> normalizePackageExperienceContents(List<ItemStack> contents) {
        List<ItemStack> normalizedContents = new ArrayList<>();
        if (contents == null) {
            return normalizedContents;
        }
        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir()) {
                normalizedContents.add(null);
                continue;
            }
            if (isPackageExperienceItem(item)) {
                normalizedContents.add(normalizePackageExperienceClaimLore(item));
            } else {
                normalizedContents.add(item.clone());
            }
        }
        return normalizedContents;
    }

    /**
     * Returns a clone; only experience items get the COD-preview lore, which tells the viewer to
     * accept the package before claiming.
     */
    public ItemStack createCodPreviewDisplayItem(Player viewer, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemStack previewItem = item.clone();
        if (!isPackageExperienceItem(previewItem) || !previewItem.hasItemMeta()) {
            return previewItem;
        }

        int experienceAmount = getPackageExperienceAmount(previewItem);
        ItemMeta meta = previewItem.getItemMeta();
        if (meta == null) {
            return previewItem;
        }
        localizeExperienceDisplay(viewer, meta, experienceAmount, true);
        previewItem.setItemMeta(meta);
        return previewItem;
    }

    /**
     * The display name uses the localized message only while the configured name is the stock
     * "&aExperience Package"; a custom name is just colourized. Lore uses localized stock lines
     * when the configured list is empty, equals the stock lines, or, outside preview, is the old
     * claim default; otherwise the configured lines are used. %experience% is filled in either
     * way.
     */
    private void localizeExperienceDisplay(Player viewer, ItemMeta meta, int amount, boolean codPreview) {
        MessageManager messages = plugin.getMessageManager();
        String name = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        meta.setDisplayName("&aExperience Package".equals(name)
                ? messages.getRawMessage(viewer, "package-experience-display-name", name)
                : messages.colorize(name));

        String action = codPreview ? "&cAccept COD Package before you can claim this XP" : "&e&lAny click to claim";
        List<String> stock = List.of("&7Stored Experience: &a%experience%", action);
        List<String> configured = plugin.getConfig().getStringList(codPreview
                ? "package.experience.item.cod-preview-lore" : "package.experience.item.lore");
        boolean defaults = configured.isEmpty() || configured.equals(stock)
                || (!codPreview && isOldDefaultPackageExperienceClaimLore(configured));
        List<String> lines = defaults ? List.of(
                messages.getRawMessage(viewer, "package-experience-display-stored", stock.get(0)),
                messages.getRawMessage(viewer, codPreview
                        ? "package-experience-display-cod-preview" : "package-experience-display-claim", action)
        ) : configured;
        meta.setLore(lines.stream()
                .map(line -> messages.colorize(line.replace("%experience%", String.valueOf(amount))))
                .toList());
    }

    public boolean isPackageExperienceItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageExperienceItemKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Negative stored amounts read as 0, as do non-experience items.
     */
    public int getPackageExperienceAmount(ItemStack item) {
        if (!isPackageExperienceItem(item) || !item.hasItemMeta()) {
            return 0;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageExperienceAmountKey, PersistentDataType.INTEGER);
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Grants the stored amount without removing or changing the item.
     */
    public boolean redeemPackageExperienceItem(Player player, ItemStack item) {
        int amount = getPackageExperienceAmount(item);
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-invalid"));
            return false;
        }

        player.giveExp(amount);
        plugin.getSoundManager().play(player, "package-experience-redeem");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeemed")
                .replace("%experience%", String.valueOf(amount)));
        return true;
    }

    /**
     * Total = experience needed to reach the current level plus the rounded progress into the
     * next. Example: at level 5 with progress 0.5 and getExpToLevel() returning 17, the result is
     * 55 + round(8.5) = 55 + 9 = 64.
     */
    public int getPlayerTotalExperience(Player player) {
        if (player == null) {
            return 0;
        }
        int level = player.getLevel();
        int experienceAtLevel = getExperienceAtLevel(level);
        int progressExperience = Math.round(player.getExp() * player.getExpToLevel());
        return Math.max(0, experienceAtLevel + progressExperience);
    }

    /**
     * A non-positive amount succeeds without change; otherwise the reduced total is rebuilt from
     * zero.
     */
    private boolean removeExperience(Player player, int amount) {
        if (amount <= 0) {
            return true;
        }
        int currentExperience = getPlayerTotalExperience(player);
        if (currentExperience < amount) {
            return false;
        }
        setPlayerTotalExperience(player, currentExperience - amount);
        return true;
    }

    /**
     * Level, progress and total are reset to 0 and the amount is granted again with giveExp, which
     * spreads it back into levels.
     */
    private void setPlayerTotalExperience(Player player, int amount) {
        int safeAmount = Math.max(0, amount);
        player.setExp(0.0F);
        player.setLevel(0);
        player.setTotalExperience(0);
        if (safeAmount > 0) {
            player.giveExp(safeAmount);
        }
    }

    // Total experience needed to reach the given level, per the vanilla level curve.
    private int getExperienceAtLevel(int level) {
        // Examples: level 16 gives 256 + 96 = 352, level 17 gives floor(722.5 − 688.5 + 360) =
        // 394, and level 32 gives floor(4608 − 5200 + 2220) = 1628.
        if (level <= 0) {
            return 0;
        }
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    public boolean isAcceptedCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAcceptedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Returns the sender's existing mailbox data or creates it and saves it at once. The name
     * comes from the server's offline-player record, then the package's stored sender name, then
     * the UUID text. A null UUID returns null.
     */
    private MailboxData getOrCreateApiCodPaymentSenderData(ItemStack packageItem, UUID senderUuid) {
        if (senderUuid == null) {
            return null;
        }
        MailboxData existingData = mailboxManager.getMailboxData(senderUuid);
        if (existingData != null) {
            return existingData;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(senderUuid);
        String senderName = offlinePlayer.getName();
        if (senderName == null || senderName.isBlank()) {
            senderName = getSenderName(packageItem);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = senderUuid.toString();
        }

        MailboxData createdData = mailboxManager.getOrCreateData(senderUuid, senderName);
        plugin.getMailDataManager().saveMailboxData(createdData);
        return createdData;
    }

    /**
     * Rebuilds the package as an accepted COD package: empty price, blue look, original sender
     * UUID, origin flag, sent time and message. When every native record validates, the original
     * payload bytes are kept and the original manifest text is copied back over the one the
     * builder derived. Routing metadata is copied; on failure the input is returned unchanged.
     */
    private ItemStack markAsAcceptedCodPackage(ItemStack item, String senderName, String attachedMessage) {
        if (item == null || !isPackageItem(item)) {
            return item;
        }
        List<ItemStack> contents = getPackageContents(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        String safeSenderName = senderName;
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = getSenderName(item);
        }
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = "Unknown";
        }
        String preservedMessage = attachedMessage;
        if (preservedMessage == null || preservedMessage.isBlank()) {
            preservedMessage = plugin.getMailLoreManager().getAttachedMessage(item);
        }

        byte[] preserved = canPreservePackageContentBytes(item) ? packagePayloadBytes(item) : null;
        ItemStack rebuilt = buildPackageInboxItem(safeSenderName, getSenderUuid(item), contents, CodPaymentPrice.empty(), false,
                isAdminOriginPackage(item), true,
                plugin.getMailLoreManager().getSentAtOrNow(item), preservedMessage,
                preserved);
        if (rebuilt != null && preserved != null) {
            ItemMeta meta = rebuilt.getItemMeta();
            String manifest = item.getItemMeta().getPersistentDataContainer().get(packageManifestKey, PersistentDataType.STRING);
            if (manifest != null) {
                meta.getPersistentDataContainer().set(packageManifestKey, PersistentDataType.STRING, manifest);
            }
            rebuilt.setItemMeta(meta);
        }
        if (rebuilt != null) {
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(item, rebuilt);
        }
        return rebuilt == null ? item : rebuilt;
    }

    /**
     * Returned is checked first, then pending COD; accepted packages count as plain PACKAGE.
     */
    public MailDeliveryType getMailDeliveryType(ItemStack item) {
        if (isReturnedCodPackage(item)) {
            return MailDeliveryType.RETURNED_COD_PACKAGE;
        }
        if (isCodPackage(item)) {
            return MailDeliveryType.COD_PACKAGE;
        }
        return MailDeliveryType.PACKAGE;
    }

    public double getCodAmount(ItemStack item) {
        return getCodPaymentPrice(item).getVaultAmount();
    }

    /**
     * Codec bytes are preferred; when absent or decoding to an empty price, a positive legacy
     * Vault amount is used. Example: no codec bytes and a stored 250.0 give a Vault-only price of
     * 250.
     */
    public CodPaymentPrice getCodPaymentPrice(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice price = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!price.isEmpty()) {
                return price;
            }
        }

        Double codAmount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (codAmount != null && codAmount > 0D) {
            return CodPaymentPrice.vaultOnly(codAmount);
        }
        return CodPaymentPrice.empty();
    }

    private boolean canProcessCodPaymentPrice(ItemStack packageItem) {
        return canProcessCodPaymentPrice(getCodPaymentPrice(packageItem));
    }

    /**
     * Every part that is present must have its currency switched on. Example: 100 Vault plus items
     * while item currency is off gives false; an empty price also gives false.
     */
    private boolean canProcessCodPaymentPrice(CodPaymentPrice price) {
        if (price == null || price.isEmpty()) {
            return false;
        }
        if (price.hasVaultAmount() && !isVaultCodAvailable()) {
            return false;
        }
        if (price.hasItemCurrency() && !isItemCurrencyCodEnabled()) {
            return false;
        }
        return price.hasVaultAmount() || price.hasItemCurrency();
    }

    /**
     * Null when the value is missing, empty or not a valid UUID string.
     */
    public UUID getSenderUuid(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public String getSenderName(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
    }

    /**
     * Rebuilds any item carrying the marker or either payload key, so package items stored without
     * the marker are upgraded too. Contents, sender, price, flags, time and message are read
     * without requiring the marker, experience items get current lore, and name, lore, material
     * and manifest are regenerated. Returns the input when contents cannot be read or the rebuild
     * fails.
     */
    public ItemStack upgradeExistingPackageItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta originalMeta = item.getItemMeta();
        PersistentDataContainer originalPdc = originalMeta.getPersistentDataContainer();
        if (!MailItemMarker.has(originalPdc, packageKey)
                && !originalPdc.has(packageDataBytesKey, PersistentDataType.BYTE_ARRAY)
                && !originalPdc.has(packageDataKey, PersistentDataType.STRING)) {
            return item;
        }

        List<ItemStack> contents = getPackageContentsForUpgrade(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        contents = normalizePackageExperienceContents(contents);
        String senderName = getSenderNameForUpgrade(item);
        UUID senderUuid = getSenderUuidForUpgrade(item);
        CodPaymentPrice codPaymentPrice = getCodPaymentPriceForUpgrade(item);
        boolean returnedCod = isReturnedCodPackageForUpgrade(item);
        boolean acceptedCod = isAcceptedCodPackageForUpgrade(item);
        boolean adminOrigin = isAdminOriginPackageForUpgrade(item);
        // Returned packages keep their return time as the build timestamp, which the builder
        // records as both sent and returned time.
        long sentAt = returnedCod
                ? plugin.getMailLoreManager().getReturnedAtOrNow(item)
                : plugin.getMailLoreManager().getSentAtOrNow(item);
        CodPaymentPrice storedCodPaymentPrice = acceptedCod ? CodPaymentPrice.empty() : codPaymentPrice;

        ItemStack upgraded = buildPackageInboxItem(
                senderName == null || senderName.isBlank() ? "Unknown" : senderName,
                senderUuid,
                contents,
                storedCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                sentAt,
                plugin.getMailLoreManager().getAttachedMessage(item)
        );
        if (upgraded != null) {
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(item, upgraded);
        }
        return upgraded == null ? item : upgraded;
    }

    /**
     * Rewrites only the payload: contents are re-encoded into the binary key and the Base64 string
     * key is removed, while everything else on the clone stays. Returns the input when contents
     * cannot be read or encoded.
     */
    public ItemStack upgradePackageContentSerialization(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return item;
        }

        List<ItemStack> contents = getPackageContentsForUpgrade(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        byte[] contentData = serializeItemList(contents);
        if (contentData == null || contentData.length == 0) {
            return item;
        }

        ItemStack upgrade = item.clone();
        ItemMeta meta = upgrade.getItemMeta();
        if (meta == null) {
            return item;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, contentData);
        pdc.remove(packageDataKey);
        upgrade.setItemMeta(meta);
        return upgrade;
    }

    /**
     * Non-packages report as current so a migration leaves them alone; a package needs at least
     * four payload bytes and the current header.
     */
    public boolean isPackageContentSerializationCurrent(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return true;
        }
        byte[] contentData = item.getItemMeta().getPersistentDataContainer()
                .get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        return contentData != null && contentData.length >= Integer.BYTES && isCurrentPackageByteFormat(contentData);
    }

    /**
     * BukkitObjectInputStream reads an object-stream header on construction, so bytes that are not
     * an object stream fail with IOException and report false.
     */
    static boolean isCurrentPackageByteFormat(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // Header marker written at the start of the current package byte format
            return dataInput.readInt() == PACKAGE_ITEM_BYTES_MAGIC;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Like getPackageContents without the marker check or the multiversion path: the manifest gate
     * applies, then the binary bytes, then the Base64 string; a present but failing payload
     * returns null without logging.
     */
    private List<ItemStack> getPackageContentsForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (!isPackagePayloadReadable(pdc)) {
            return null;
        }
        byte[] contentData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        if (contentData != null && contentData.length > 0) {
            return inspectedPackageContents(pdc, deserializeItemList(contentData));
        }
        String data = pdc.get(packageDataKey, PersistentDataType.STRING);
        return data == null || data.isBlank() ? null : inspectedPackageContents(pdc, deserializeLegacyItemList(data));
    }

    /**
     * Missing or blank names become "Unknown".
     */
    private String getSenderNameForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return "Unknown";
        }
        ItemMeta meta = item.getItemMeta();
        String senderName = meta.getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
        return senderName == null || senderName.isBlank() ? "Unknown" : senderName;
    }

    private UUID getSenderUuidForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Same lookup order as getCodPaymentPrice, without requiring the package marker.
     */
    private CodPaymentPrice getCodPaymentPriceForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice price = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!price.isEmpty()) {
                return price;
            }
        }
        Double codAmount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (codAmount != null && codAmount > 0D) {
            return CodPaymentPrice.vaultOnly(codAmount);
        }
        return CodPaymentPrice.empty();
    }

    private boolean isReturnedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Integer value = meta.getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAcceptedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Integer value = meta.getPersistentDataContainer().get(packageAcceptedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAdminOriginPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer()
                .get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      double codAmount,
                                                      boolean returnedCod) {
        return recreatePackageItemFromOriginal(original, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    /**
     * Rebuilds the package around new contents, keeping sender, origin, accepted flag, sent time
     * and message. When the original can be partially claimed, each retained item is matched back
     * to its stored index so the retained records are kept byte for byte with their manifest
     * entries; otherwise the contents are re-serialized.
     */
    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      CodPaymentPrice codPaymentPrice,
                                                      boolean returnedCod) {
        List<ItemStack> preservedContents = sanitizeContents(contents);
        if (preservedContents.isEmpty()) {
            return null;
        }

        String senderName = getSenderName(original);
        UUID senderUuid = getSenderUuid(original);
        boolean adminOrigin = isAdminOriginPackage(original);
        boolean acceptedCod = isAcceptedCodPackage(original);
        // Accepted packages never carry a price, whatever price is passed in.
        CodPaymentPrice rebuiltCodPaymentPrice = acceptedCod ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();

        // Partially claimable packages keep the exact bytes of the entries that remain
        boolean partial = canPartiallyClaimUnsupportedPackage(original);
        // Null indices mean some retained item has no unambiguous match among the stored contents.
        List<Integer> selected = partial
                ? retainedPackageIndices(getPackageContents(original), preservedContents, packagePayloadBytes(original))
                : null;
        // With multiversion decoding the index-based rebuild is used, which keeps the original
        // item and rewrites only payload, manifest and lore.
        if (partial && isMultiversionPayloadDecodingEnabled(original)) {
            return selected == null ? null : recreatePackageItemWithRetainedIndices(original, selected);
        }
        byte[] preservedBytes = partial && selected != null
                ? selectExactPackageEntries(packagePayloadBytes(original), selected) : null;
        // A partially claimable package is never re-serialized: if exact bytes cannot be selected,
        // null is returned.
        if (partial && preservedBytes == null) {
            return null;
        }

        ItemStack rebuilt = buildPackageInboxItem(
                senderName == null || senderName.isBlank() ? "Unknown" : senderName,
                senderUuid,
                preservedContents,
                rebuiltCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                plugin.getMailLoreManager().getSentAtOrNow(original),
                plugin.getMailLoreManager().getAttachedMessage(original),
                preservedBytes
        );
        // The builder wrote a re-encoded payload and a fresh manifest; both are replaced by the
        // exact selected records and a manifest that keeps the origin's versions and uses its
        // entries for the selected indices.
        if (rebuilt != null && partial) {
            ItemMeta meta = rebuilt.getItemMeta();
            PackageCompatibilityManifest origin = getPackageCompatibilityManifest(original);
            PackageCompatibilityManifest retained = getPackageCompatibilityManifest(rebuilt);
            if (meta == null || origin == null || retained == null) {
                return null;
            }
            List<PackageCompatibilityManifest.Entry> entries = selectPackageManifestEntries(origin,
                    getPackageContents(original), selected);
            if (entries == null) {
                return null;
            }
            meta.getPersistentDataContainer().set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, preservedBytes);
            meta.getPersistentDataContainer().set(packageManifestKey, PersistentDataType.STRING,
                    buildPackageManifestText(new PackageCompatibilityManifest(origin.manifestVersion(),
                            origin.originMinecraftVersion(), origin.originDataVersion(),
                            origin.originMailboxGuiVersion(), retained.contentCount(), entries)));
            rebuilt.setItemMeta(meta);
        }
        if (rebuilt != null) {
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(original, rebuilt);
        }
        return rebuilt;
    }

    /**
     * Selecting zero entries runs the full validation (header, entry count, every record checksum,
     * no trailing bytes) without copying anything, so non-null means every record is in the native
     * format.
     */
    public boolean canPreservePackageContentBytes(ItemStack original) {
        byte[] payload = packagePayloadBytes(original);
        return selectExactPackageEntries(payload, List.of()) != null;
    }

    /**
     * Overridable switch; this class returns false, so getPackageContents and the inspection
     * helpers take their plain decoding paths unless a subclass turns it on.
     */
    protected boolean isMultiversionPayloadDecodingEnabled(ItemStack original) {
        return false;
    }

    /**
     * Recognised by the index key alone.
     */
    public boolean isOpaquePackageContent(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER);
    }

    /**
     * -1 for items that are not opaque placeholders.
     */
    public int getOpaquePackageContentIndex(ItemStack item) {
        if (!isOpaquePackageContent(item)) {
            return -1;
        }
        Integer index = item.getItemMeta().getPersistentDataContainer()
                .get(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER);
        return index == null ? -1 : index;
    }

    /**
     * Returns the inspection only when a version-1 manifest with a known data version exists, its
     * count equals the number of payload entries, and its entries can be grouped consistently
     * across all payload entries; otherwise null.
     */
    public PackagePayloadInspection inspectPackagePayload(ItemStack original) {
        byte[] data = packagePayloadBytes(original); if (data == null) return null;
        int current = currentPackageDataVersion();
        PackagePayloadInspection inspection = inspectPackageItems(
                data, current, ItemStack::deserialize, this::deserializeExactItemBytes,
            item -> plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api ? api.restoreCustomItemAfterStorage(item) : item);
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(original);
        if (inspection == null || manifest == null || manifest.manifestVersion() != 1
                || manifest.originDataVersion() <= 0 || manifest.contentCount() != inspection.entries().size()) return null;
        return selectPackageManifestEntries(manifest, inspection,
                IntStream.range(0, inspection.entries().size()).boxed().toList()) == null ? null : inspection;
    }

    /**
     * Works on a clone of the original, so mail id, name, material and other metadata stay; only
     * payload, manifest and lore change. Opaque retained entries become PAPER placeholders in the
     * lore's content list. Returns null for no indices, a payload that is not byte-selectable, or
     * a failed selection.
     */
    public ItemStack recreatePackageItemWithRetainedIndices(ItemStack original, List<Integer> retainedIndices) {
        if (retainedIndices == null || retainedIndices.isEmpty()) return null;
        PackagePayloadInspection inspection = inspectPackagePayload(original);
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(original);
        if (inspection == null || !inspection.byteSelectable()) return null;
        byte[] retainedBytes = selectExactPackageEntries(packagePayloadBytes(original), retainedIndices);
        List<PackageCompatibilityManifest.Entry> entries = selectPackageManifestEntries(manifest, inspection, retainedIndices);
        if (retainedBytes == null || entries == null) return null;
        ItemStack rebuilt = original.clone(); ItemMeta meta = rebuilt.getItemMeta(); if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, retainedBytes); pdc.remove(packageDataKey);
        pdc.set(packageManifestKey, PersistentDataType.STRING, buildPackageManifestText(new PackageCompatibilityManifest(
                manifest.manifestVersion(), manifest.originMinecraftVersion(), manifest.originDataVersion(),
                manifest.originMailboxGuiVersion(), retainedIndices.size(), entries)));
        List<ItemStack> contents = new ArrayList<>(); byte[] source = packagePayloadBytes(original);
        for (int old : retainedIndices) {
            PackagePayloadEntry entry = inspection.entries().get(old);
            ItemStack item = entry.opaque() ? opaquePackageContent(entry, source) : entry.item();
            if (item == null) return null; contents.add(item);
        }
        String sender = getSenderName(original);
        meta.setLore(buildPackageInboxLore(sender == null || sender.isBlank() ? "Unknown" : sender, contents,
            getCodPaymentPrice(original), isReturnedCodPackage(original), isAcceptedCodPackage(original),
            plugin.getMailLoreManager().getSentAtOrNow(original), plugin.getMailLoreManager().getAttachedMessage(original)));
        rebuilt.setItemMeta(meta); return rebuilt;
    }
    /**
     * Stores the entry's index, its raw record bytes and a hex SHA-256 of the source payload.
     * serializeItemList refuses such placeholders, so one cannot be stored as a normal item.
     * Returns null when the entry has no native bytes, as with legacy object entries.
     */
    private ItemStack opaquePackageContent(PackagePayloadEntry entry, byte[] sourcePayload) {
        ItemStack item = new ItemStack(Material.PAPER); ItemMeta meta = item.getItemMeta();
        if (meta == null || entry.nativeBytes() == null) return null;
        meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_INDEX, PersistentDataType.INTEGER, entry.index());
        meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_BYTES, PersistentDataType.BYTE_ARRAY, entry.nativeBytes());
        // SHA-256 is required on every Java platform, so the checked exception is rethrown
        // unchecked.
        try {
            meta.getPersistentDataContainer().set(OPAQUE_PACKAGE_SOURCE, PersistentDataType.STRING,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(sourcePayload)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        item.setItemMeta(meta); return item;
    }

    /**
     * Null for items without meta or without binary payload bytes.
     */
    private byte[] packagePayloadBytes(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer()
                .get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
    }

    /**
     * Maps each retained item to a distinct stored index by equals, taking the first unused match.
     * If another unused stored item is also equal but its stored record bytes differ, the choice
     * is ambiguous and null is returned. Example: stored [A, B, A2] with A.equals(A2) but
     * different bytes; retaining A returns null, while identical bytes would give index 0.
     */
    private static List<Integer> retainedPackageIndices(List<ItemStack> stored, List<ItemStack> retained, byte[] payload) {
        if (stored == null) return null;
        List<Integer> indices = new ArrayList<>();
        boolean[] used = new boolean[stored.size()];

        for (ItemStack item : retained) {
            int match = -1;
            for (int i = 0; i < stored.size(); i++) {
                if (used[i] || !item.equals(stored.get(i))) continue;
                if (match >= 0 && !Arrays.equals(
                        selectExactPackageEntries(payload, List.of(match)),
                        selectExactPackageEntries(payload, List.of(i)))) return null;
                if (match < 0) match = i;
            }
            if (match < 0) return null;
            used[match] = true;
            indices.add(match);
        }
        return indices;
    }

    /** Re-encodes only the selected native records of a payload, or returns null if the payload is invalid. */
    static byte[] selectExactPackageEntries(byte[] payload, List<Integer> selected) {
        if (payload == null || payload.length == 0 || selected == null) return null;
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(payload));
             ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            // Negative counts, counts above 4096, and null, out-of-range or duplicate indices
            // reject the payload.
            if (input.readInt() != PACKAGE_ITEM_BYTES_MAGIC) return null;
            int count = input.readInt();
            if (count < 0 || count > 4096 || selected.stream()
                    .anyMatch(index -> index == null || index < 0 || index >= count)
                    || new HashSet<>(selected).size() != selected.size()) return null;
            List<NativePackageEntry> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Every record is read even when not selected, which checks each checksum;
                // encoding 0, a legacy object entry, makes readNativePackageEntry throw, so such
                // payloads are never selectable. The length bound passed is the whole payload
                // size.
                entries.add(readNativePackageEntry(input, input.readUnsignedByte(), payload.length));
            }
            // Trailing bytes after the last record mark the payload invalid.
            if (input.read() != -1) return null;
            output.writeInt(PACKAGE_ITEM_BYTES_MAGIC);
            output.writeInt(selected.size());
            // Records are written in the order of the selection, so [2, 0] puts the third record
            // first.
            for (int index : selected) writeNativePackageEntry(output, entries.get(index));
            output.flush();
            return bytes.toByteArray();
        } catch (IOException | RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Returns the manifest entries belonging to the selected payload entries. A flat manifest holds one
     * entry per top-level item; otherwise each payload entry spans its nested-entry count.
     */
    static List<PackageCompatibilityManifest.Entry> selectPackageManifestEntries(
            PackageCompatibilityManifest manifest, PackagePayloadInspection inspection,
            List<Integer> selected) {
        // A selection with duplicates is rejected up front.
        if (manifest == null || inspection == null || selected == null
                || manifest.contentCount() != inspection.entries().size()
                || new HashSet<>(selected).size() != selected.size()) return null;
        try {
            List<List<PackageCompatibilityManifest.Entry>> groups = new ArrayList<>();
            int offset = 0;
            boolean flat = manifest.entries().size() == manifest.contentCount();
            for (PackagePayloadEntry entry : inspection.entries()) {
                // A payload entry's manifest span comes from its record; legacy entries have 0,
                // which becomes 1 for a flat manifest or the size of the decoded item's tree
                // otherwise.
                int span = entry.manifestEntryCount();
                if (span == 0 && flat) span = 1;
                if (span == 0 && entry.item() != null) {
                    List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                    captureManifestEntries(tree, entry.item(), 0);
                    span = tree.size();
                }
                // A span running past the end of the manifest means manifest and payload disagree.
                if (span <= 0 || offset + span > manifest.entries().size()) return null;
                // For decoded items the recorded span must equal the tree size captured now, so a
                // record claiming a different number of nested entries is rejected.
                if (entry.item() != null && !entry.vanillaFallback()) {
                    List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                    captureManifestEntries(tree, entry.item(), 0);
                    if (span != tree.size()) return null;
                }
                List<PackageCompatibilityManifest.Entry> group =
                        manifest.entries().subList(offset, offset + span);
                String rootMaterial = group.get(0).material();
                // A multi-entry group must start with a container material; materials this server
                // does not know are let through by name.
                if (span > 1 && Material.matchMaterial(rootMaterial) != null
                        && !isPackageContainerMaterial(rootMaterial)) return null;
                // A vanilla-fallback item is known only by material and amount, so its single
                // manifest entry must have no name, model data, enchantments or persistent data,
                // and must match both.
                if (entry.vanillaFallback()) {
                    PackageCompatibilityManifest.Entry root = group.get(0);
                    if (span != 1 || root.customModelData() || root.enchantments() || root.persistentData()
                            || !root.displayName().isEmpty()
                            || !root.material().equals(entry.item().getType().name())
                            || root.amount() != entry.item().getAmount()) return null;
                }
                groups.add(group);
                offset += span;
            }
            // Every manifest entry must belong to some payload entry. Example: entries
            // [SHULKER_BOX, DIAMOND, STONE] with spans 2 and 1 give groups 0 = [SHULKER_BOX,
            // DIAMOND] and 1 = [STONE]; selecting [1] yields [STONE].
            if (offset != manifest.entries().size()) return null;
            List<PackageCompatibilityManifest.Entry> retained = new ArrayList<>();
            for (Integer index : selected) {
                if (index == null || index < 0 || index >= groups.size()) return null;
                retained.addAll(groups.get(index));
            }
            return List.copyOf(retained);
        } catch (RuntimeException | LinkageError invalid) {
            return null;
        }
    }

    /** Variant that groups manifest entries by the stored items instead of a payload inspection. */
    static List<PackageCompatibilityManifest.Entry> selectPackageManifestEntries(
            PackageCompatibilityManifest manifest, List<ItemStack> stored, List<Integer> selected) {
        if (manifest == null || stored == null || selected == null
                || manifest.contentCount() != stored.size()) return null;
        try {
            List<List<PackageCompatibilityManifest.Entry>> groups = new ArrayList<>();
            int offset = 0;
            for (ItemStack item : stored) {
                List<PackageCompatibilityManifest.Entry> tree = new ArrayList<>();
                captureManifestEntries(tree, item, 0);
                // Flat manifests get one entry per item, others the size of the item's captured
                // tree.
                int length = manifest.entries().size() == manifest.contentCount() ? 1 : tree.size();
                if (length == 0 || offset + length > manifest.entries().size()) return null;
                groups.add(manifest.entries().subList(offset, offset + length));
                offset += length;
            }
            if (offset != manifest.entries().size()) return null;
            List<PackageCompatibilityManifest.Entry> retained = new ArrayList<>();
            // An index outside the groups throws IndexOutOfBoundsException, which the catch turns
            // into null.
            for (int index : selected) retained.addAll(groups.get(index));
            return List.copyOf(retained);
        } catch (RuntimeException | LinkageError invalid) {
            return null;
        }
    }

    /** Whether the material names a container that can hold nested items. */
    public static boolean isPackageContainerMaterial(String material) {
        if (material == null) return false;
        if (material.equals("SHULKER_BOX") || material.equals("BUNDLE")) return true;
        // Names are compared as strings, so this also answers for materials the running server
        // does not define; coloured shulker boxes and bundles are built from the sixteen colour
        // names.
        for (String color : List.of("WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME",
                "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK")) {
            if (material.equals(color + "_SHULKER_BOX") || material.equals(color + "_BUNDLE")) return true;
        }
        return switch (material) {
            case "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "BARREL", "FURNACE", "BLAST_FURNACE",
                 "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "BREWING_STAND", "CHISELED_BOOKSHELF",
                 "DECORATED_POT", "CRAFTER", "JUKEBOX" -> true;
            default -> false;
        };
    }

    /**
     * Rebuilds a package with new contents and copies the original's mail metadata onto it.
     *
     * @param original source package item
     * @param contents retained contents
     * @return updated package or null
     */
    public ItemStack recreatePackageItemWithUpdatedContents(ItemStack original, List<ItemStack> contents) {
        if (original == null || original.getType().isAir()) return null;
        ItemStack updated = recreatePackageItemFromOriginal(original, contents,
                getCodPaymentPrice(original), isReturnedCodPackage(original));
        if (updated == null) return null;

        // The mail id and all mail and COD metadata are copied over, so the rebuilt item carries
        // the same mail identity and COD state as the original.
        MailMetadataManager metadata = plugin.getMailMetadataManager();
        String mailId = metadata.getMailId(original);
        if (mailId != null) metadata.setMailId(updated, mailId);
        metadata.setMailType(updated, metadata.getMailType(original));
        metadata.setMailOrigin(updated, metadata.getMailOrigin(original));
        metadata.setSentAtMillis(updated, metadata.getSentAtMillis(original));
        metadata.setExpirationTimestampMillis(updated, metadata.getExpirationTimestampMillis(original));
        metadata.setCodReturnDestination(updated, metadata.getCodReturnDestination(original));
        metadata.setCodPaymentReturnToAdminInbox(
                updated, metadata.isCodPaymentReturnToAdminInbox(original));
        metadata.setCodDeclinedExpiredReturnToAdminInbox(
                updated, metadata.isCodDeclinedExpiredReturnToAdminInbox(original));
        metadata.setSourceCodMailId(updated, metadata.getSourceCodMailId(original));
        metadata.setCodTransactionId(updated, metadata.getCodTransactionId(original));
        metadata.setCodPaymentComponent(updated, metadata.getCodPaymentComponent(original));
        metadata.setCodReturnReason(updated, metadata.getCodReturnReason(original));
        metadata.copyNetworkRoutingMetadata(original, updated);
        return updated;
    }

    /**
     * Checks whether the supplied list directly contains any package item.
     */
    public boolean containsNestedPackage(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (ItemStack item : items) {
            if (isPackageItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects a shulker box with contents in the list, unless loaded shulker boxes are enabled in the
     * config. An empty shulker box is never reported.
     */
    public boolean containsNonEmptyShulkerBox(List<ItemStack> items) {
        if (plugin.getConfig().getBoolean("mailbox.loaded-shulker-box.enabled", false)) {
            return false;
        }
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (ItemStack item : items) {
            // Shulker boxes of every colour are found by the material name suffix, then their
            // block state is opened to look for any non-air item.
            if (item == null || item.getType().isAir()
                    || !item.getType().name().endsWith("SHULKER_BOX")) {
                continue;
            }
            if (!(item.getItemMeta() instanceof BlockStateMeta blockStateMeta)
                    || !(blockStateMeta.getBlockState() instanceof ShulkerBox shulkerBox)) {
                continue;
            }
            for (ItemStack shulkerItem : shulkerBox.getInventory().getContents()) {
                if (shulkerItem != null && !shulkerItem.getType().isAir()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns the package contents or null if invalid.
     */
    public List<ItemStack> getPackageContents(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // Multiversion path: the inspection must be byte-selectable or fully decoded, and opaque
        // entries become PAPER placeholders.
        if (isMultiversionPayloadDecodingEnabled(item)) {
            PackagePayloadInspection inspection = inspectPackagePayload(item);
            if (inspection == null || !inspection.byteSelectable() && !inspection.fullyDecoded()) return null;
            List<ItemStack> contents = new ArrayList<>();
            byte[] payload = packagePayloadBytes(item);
            for (PackagePayloadEntry entry : inspection.entries()) {
                ItemStack content = entry.opaque() ? opaquePackageContent(entry, payload) : entry.item();
                if (content == null) return null;
                contents.add(content);
            }
            return contents;
        }
        // The manifest gate runs before any decoding, so a manifest from a newer or unknown server
        // version makes the contents unreadable here.
        if (!isPackagePayloadReadable(pdc)) return null;
        byte[] byteData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);

        // Binary data wins over the Base64 string; a present but failing payload logs and returns
        // null rather than trying the other format.
        if (byteData != null && byteData.length > 0) {
            List<ItemStack> contents = inspectedPackageContents(pdc, deserializeItemList(byteData));
            if (contents != null) return contents;
            plugin.getLogger().warning("[MailboxGUI] Package byte-data was present but could not be read.");
            return null;
        }

        String legacyData = pdc.get(packageDataKey, PersistentDataType.STRING);
        if (legacyData != null && !legacyData.isEmpty()) {
            List<ItemStack> contents = inspectedPackageContents(pdc, deserializeLegacyItemList(legacyData));
            if (contents != null) return contents;
            plugin.getLogger().warning("[MailboxGUI] Legacy package string-data was present but could not be read.");
            return null;
        }

        // Having no payload at all is valid only when the manifest declares zero contents.
        PackageCompatibilityManifest manifest = getPackageCompatibilityManifest(item);
        return manifest != null && manifest.contentCount() == 0 ? List.of() : null;
    }

    /**
     * Checks whether the package's manifest allows reading its payload on this server.
     * Packages without a manifest are accepted.
     */
    private boolean isPackagePayloadReadable(PersistentDataContainer pdc) {
        String text = pdc.get(packageManifestKey, PersistentDataType.STRING);
        // A present but unparseable manifest makes the parser return null, which
        // isReadablePackageManifest rejects.
        if (text == null) return true;
        try {
            return isReadablePackageManifest(
                    parsePackageManifestText(text), Bukkit.getBukkitVersion(), currentPackageDataVersion());
        } catch (RuntimeException | LinkageError unavailable) {
            // A manifest that cannot be evaluated here is treated as unreadable.
            return false;
        }
    }

    /** Rejects complete payloads which disagree with a compatible manifest. */
    private List<ItemStack> inspectedPackageContents(PersistentDataContainer pdc, List<ItemStack> contents) {
        String text = pdc.get(packageManifestKey, PersistentDataType.STRING);
        // A manifest that exists but does not parse also rejects the contents, because
        // hasExpectedPackageContentCount is false for a null manifest.
        return contents != null && (text == null
                || hasExpectedPackageContentCount(parsePackageManifestText(text), contents)) ? contents : null;
    }

    /**
     * Compares top-level counts only; nested entries are not checked.
     */
    static boolean hasExpectedPackageContentCount(
            PackageCompatibilityManifest manifest, List<ItemStack> contents) {
        return manifest != null && contents != null && manifest.contentCount() == contents.size();
    }

    /**
     * Accepts a version-1 manifest whose origin data version and release are known and not newer than
     * this server's.
     */
    static boolean isReadablePackageManifest(
            PackageCompatibilityManifest manifest, String currentVersion, int currentDataVersion) {
        // Example: an origin data version of 3000 on a server at 3100 passes this step, while 3200
        // or 0 fails; both release strings must then parse, fall in the known release ranges, and
        // the origin must not be newer.
        if (manifest == null || manifest.manifestVersion() != 1
                || manifest.originDataVersion() <= 0 || currentDataVersion <= 0
                || manifest.originDataVersion() > currentDataVersion) return false;
        Optional<MinecraftServerVersion> origin = MinecraftServerVersion.parse(manifest.originMinecraftVersion());
        Optional<MinecraftServerVersion> current = MinecraftServerVersion.parse(currentVersion);
        return origin.isPresent() && current.isPresent()
                && isKnownPackageRelease(origin.get()) && isKnownPackageRelease(current.get())
                && origin.get().compareTo(current.get()) <= 0;
    }

    /**
     * Accepts versions inside either of the two ranges, as decided by
     * MinecraftServerVersion.isInRange.
     */
    private static boolean isKnownPackageRelease(MinecraftServerVersion version) {
        return version.isInRange(MinecraftServerVersion.parse("1.18.2").orElseThrow(),
                MinecraftServerVersion.parse("1.21.11").orElseThrow())
                || version.isInRange(MinecraftServerVersion.parse("26.1").orElseThrow(),
                MinecraftServerVersion.parse("26.3").orElseThrow());
    }

    /** Delivers the package contents to the player and removes one package only after success. */
    public void openPackage(Player player, ItemStack packageItem) {
        // COD packages must go through the inbox preview, so opening them directly is refused.
        if (isCodPackage(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-open-from-inbox"));
            return;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (!compatibility.claimable()) {
            sendPackageRestrictedMessage(player, compatibility);
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            plugin.getLogger().warning(
                    "[MailboxGUI] " + player.getName() + " attempted to open an invalid or unreadable package.");
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        // deliverPackageContents succeeds when at least one item arrived, so a package with some
        // unreadable entries is still consumed.
        if (!deliverPackageContents(player, contents)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        // The package is consumed only after its contents were delivered.
        packageItem.setAmount(packageItem.getAmount() - 1);
        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-received-opened"));
    }

    /** Opens a package from the player's inbox in the preview or receive GUI. */
    public void openPackageFromInbox(Player player, ItemStack packageItem, int page, String mailId) {
        if (player == null) return;
        // The mail is loaded again by id and replaces the passed item, so the GUI's copy is not
        // used; a failed lookup is reported as busy.
        MailboxMutationService.MutationResult stored =
                plugin.getMailboxMutationService().findMailById(player.getUniqueId(), mailId);
        if (stored.status() != MailboxMutationService.Status.SUCCESS) {
            sendNetworkBusyMessage(player);
            return;
        }
        packageItem = stored.item();
        if (!isPackageItem(packageItem)) return;

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (!compatibility.claimable() && !canPartiallyClaimUnsupportedPackage(packageItem)) {
            sendPackageRestrictedMessage(player, compatibility);
            return;
        }
        // A COD package whose currency is switched off cannot be previewed.
        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(
                    player, "package-cod-payment-type-unavailable"));
            return;
        }
        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        // Pending COD packages open the preview with their price; all others open the receive GUI.
        if (isCodPackage(packageItem)) {
            previewContexts.put(player.getUniqueId(),
                    new PackagePreviewContext(page, mailId, packageItem));
            previewGUI.open(player, contents, getCodPaymentPrice(packageItem), false, packageItem);
            plugin.getSoundManager().play(player, "compose-open");
            return;
        }

        // Any lease left from an earlier receive session of this player is released before the new
        // context is stored.
        releaseReceiveNetworkLock(player.getUniqueId());
        receiveContexts.put(player.getUniqueId(), new PackageReceiveContext(page, mailId, packageItem,
                PackageReceiveContext.Source.PLAYER_INBOX, null, true));
        receiveGUI.open(player, contents, isReturnedCodPackage(packageItem), packageItem);
        plugin.getSoundManager().play(player, "compose-open");
    }

    /** Opens a shared-admin-inbox package through the admin-only inspection path. */
    public void openPackageFromSharedAdminInbox(
            Player player, ItemStack packageItem, int page, String mailId,
            AdminInboxOpenRoute route) {
        // The inspect permission is checked first; contents come from the inspection path, where
        // undecodable entries appear as null entries.
        if (!AdminPackageAccess.canInspectSharedInbox(player)) return;
        if (player == null) return;
        AdminInboxManager.OperationResult stored =
                plugin.getAdminInboxManager().findByMailId(mailId);
        if (stored.status() != AdminInboxManager.Status.SUCCESS) {
            sendNetworkBusyMessage(player);
            return;
        }
        packageItem = stored.item();
        if (!isPackageItem(packageItem)) return;

        List<ItemStack> contents = getPackageInspectionContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }
        releaseReceiveNetworkLock(player.getUniqueId());
        receiveContexts.put(player.getUniqueId(), new PackageReceiveContext(page, mailId, packageItem,
                PackageReceiveContext.Source.SHARED_ADMIN_INBOX, route));
        receiveGUI.open(player, contents, isReturnedCodPackage(packageItem), packageItem);
        plugin.getSoundManager().play(player, "compose-open");
    }

    /**
     * Acts only on a pending COD package in the preview; any other state just closes.
     * Compatibility and currency are checked again, then the COD lock for this player and mail is
     * taken, the stored revision must still equal the one shown, and the transaction runs while
     * the owner lock is held.
     */
    public void handlePreviewAccept(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());

        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();

        if (packageItem != null && isCodPackage(packageItem)) {
            PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
            if (!compatibility.claimable()
                    && !canPartiallyClaimUnsupportedPackage(packageItem)) {
                sendPackageRestrictedMessage(player, compatibility);
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                previewContexts.remove(player.getUniqueId());
                return;
            }
            if (!canProcessCodPaymentPrice(packageItem)) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-cod-payment-type-unavailable"));
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                previewContexts.remove(player.getUniqueId());
                return;
            }
            // The lock is released when the try block ends, after handlePreviewAcceptLocked has
            // returned.
            try (OperationLock lock = acquireCodTransactionLock(player, context)) {
                if (!isReceiveLeaseValid(lock)) {
                    sendNetworkBusyMessage(player);
                    plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                    reopenInboxNextTick(player, context.getPage());
                    return;
                }
                MailboxMutationService.MutationResult latest = plugin.getMailboxMutationService()
                        .findMailById(player.getUniqueId(), context.getMailId());
                // A revision mismatch means the mail changed since the preview opened; the player
                // is told the network is busy and the context is kept.
                if (latest.status() != MailboxMutationService.Status.SUCCESS
                        || MailboxMutationService.revisionOf(latest.item())
                        != MailboxMutationService.revisionOf(packageItem)) {
                    sendNetworkBusyMessage(player);
                    return;
                }
                plugin.getMailboxMutationService().withHeldOwnerLock(lock, () -> {
                    handlePreviewAcceptLocked(player, context, packageItem, lock);
                    return null;
                });
            }
            return;
        }

        previewContexts.remove(player.getUniqueId());
        player.closeInventory();
    }

    // Takes the COD payment, pays the sender or the admin inbox and replaces the package,
    // restoring the saved snapshots and refunding the buyer if the transaction fails.
    private void handlePreviewAcceptLocked(Player player, PackagePreviewContext context,
            ItemStack packageItem, OperationLock ownerLease) {
        // Listeners of the pre-mutation event can cancel the acceptance before any price check or
        // charge.
        MailboxMailPreMutationEvent preMutationEvent = new MailboxMailPreMutationEvent(
                player.getUniqueId(),
                player.getUniqueId(),
                context.getMailId(),
                MailType.PACKAGE,
                MailboxMailPreMutationEvent.Action.ACCEPT_COD,
                "cod_accept");
        plugin.getServer().getPluginManager().callEvent(preMutationEvent);
        if (preMutationEvent.isCancelled()) {
            return;
        }

        CodPaymentPrice codPaymentPrice = getCodPaymentPrice(packageItem);
        String formattedPrice = codPaymentParser.formatPrice(player, codPaymentPrice);
        String attachedMessage = plugin.getMailLoreManager().getAttachedMessage(packageItem);

        // Price and currency are checked again under the lock.
        if (codPaymentPrice.isEmpty() || !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // The accepted package is built before any money moves, so a build failure stops without
        // charging.
        ItemStack regularPackage = recreatePackageItemFromOriginal(packageItem, contents,
                CodPaymentPrice.empty(), false);

        if (regularPackage != null) {
            regularPackage = markAsAcceptedCodPackage(regularPackage, getSenderName(packageItem),
                    attachedMessage);
        }

        if (regularPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // Balances are only checked here; the actual debit happens inside the transaction below.
        if (codPaymentPrice.hasVaultAmount()
                && !plugin.getEconomyHookManager().has(player, codPaymentPrice.getVaultAmount())) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        if (codPaymentPrice.hasItemCurrency()
                && !hasRequiredCodItemCurrency(player, codPaymentPrice.getItemCurrencyContents())) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        // The payment goes to the shared admin inbox when both metadata fields ask for it;
        // otherwise to the sender for player packages, or for admin packages flagged to return
        // payment. An admin package without that flag pays out to neither.
        boolean returnCodPaymentToAdminInbox =
                plugin.getMailMetadataManager().isCodPaymentReturnToAdminInbox(packageItem)
                        && plugin.getMailMetadataManager().getCodReturnDestination(packageItem)
                        == CodReturnDestination.ADMIN_INBOX;
        boolean returnCodPaymentToSender = !returnCodPaymentToAdminInbox
                && (!adminOrigin || shouldReturnCodPaymentToSender(packageItem));

        UUID senderUuid = getSenderUuid(packageItem);

        if (returnCodPaymentToSender && senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // An admin-origin sender without mailbox data gets one created so the payout has a mailbox
        // to go to.
        MailboxData senderData = returnCodPaymentToSender ? mailboxManager.getMailboxData(senderUuid)
                : null;

        if (senderData == null && returnCodPaymentToSender && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }

        if (returnCodPaymentToSender && senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        ItemStack codMoneyItem = null;
        ItemStack codItemCurrencyPaymentPackage = null;
        ItemStack adminInboxMoneyItem = null;
        ItemStack adminInboxItemCurrencyPaymentPackage = null;
        String buyerName = player.getName();
        String sourceCodMailId = context.getMailId();
        // The source mail id doubles as the transaction id, so repeated attempts on one COD share
        // it; a random id is used only when the mail id is blank.
        String transactionId = sourceCodMailId == null || sourceCodMailId.isBlank()
                ? UUID.randomUUID().toString() : sourceCodMailId;
        // Each admin inbox payout part is built only if the inbox does not already hold a return
        // for this source and part, so a repeat does not add a second one.
        if (returnCodPaymentToAdminInbox && codPaymentPrice.hasVaultAmount()
                && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId,
                "VAULT").status() != AdminInboxManager.Status.SUCCESS) {
            adminInboxMoneyItem = plugin.getMoneyMailManager()
                    .createCodPaymentItemForInbox(buyerName, codPaymentPrice.getVaultAmount());
            adminInboxMoneyItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    adminInboxMoneyItem, InternalMailType.MONEY_MAIL, InternalMailOrigin.SYSTEM,
                    System.currentTimeMillis(), CodReturnDestination.NONE, false, false);
            plugin.getMailMetadataManager().setSourceCodMailId(adminInboxMoneyItem, sourceCodMailId);
            plugin.getMailMetadataManager().setCodTransactionId(adminInboxMoneyItem, transactionId);
            plugin.getMailMetadataManager().setCodPaymentComponent(adminInboxMoneyItem, "VAULT");
        }

        if (returnCodPaymentToAdminInbox && codPaymentPrice.hasItemCurrency()
                && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId,
                "ITEM_CURRENCY").status() != AdminInboxManager.Status.SUCCESS) {
            adminInboxItemCurrencyPaymentPackage = createCodItemCurrencyPaymentPackage(buyerName,
                    player.getUniqueId(), codPaymentPrice.getItemCurrencyContents());
            adminInboxItemCurrencyPaymentPackage = plugin.getMailMetadataManager().prepareNewMailItem(
                    adminInboxItemCurrencyPaymentPackage, InternalMailType.COD_ITEM_CURRENCY_PAYMENT,
                    InternalMailOrigin.SYSTEM, System.currentTimeMillis(), CodReturnDestination.NONE,
                    false, false);
            plugin.getMailMetadataManager().setSourceCodMailId(
                    adminInboxItemCurrencyPaymentPackage, sourceCodMailId);
            plugin.getMailMetadataManager().setCodTransactionId(
                    adminInboxItemCurrencyPaymentPackage, transactionId);
            plugin.getMailMetadataManager().setCodPaymentComponent(
                    adminInboxItemCurrencyPaymentPackage, "ITEM_CURRENCY");
        }

        // A money mail for the sender is built only when rewards go by mail; otherwise the Vault
        // amount is deposited directly after commit.
        if (returnCodPaymentToSender && codPaymentPrice.hasVaultAmount()
                && shouldSendCodRewardInMail()) {
            codMoneyItem = plugin.getMoneyMailManager()
                    .createCodPaymentItemForInbox(buyerName, codPaymentPrice.getVaultAmount());

            if (codMoneyItem == null || codMoneyItem.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-return-failed"));
                return;
            }
        }

        if (returnCodPaymentToSender && codPaymentPrice.hasItemCurrency()) {
            codItemCurrencyPaymentPackage = createCodItemCurrencyPaymentPackage(buyerName,
                    player.getUniqueId(), codPaymentPrice.getItemCurrencyContents());

            if (codItemCurrencyPaymentPackage == null || codItemCurrencyPaymentPackage.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-return-failed"));
                return;
            }
        }

        // The owner lease is checked again after the preparation work.
        if (!isReceiveLeaseValid(ownerLease)) {
            sendNetworkBusyMessage(player);
            return;
        }

        // When the buyer is the sender, the owner lease already covers the sender's mailbox, so no
        // second lease is taken.
        boolean senderLeaseRequired = returnCodPaymentToSender
                && !player.getUniqueId().equals(senderUuid);
        final ItemStack acceptedPackage = regularPackage;
        final ItemStack senderMoneyItem = codMoneyItem;
        final ItemStack senderItemPayment = codItemCurrencyPaymentPackage;
        final ItemStack adminMoneyItem = adminInboxMoneyItem;
        final ItemStack adminItemPayment = adminInboxItemCurrencyPaymentPackage;
        final List<Runnable> committedNotifications = new ArrayList<>();
        boolean[] vaultWithdrawn = {false};
        boolean[] inventoryTouched = {false};
        // Snapshots of the buyer's storage contents and total experience are taken before any
        // debit; refundCodDebit puts them back if the transaction fails after item currency was
        // touched.
        ItemStack[] inventoryBefore = Arrays.stream(
                player.getInventory().getStorageContents()).map(item -> item == null ? null
                : item.clone()).toArray(ItemStack[]::new);
        int experienceBefore = getPlayerTotalExperience(player);
        try {
            // With a network bridge, the sender's mailbox and the admin inbox are each leased with
            // duration argument 30; without one, local-only locks are used.
            try (OperationLock payoutLease = senderLeaseRequired && plugin.getNetworkBridge() != null
                    ? plugin.getNetworkBridge().acquire("mailbox-owner",
                    senderUuid.toString(), 30) : OperationLock.localOnly()) {
                try (OperationLock adminLease = returnCodPaymentToAdminInbox
                        && plugin.getNetworkBridge() != null
                                ? plugin.getNetworkBridge().acquire(AdminInboxManager.LOCK_TYPE, AdminInboxManager.MUTATION_LOCK_RESOURCE,
                                30)
                        : OperationLock.localOnly()) {
                    if ((senderLeaseRequired && !isReceiveLeaseValid(payoutLease))
                            || (returnCodPaymentToAdminInbox && !isReceiveLeaseValid(adminLease))) {
                        sendNetworkBusyMessage(player);
                        return;
                    }
                    MailStorageProvider storage = plugin.getStorageProvider();
                    // Stored data of buyer, sender and admin inbox is loaded before the commit, to
                    // be written back by the rollback callback.
                    YamlConfiguration buyerBefore = storage.loadPlayerData(player.getUniqueId());
                    YamlConfiguration senderBefore = returnCodPaymentToSender
                            && !player.getUniqueId().equals(senderUuid)
                            ? storage.loadPlayerData(senderUuid) : null;
                    YamlConfiguration adminBefore = returnCodPaymentToAdminInbox
                            ? storage.loadAdminInboxData() : null;
                    // The persist step checks all leases at its start and end, adds the sender
                    // payouts, then the admin inbox payouts, then replaces the source COD mail
                    // with the accepted package; any failure throws IllegalStateException.
                    Runnable persist = () -> {
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                        if (returnCodPaymentToSender) {
                            MailboxData payoutData = plugin.getMailDataManager()
                                    .loadMailboxData(senderUuid).getMailboxData();
                            if (payoutData == null) {
                                throw new IllegalStateException(
                                        "COD payout mailbox is unavailable.");
                            }
                            boolean saveSender = false;
                            if (codPaymentPrice.hasVaultAmount() && shouldSendCodRewardInMail()) {
                                ItemStack delivered = plugin.getMailMetadataManager().prepareNewMailItem(
                                        senderMoneyItem, InternalMailType.MONEY_MAIL,
                                        InternalMailOrigin.SYSTEM);
                                if (!payoutData.addInboxItem(delivered)) {
                                    throw new IllegalStateException(
                                            "COD money payout could not be queued.");
                                }
                                saveSender = true;
                                // Notifications are collected here and run only after the storage
                                // commit.
                                committedNotifications.add(() -> {
                                    plugin.getMailNotificationManager()
                                            .notifyMoneyDelivered(senderUuid);
                                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                                            senderUuid, payoutData.getLastKnownName(),
                                            player.getUniqueId(), buyerName,
                                            MailDeliveryOrigin.PLAYER,
                                            MailDeliveryType.MONEY_MAIL, 0.0,
                                            codPaymentPrice.getVaultAmount(),
                                            false, false,
                                            plugin.getMailMetadataManager().getMailId(delivered));
                                });
                            }
                            if (codPaymentPrice.hasItemCurrency()) {
                                ItemStack delivered = plugin.getMailMetadataManager().prepareNewMailItem(
                                        senderItemPayment, InternalMailType.COD_ITEM_CURRENCY_PAYMENT,
                                        InternalMailOrigin.SYSTEM);
                                if (!payoutData.addInboxItem(delivered)) {
                                    throw new IllegalStateException(
                                            "COD item payout could not be queued.");
                                }
                                saveSender = true;
                                committedNotifications.add(() -> {
                                    plugin.getMailNotificationManager()
                                            .notifyPackageDelivered(senderUuid);
                                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                                            senderUuid, payoutData.getLastKnownName(),
                                            player.getUniqueId(), buyerName,
                                            MailDeliveryOrigin.PLAYER,
                                            MailDeliveryType.COD_ITEM_CURRENCY_PAYMENT, 0.0, 0.0,
                                            false, false,
                                            plugin.getMailMetadataManager().getMailId(delivered));
                                });
                            }
                            if (saveSender) {
                                plugin.getMailDataManager().saveMailboxData(payoutData);
                                committedNotifications.add(() -> {
                                    if (plugin.getMailboxChangeBroadcaster() != null) {
                                        plugin.getMailboxChangeBroadcaster().publish(senderUuid,
                                                "cod_payment_return_delivered");
                                    }
                                });
                            }
                        }
                        if (returnCodPaymentToAdminInbox) {
                            plugin.getAdminInboxManager().withHeldMutationLock(adminLease, () -> {
                                addCodAdminPaymentOrThrow(adminMoneyItem);
                                addCodAdminPaymentOrThrow(adminItemPayment);
                                return null;
                            });
                        }
                        MailboxMutationService.MutationResult mutation = plugin.getMailboxMutationService()
                                .replaceMailById(player.getUniqueId(), context.getMailId(),
                                        InternalMailType.COD_PACKAGE, acceptedPackage, "cod_accept");
                        if (mutation.status() != MailboxMutationService.Status.SUCCESS) {
                            throw new IllegalStateException(
                                    "COD source replacement failed: " + mutation.status()
                                            + " / " + mutation.message());
                        }
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                    };
                    // Passed to CodAcceptanceTransaction.commit under a key built from player and
                    // mail id: the debit callback, the persist step, a rollback that writes the
                    // snapshots back, and a refund of the debit.
                    boolean committed = CodAcceptanceTransaction.commit(storage,
                            "cod-accept:" + player.getUniqueId() + ":" + context.getMailId(), () -> {
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                        if (codPaymentPrice.hasVaultAmount()) {
                            vaultWithdrawn[0] = plugin.getEconomyHookManager().withdraw(
                                    player, codPaymentPrice.getVaultAmount());
                            if (!vaultWithdrawn[0]) {
                                throw new IllegalStateException("Vault COD withdrawal failed.");
                            }
                        }
                        if (codPaymentPrice.hasItemCurrency()) {
                            // The flag is set before removal starts, so even a partial removal is
                            // restored by refundCodDebit.
                            inventoryTouched[0] = true;
                            if (!removeRequiredCodItemCurrency(
                                    player, codPaymentPrice.getItemCurrencyContents())) {
                                throw new IllegalStateException("COD item-currency removal failed.");
                            }
                        }
                    }, persist, () -> {
                        restoreCodPlayerSnapshot(player.getUniqueId(), buyerBefore);
                        if (senderBefore != null) restoreCodPlayerSnapshot(senderUuid, senderBefore);
                        if (adminBefore != null) {
                            // The snapshot is saved with the admin inbox's current storage
                            // revision in place of the one it was taken with.
                            adminBefore.set("mailboxgui.storage-revision",
                                    storage.loadAdminInboxData().getLong("mailboxgui.storage-revision"));
                            storage.saveAdminInboxData(adminBefore);
                        }
                    }, () -> refundCodDebit(player, context.getMailId(),
                            codPaymentPrice.getVaultAmount(), vaultWithdrawn[0],
                            inventoryTouched[0], inventoryBefore, experienceBefore));
                    // A commit that reports false is shown as busy without touching caches.
                    if (!committed) {
                        sendNetworkBusyMessage(player);
                        return;
                    }
                }
            }
        } catch (RuntimeException failure) {
            // On failure the cached mailbox data of buyer and sender, and the admin inbox cache,
            // are reloaded from storage; recovery failures attached as suppressed exceptions are
            // logged one by one.
            if (returnCodPaymentToAdminInbox) {
                plugin.getAdminInboxManager().invalidateCache();
            }
            refreshCodMailboxCache(player.getUniqueId());
            if (returnCodPaymentToSender && !player.getUniqueId().equals(senderUuid)) {
                refreshCodMailboxCache(senderUuid);
            }
            plugin.getLogger().severe("COD acceptance failed for mail "
                    + context.getMailId() + ": " + failure.getMessage());
            for (Throwable compensation : failure.getSuppressed()) {
                plugin.getLogger().severe("COD recovery failure requiring manual inspection: "
                        + compensation.getMessage());
            }
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-return-failed"));
            return;
        }

        // All post-commit work is deferred to the storage provider's after-commit hook.
        plugin.getStorageProvider().afterCommit(() -> {
            refreshCodMailboxCache(player.getUniqueId());
            if (returnCodPaymentToSender && !player.getUniqueId().equals(senderUuid)) {
                refreshCodMailboxCache(senderUuid);
            }
            if (returnCodPaymentToAdminInbox) {
                plugin.getAdminInboxManager().invalidateCache();
            }

            // A direct Vault deposit that fails after commit is only logged as severe for manual
            // payout; the acceptance is not undone.
            if (returnCodPaymentToSender && codPaymentPrice.hasVaultAmount()
                    && !shouldSendCodRewardInMail()) {
                try {
                    if (!plugin.getEconomyHookManager().deposit(
                            Bukkit.getOfflinePlayer(senderUuid),
                            codPaymentPrice.getVaultAmount())) {
                        throw new IllegalStateException("Vault deposit returned failure.");
                    }
                } catch (RuntimeException depositFailure) {
                    plugin.getLogger().severe("COD accepted durably but sender Vault payout FAILED for "
                            + senderUuid + ", mail " + context.getMailId()
                            + ", amount " + codPaymentPrice.getVaultAmount()
                            + ". Manual payout recovery is required; do not repeat COD acceptance. "
                            + depositFailure.getMessage());
                }
            }
            for (Runnable notification : committedNotifications) {
                try {
                    notification.run();
                } catch (RuntimeException notificationFailure) {
                    plugin.getLogger().warning("Committed COD notification failed for mail "
                            + context.getMailId() + ": " + notificationFailure.getMessage());
                }
            }
        });

        // The player's feedback and the inbox reopen happen right away, not in the after-commit
        // hook.
        previewContexts.remove(player.getUniqueId());
        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "package-cod-accepted")
                .replace("%price%", formattedPrice));
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

    /**
     * Replaces the cached mailbox with the stored one, or forgets it when storage has none or the
     * load fails.
     */
    private void refreshCodMailboxCache(UUID owner) {
        try {
            MailboxData current = plugin.getMailDataManager().loadMailboxData(owner).getMailboxData();
            if (current == null) {
                plugin.getMailboxManager().forgetPlayerData(owner);
            } else {
                plugin.getMailboxManager().cacheMailboxData(current);
            }
        } catch (RuntimeException failure) {
            plugin.getMailboxManager().forgetPlayerData(owner);
            plugin.getLogger().warning("Cannot refresh COD mailbox cache for " + owner + ": " + failure.getMessage());
        }
    }

    /**
     * Throws instead of returning, so a lost lease aborts the transaction at whichever step checks
     * it.
     */
    private void requireCodLeases(OperationLock owner, OperationLock payout, boolean payoutRequired,
            OperationLock admin, boolean adminRequired) {
        if (!isReceiveLeaseValid(owner)
                || (payoutRequired && !isReceiveLeaseValid(payout))
                || (adminRequired && !isReceiveLeaseValid(admin))) {
            throw new IllegalStateException("COD transaction lease was lost before commit.");
        }
    }

    /**
     * Restores storage contents and total experience only when item-currency removal had started,
     * and refunds Vault only when the withdrawal succeeded. Each failure is logged; the first is
     * thrown with any later one attached as suppressed.
     */
    private void refundCodDebit(Player player, String mailId, double amount,
            boolean vaultWithdrawn, boolean inventoryTouched, ItemStack[] inventoryBefore, int experienceBefore) {
        RuntimeException recoveryFailure = null;
        if (inventoryTouched) {
            try {
                player.getInventory().setStorageContents(inventoryBefore);
                setPlayerTotalExperience(player, experienceBefore);
                player.updateInventory();
            } catch (RuntimeException failure) {
                recoveryFailure = new IllegalStateException(
                    "COD item/XP restoration failed for buyer " + player.getUniqueId()
                        + ", mail " + mailId + ". Manual recovery is required.", failure);
                plugin.getLogger().severe(recoveryFailure.getMessage());
            }
        }

        try {
            if (vaultWithdrawn && !plugin.getEconomyHookManager().deposit(player, amount)) {
                throw new IllegalStateException("Vault refund returned failure.");
            }
        } catch (RuntimeException failure) {
            IllegalStateException refundFailure = new IllegalStateException(
                "COD database failure refund FAILED for buyer " + player.getUniqueId()
                    + ", mail " + mailId + ", amount " + amount
                    + ". Manual economy recovery is required; do not retry without checking the balance.", failure);
            plugin.getLogger().severe(refundFailure.getMessage());
            if (recoveryFailure == null) {
                recoveryFailure = refundFailure;
            } else {
                recoveryFailure.addSuppressed(refundFailure);
            }
        }

        if (recoveryFailure != null) {
            throw recoveryFailure;
        }
    }

    /**
     * Null means this part needs no admin payout; ALREADY_EXISTS counts as success, so a repeated
     * payout is not treated as an error.
     */
    private void addCodAdminPaymentOrThrow(ItemStack item) {
        if (item == null) {
            return;
        }
        AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(item);
        if (result.status() != AdminInboxManager.Status.SUCCESS && result.status() != AdminInboxManager.Status.ALREADY_EXISTS) {
            throw new IllegalStateException("COD Shared Admin Inbox payout failed: " + result.status() + " / " + result.message());
        }
    }

    /**
     * After writing the snapshot, the cache is refreshed from what storage now holds.
     */
    private void restoreCodPlayerSnapshot(UUID owner, YamlConfiguration snapshot) {
        MailStorageProvider storage = plugin.getStorageProvider();
        // Keep the currently stored revision; everything else comes from the snapshot.
        snapshot.set(
            "mailboxgui.storage-revision",
            storage.loadPlayerData(owner).getLong("mailboxgui.storage-revision")
        );
        storage.savePlayerData(owner, snapshot);
        mailboxManager.cacheMailboxData(plugin.getMailDataManager().loadMailboxData(owner).getMailboxData());
    }

    /**
     * The buyer is recorded as sender and the payment items as contents, built without a price,
     * then recoloured purple and renamed as a payment package. Returns null when the build fails,
     * for example with no payment items.
     */
    private ItemStack createCodItemCurrencyPaymentPackage(String buyerName, UUID buyerUuid, List<ItemStack> paymentContents) {
        String safeBuyerName = buyerName != null && !buyerName.isBlank() ? buyerName : "Unknown";
        ItemStack packageItem = buildPackageInboxItem(
            safeBuyerName,
            buyerUuid,
            paymentContents,
            CodPaymentPrice.empty(),
            false,
            false,
            false,
            plugin.getMailLoreManager().now()
        );
        if (packageItem == null || packageItem.getType().isAir()) {
            return null;
        }

        packageItem.setType(Material.PURPLE_SHULKER_BOX);
        ItemMeta meta = packageItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name"));
            packageItem.setItemMeta(meta);
        }
        return packageItem;
    }

    /**
     * Required experience is checked first, then a copy of the required items is reduced by clones
     * of each storage slot, leaving the inventory unchanged. Example: 10 diamonds required and
     * slots of 6 and 7 diamonds leave 4 after the first slot and none after the second, giving
     * true.
     */
    private boolean hasRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null) {
            return false;
        }

        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        if (requiredExperience > 0 && getPlayerTotalExperience(player) < requiredExperience) {
            return false;
        }

        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);
        for (ItemStack inventoryItem : player.getInventory().getStorageContents()) {
            if (remainingItems.isEmpty()) {
                return true;
            }
            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }
            ItemStack availableItem = inventoryItem.clone();
            reduceRequiredCodInventoryItems(remainingItems, availableItem);
        }
        return remainingItems.isEmpty();
    }

    /**
     * Checks availability again, removes experience, then reduces a copy of the storage contents
     * and writes it back only if every requirement was met.
     */
    private boolean removeRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null || !hasRequiredCodItemCurrency(player, requiredItems)) {
            return false;
        }

        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        if (requiredExperience > 0 && !removeExperience(player, requiredExperience)) {
            return false;
        }

        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);
        ItemStack[] storageContents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storageContents.length && !remainingItems.isEmpty(); slot++) {
            ItemStack inventoryItem = storageContents[slot];
            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }

            // Slots that were used up are emptied; partly used slots keep their remaining amount.
            int originalAmount = inventoryItem.getAmount();
            int remainingAmount = reduceRequiredCodInventoryItems(remainingItems, inventoryItem);
            if (remainingAmount != originalAmount) {
                if (remainingAmount <= 0) {
                    storageContents[slot] = null;
                } else {
                    inventoryItem.setAmount(remainingAmount);
                    storageContents[slot] = inventoryItem;
                }
            }
        }

        if (!remainingItems.isEmpty()) {
            return false;
        }

        player.getInventory().setStorageContents(storageContents);
        player.updateInventory();
        return true;
    }

    /**
     * Consumes from the required list using one available stack: matching entries (isSimilar,
     * which ignores amount) are reduced or removed, and null or air requirements are discarded.
     * Returns what is left of the available stack. Example: 7 diamonds against a requirement of 4
     * removes that requirement and returns 3.
     */
    private int reduceRequiredCodInventoryItems(List<ItemStack> remainingItems, ItemStack availableItem) {
        if (remainingItems == null || remainingItems.isEmpty() || availableItem == null || availableItem.getType().isAir()) {
            return 0;
        }

        int availableAmount = Math.max(0, availableItem.getAmount());
        for (int index = 0; index < remainingItems.size() && availableAmount > 0; index++) {
            ItemStack requiredItem = remainingItems.get(index);
            if (requiredItem == null || requiredItem.getType().isAir()) {
                remainingItems.remove(index);
                index--;
                continue;
            }

            if (!availableItem.isSimilar(requiredItem)) {
                continue;
            }

            // A requirement with amount 0 or less still needs one item.
            int requiredAmount = Math.max(1, requiredItem.getAmount());
            int removedAmount = Math.min(availableAmount, requiredAmount);
            availableAmount -= removedAmount;
            requiredAmount -= removedAmount;
            if (requiredAmount <= 0) {
                remainingItems.remove(index);
                index--;
            } else {
                requiredItem.setAmount(requiredAmount);
            }
        }

        return availableAmount;
    }

    /**
     * Experience items are left out because their amount is checked against the player's
     * experience instead.
     */
    private List<ItemStack> copyRequiredCodPaymentInventoryItems(List<ItemStack> requiredItems) {
        List<ItemStack> copy = new ArrayList<>();
        if (requiredItems == null) {
            return copy;
        }
        for (ItemStack item : requiredItems) {
            if (item == null || item.getType().isAir() || isPackageExperienceItem(item)) {
                continue;
            }
            copy.add(item.clone());
        }
        return copy;
    }

    private int getRequiredCodPaymentExperience(List<ItemStack> requiredItems) {
        int total = 0;
        if (requiredItems == null) {
            return total;
        }
        for (ItemStack item : requiredItems) {
            if (isPackageExperienceItem(item)) {
                total += getPackageExperienceAmount(item);
            }
        }
        return Math.max(0, total);
    }

    /**
     * Only the context is dropped; nothing is written.
     */
    public void handlePreviewCancel(Player player) {
        PackagePreviewContext context = previewContexts.remove(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

    /**
     * Mirrors handlePreviewAccept: compatibility and currency checks, the COD lock, the revision
     * check, then the locked handler.
     */
    public void handlePreviewDecline(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();
        if (packageItem == null) {
            previewContexts.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (!compatibility.claimable()) {
            sendPackageRestrictedMessage(player, compatibility);
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(
                player,
                "package-cod-payment-type-unavailable"
            ));
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        try (OperationLock lock = acquireCodTransactionLock(player, context)) {
            if (!isReceiveLeaseValid(lock)) {
                sendNetworkBusyMessage(player);
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                return;
            }
            MailboxMutationService.MutationResult latest = plugin.getMailboxMutationService()
                .findMailById(player.getUniqueId(), context.getMailId());
            if (latest.status() != MailboxMutationService.Status.SUCCESS
                || MailboxMutationService.revisionOf(latest.item()) != MailboxMutationService.revisionOf(packageItem)) {
                sendNetworkBusyMessage(player);
                return;
            }
            plugin.getMailboxMutationService().withHeldOwnerLock(lock, () -> {
                handlePreviewDeclineLocked(player, context, packageItem);
                return null;
            });
        }
    }

    /**
     * Three outcomes: return to the shared admin inbox when both metadata fields ask for it;
     * delete the package when it is admin-origin and not flagged to return to its sender;
     * otherwise deliver it back to the sender as a returned COD package. The source mail is
     * removed only after the return succeeded.
     */
    private void handlePreviewDeclineLocked(Player player, PackagePreviewContext context, ItemStack packageItem) {

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        boolean returnPackageToAdminInbox = plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(packageItem)
            && plugin.getMailMetadataManager().getCodReturnDestination(packageItem) == CodReturnDestination.ADMIN_INBOX;
        // The reason is "DECLINED", and the returned package is attributed to the declining
        // player's name.
        if (returnPackageToAdminInbox) {
            if (returnCodPackageToAdminInbox(player, context.getMailId(), packageItem, "DECLINED", player.getName())) {
                plugin.getMailboxMutationService().removeMailById(
                    player.getUniqueId(),
                    context.getMailId(),
                    InternalMailType.COD_PACKAGE,
                    "cod_decline_admin_inbox"
                );
                previewContexts.remove(player.getUniqueId());
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            }
            return;
        }

        boolean returnPackageToSender = !adminOrigin || shouldReturnCodPaymentToSender(packageItem);
        if (!returnPackageToSender) {
            plugin.getMailboxMutationService().removeMailById(
                player.getUniqueId(),
                context.getMailId(),
                InternalMailType.COD_PACKAGE,
                "cod_decline"
            );
            previewContexts.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            return;
        }

        UUID senderUuid = getSenderUuid(packageItem);
        if (senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        MailboxData senderData = mailboxManager.getMailboxData(senderUuid);
        if (senderData == null && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }
        if (senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        OfflinePlayer sender = Bukkit.getOfflinePlayer(senderUuid);
        Player senderPlayer = sender.getPlayer();
        // Prefers the online name, then the offline-player record, then "Unknown".
        String senderName = senderPlayer != null ? senderPlayer.getName() : (sender.getName() == null ? "Unknown" : sender.getName());
        ItemStack returnedPackage = createReturnedCodPackage(
            senderUuid,
            senderPlayer,
            senderName,
            contents,
            plugin.getMailLoreManager().getAttachedMessage(packageItem)
        );
        if (returnedPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        // The returned package gets new mail metadata with system origin and a PLAYER return
        // destination.
        ItemStack deliveredReturnedPackage = plugin.getMailMetadataManager().prepareNewMailItem(
            returnedPackage,
            InternalMailType.RETURNED_COD_PACKAGE,
            InternalMailOrigin.SYSTEM,
            System.currentTimeMillis(),
            senderUuid == null ? CodReturnDestination.NONE : CodReturnDestination.PLAYER,
            false,
            false
        );
        // The return is written to the sender's mailbox and saved before the source mail is
        // removed below.
        senderData.addInboxItem(deliveredReturnedPackage);
        plugin.getMailDataManager().saveMailboxData(senderData);
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(senderUuid, "cod_package_returned");
        }
        plugin.getMailNotificationManager().notifyPackageDelivered(senderUuid);
        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
            senderUuid,
            senderData.getLastKnownName(),
            player.getUniqueId(),
            player.getName(),
            MailDeliveryOrigin.PLAYER,
            MailDeliveryType.RETURNED_COD_PACKAGE,
            0.0D,
            0.0D,
            false,
            false,
            plugin.getMailMetadataManager().getMailId(deliveredReturnedPackage)
        );
        plugin.getMailboxMutationService().removeMailById(
            player.getUniqueId(),
            context.getMailId(),
            InternalMailType.COD_PACKAGE,
            "cod_decline"
        );
        previewContexts.remove(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

    public boolean returnCodPackageToAdminInbox(Player actor, String sourceCodMailId, ItemStack packageItem, String reason) {
        return returnCodPackageToAdminInbox(actor, sourceCodMailId, packageItem, reason, null);
    }

    /**
     * One return per source mail and reason: if the admin inbox already holds it, true is returned
     * without building another. The returned package is admin-origin, marked returned with no
     * price, and gets the source mail id, a transaction id (the source id or a random one) and the
     * reason.
     */
    public boolean returnCodPackageToAdminInbox(Player actor, String sourceCodMailId, ItemStack packageItem, String reason, String returnFromName) {
        if (packageItem == null || !isPackageItem(packageItem)) {
            return false;
        }
        if (sourceCodMailId != null
            && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId, reason).status() == AdminInboxManager.Status.SUCCESS) {
            return true;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            return false;
        }

        String senderName = returnFromName;
        if (senderName == null || senderName.isBlank()) {
            senderName = getSenderName(packageItem);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = "Unknown";
        }
        ItemStack returnedPackage = buildPackageInboxItem(
            senderName,
            getSenderUuid(packageItem),
            contents,
            CodPaymentPrice.empty(),
            true,
            true,
            false,
            plugin.getMailLoreManager().now(),
            plugin.getMailLoreManager().getAttachedMessage(packageItem)
        );
        if (returnedPackage == null || returnedPackage.getType().isAir()) {
            return false;
        }
        ItemStack deliveredReturnedPackage = plugin.getMailMetadataManager().prepareNewMailItem(
            returnedPackage,
            InternalMailType.RETURNED_COD_PACKAGE,
            InternalMailOrigin.SYSTEM,
            System.currentTimeMillis(),
            CodReturnDestination.NONE,
            false,
            false
        );
        plugin.getMailMetadataManager().setSourceCodMailId(deliveredReturnedPackage, sourceCodMailId);
        plugin.getMailMetadataManager().setCodTransactionId(
            deliveredReturnedPackage,
            sourceCodMailId == null || sourceCodMailId.isBlank() ? UUID.randomUUID().toString() : sourceCodMailId
        );
        plugin.getMailMetadataManager().setCodReturnReason(deliveredReturnedPackage, reason);
        AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(deliveredReturnedPackage);
        // ALREADY_EXISTS also counts as success.
        return result.status() == AdminInboxManager.Status.SUCCESS || result.status() == AdminInboxManager.Status.ALREADY_EXISTS;
    }

    /**
     * With a network bridge, leases the player's own mailbox ("mailbox-owner" keyed by player
     * UUID) with duration argument 30; without one, a local-only lock. A null player is denied.
     */
    private OperationLock acquirePackageReceiveLock(Player player, String mailId) {
        if (player == null) {
            return OperationLock.denied("invalid-package-owner");
        }
        return plugin.getNetworkBridge() == null
            ? OperationLock.localOnly()
            : plugin.getNetworkBridge().acquire("mailbox-owner", player.getUniqueId().toString(), 30);
    }

    /**
     * A local-only lock counts only when there is no network bridge or it is disabled. Example:
     * bridge enabled plus a local-only lock gives false, so a local fallback never stands in for a
     * network lease.
     */
    private boolean isReceiveLeaseValid(OperationLock lock) {
        return lock != null
            && lock.isAcquired()
            && (!lock.isLocalOnly() || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled());
    }

    /**
     * Shared-admin sessions depend only on the inspect permission, entry-claim sessions are always
     * valid because each click leases on its own, and other sessions need their stored lease.
     */
    public boolean isReceiveSessionLeaseValid(Player player) {
        if (player == null) {
            return false;
        }
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        if (context != null && context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            return AdminPackageAccess.canInspectSharedInbox(player);
        }
        if (context != null && context.usesEntryClaims()) {
            return true;
        }
        return isReceiveLeaseValid(receiveNetworkLocks.get(player.getUniqueId()));
    }

    private OperationLock removeReceiveNetworkLock(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        return receiveNetworkLocks.remove(playerUuid);
    }

    private void releaseReceiveNetworkLock(UUID playerUuid) {
        releaseReceiveNetworkLock(removeReceiveNetworkLock(playerUuid));
    }

    private void releaseReceiveNetworkLock(OperationLock lock) {
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * The COD lock is keyed by player and mail id; a missing player or context is denied.
     */
    private OperationLock acquireCodTransactionLock(Player player, PackagePreviewContext context) {
        if (player == null || context == null) {
            return OperationLock.denied("invalid-cod-owner");
        }
        return plugin.getNetworkBridge() == null
            ? OperationLock.localOnly()
            : plugin.getNetworkBridge().acquireCodTransactionLock(player.getUniqueId(), context.getMailId());
    }

    private void sendNetworkBusyMessage(Player player) {
        if (player == null) {
            return;
        }
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-network-busy"));
    }

    /**
     * An unreadable COD payment has its own message; otherwise the result's reason, or a default
     * reason when no result is given, fills %reason%.
     */
    public void sendPackageRestrictedMessage(Player player, PackageCompatibilityResult result) {
        if (player == null) {
            return;
        }

        if (result != null && result.status() == PackageCompatibilityResult.Status.COD_PAYMENT_UNREADABLE) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        String reason = result == null
                ? plugin.getMessageManager().getRawMessage(player, "restricted-package-default-reason")
                : result.reason();
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "restricted-package-message")
                .replace("%reason%", reason));
    }

    /**
     * Returned packages carry no price, are player-origin and are timestamped now.
     */
    private ItemStack createReturnedCodPackage(
            UUID senderUuid,
            Player senderPlayer,
            String senderName,
            List<ItemStack> items,
            String message
    ) {
        String safeSenderName = senderName;
        if ((safeSenderName == null || safeSenderName.isBlank()) && senderPlayer != null) {
            safeSenderName = senderPlayer.getName();
        }
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = "Unknown";
        }

        return buildPackageInboxItem(
                safeSenderName,
                senderUuid,
                items,
                CodPaymentPrice.empty(),
                true,
                false,
                false,
                plugin.getMailLoreManager().now(),
                message
        );
    }

    /**
     * Each item is cloned and added on its own; overflow is dropped at the player's location, and
     * null, air or throwing entries are counted and logged as failures. Returns true when at least
     * one item was delivered.
     */
    private boolean deliverPackageContents(Player player, List<ItemStack> contents) {
        int deliveredCount = 0;
        int failedCount = 0;

        for (int i = 0; i < contents.size(); i++) {
            ItemStack item = contents.get(i);

            if (item == null || item.getType().isAir()) {
                failedCount++;
                plugin.getLogger().warning(
                        "[MailboxGUI] Skipped invalid package item at index " + i
                                + " while " + player.getName() + " was opening a package."
                );
                continue;
            }

            try {
                ItemStack safeItem = item.clone();
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(safeItem);
                leftover.values().forEach(left ->
                        player.getWorld().dropItemNaturally(player.getLocation(), left)
                );
                deliveredCount++;
            } catch (Exception ex) {
                failedCount++;
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[MailboxGUI] Failed to deliver package item at index " + i
                                + " to " + player.getName() + " while opening a package.",
                        ex
                );
            }
        }

        if (failedCount > 0) {
            plugin.getLogger().warning(
                    "[MailboxGUI] Package opened for " + player.getName()
                            + " with partial recovery. Delivered: " + deliveredCount
                            + ", Failed: " + failedCount + "."
            );
        }

        return deliveredCount > 0;
    }

    /**
     * Removes the context and cancels any pending refresh first. Shared-admin and entry-claim
     * sessions only reopen their source, because each click already stored its claim. Other
     * sessions need a valid lease and then write the GUI back: an empty GUI removes the mail,
     * otherwise the package is rebuilt, or the original is written back when rebuilding fails. The
     * lease is released in every case.
     */
    public void handleReceiveClose(Player player, Inventory inventory) {
        PackageReceiveContext context = receiveContexts.remove(player.getUniqueId());
        OperationLock receiveLock = receiveNetworkLocks.get(player.getUniqueId());
        BukkitTask pendingRefresh = pendingReceiveRefreshTasks.remove(player.getUniqueId());
        if (pendingRefresh != null) {
            pendingRefresh.cancel();
        }
        if (context == null) {
            releaseReceiveNetworkLock(player.getUniqueId());
            return;
        }

        context.getPage();

        try {
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                reopenPackageSourceNextTick(player, context);
                return;
            }
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX || context.usesEntryClaims()) {
                reopenPackageSourceNextTick(player, context);
                return;
            }
            if (!isReceiveLeaseValid(receiveLock)) {
                sendNetworkBusyMessage(player);
                return;
            }

            // One entry per content slot, with placeholders and experience items mapped back to
            // stored originals, then nulls and air dropped.
            List<ItemStack> updatedContents = sanitizeContents(readDraftContents(context, inventory));

            if (updatedContents.isEmpty()) {
                removePackageReceiveSource(player, context, "package_receive_empty");
                reopenPackageSourceNextTick(player, context);
                return;
            }

            ItemStack originalPackage = context.getPackageItem();
            if (originalPackage == null) {
                removePackageReceiveSource(player, context, "package_receive_invalid");
                reopenPackageSourceNextTick(player, context);
                return;
            }
            ItemStack rebuiltPackage = recreatePackageItemWithUpdatedContents(originalPackage, updatedContents);
            if (rebuiltPackage == null) {
                plugin.getLogger().warning("[MailboxGUI] Could not rebuild package for " + player.getName()
                        + " after receive close. Preserving the original package to prevent mail loss.");
                replacePackageReceiveSource(player, context, originalPackage, "package_receive_restore");
            } else {
                replacePackageReceiveSource(player, context, rebuiltPackage, "package_receive_update");
            }
            reopenPackageSourceNextTick(player, context);
        } finally {
            releaseReceiveNetworkLock(player.getUniqueId());
        }
    }

    /**
     * Only the viewer whose own mailbox changed is refreshed, and only while the receive GUI title
     * is open; a pending refresh is replaced, so a burst of changes leads to one refresh 3 ticks
     * after the last.
     */
    private void scheduleReceiveLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        for (Map.Entry<UUID, PackageReceiveContext> entry : List.copyOf(receiveContexts.entrySet())) {
            UUID viewerUuid = entry.getKey();
            PackageReceiveContext context = entry.getValue();
            if (context == null || context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                continue;
            }
            if (!ownerUuid.equals(viewerUuid)) {
                continue;
            }

            Player viewer = plugin.getServer().getPlayer(viewerUuid);
            if (viewer == null || !viewer.isOnline()) {
                continue;
            }

            String receiveTitle = getReceiveGUI().getTitle(viewer);
            String openTitle = InventoryViewCompat.getTitle(viewer.getOpenInventory());
            if (!receiveTitle.equals(openTitle)) {
                continue;
            }

            BukkitTask existing = pendingReceiveRefreshTasks.remove(viewerUuid);
            if (existing != null) {
                existing.cancel();
            }

            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingReceiveRefreshTasks.remove(viewerUuid);
                refreshReceiveView(viewerUuid);
            }, 3L);
            pendingReceiveRefreshTasks.put(viewerUuid, task);
        }
    }

    /**
     * Checks context, online state and open title again, since the view may have changed during
     * the delay. Shared-admin views refresh in place or close back to the admin inbox. Player
     * views reload the mail by id and close back to the inbox if it is gone, empty or unclaimable;
     * otherwise the context takes the new item and the GUI is refreshed in place for entry-claim
     * sessions or reopened.
     */
    private void refreshReceiveView(UUID viewerUuid) {
        PackageReceiveContext context = receiveContexts.get(viewerUuid);
        if (context == null) {
            return;
        }

        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        if (viewer == null || !viewer.isOnline()) {
            return;
        }

        String receiveTitle = getReceiveGUI().getTitle(viewer);
        String openTitle = InventoryViewCompat.getTitle(viewer.getOpenInventory());
        if (!receiveTitle.equals(openTitle)) {
            return;
        }

        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            if (!refreshAfterEntryClaim(
                    viewer,
                    context,
                    InventoryViewCompat.getTopInventory(viewer.getOpenInventory())
            )) {
                receiveContexts.remove(viewerUuid);
                viewer.closeInventory();
                reopenPackageSourceNextTick(viewer, context);
            }
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .findMailById(viewerUuid, context.getMailId());
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !isPackageItem(result.item())) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        List<ItemStack> liveContents = getPackageContents(result.item());
        if (liveContents == null || liveContents.isEmpty()) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        // An entry-claim session may keep inspecting a package that is otherwise unclaimable, when
        // multiversion decoding, backend access and the absence of a pending COD allow it.
        boolean inspectRemaining = context.usesEntryClaims()
                && isMultiversionPayloadDecodingEnabled(result.item())
                && plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(result.item())
                && !AdminPackageAccess.pendingCod(plugin, result.item());
        if (!checkPackageCompatibility(result.item()).claimable()
                && !canPartiallyClaimUnsupportedPackage(result.item())
                && !inspectRemaining) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        receiveContexts.put(viewerUuid, context.withPackageItem(result.item()));
        if (context.usesEntryClaims()) {
            receiveGUI.refreshContents(
                    viewer,
                    InventoryViewCompat.getTopInventory(viewer.getOpenInventory()),
                    liveContents,
                    result.item()
            );
        } else {
            // The flag is set just before the GUI is reopened and consumed once through
            // consumeReceiveViewRefresh.
            receiveViewRefreshes.add(viewerUuid);
            receiveGUI.open(viewer, liveContents, isReturnedCodPackage(result.item()), result.item());
        }
    }

    /**
     * Deferred with runTask so the save reads the inventory on a later tick; ignored when the
     * player has no receive context.
     */
    public void scheduleReceiveLiveSave(Player player, Inventory inventory) {
        if (player == null || inventory == null || !receiveContexts.containsKey(player.getUniqueId())) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () ->
                saveOpenReceiveContents(player, inventory, "package_receive_live_update")
        );
    }

    /**
     * Every shared-admin viewer gets a refresh one tick later, replacing any pending one.
     */
    public void scheduleSharedAdminReceiveRefresh() {
        if (receiveContexts == null || pendingReceiveRefreshTasks == null) {
            return;
        }

        for (Map.Entry<UUID, PackageReceiveContext> entry : List.copyOf(receiveContexts.entrySet())) {
            if (entry.getValue().getSource() != PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                continue;
            }

            UUID viewerUuid = entry.getKey();
            BukkitTask previous = pendingReceiveRefreshTasks.remove(viewerUuid);
            if (previous != null) {
                previous.cancel();
            }
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingReceiveRefreshTasks.remove(viewerUuid);
                refreshReceiveView(viewerUuid);
            }, 1L);
            pendingReceiveRefreshTasks.put(viewerUuid, task);
        }
    }

    /**
     * Returns false only when the click does not belong to a partial-claim session; true means the
     * click was handled, including when it was refused. Each click on a content slot claims
     * exactly that entry under a lease.
     */
    public boolean handlePartialReceiveClick(Player player, int rawSlot) {
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        if (context == null) {
            return false;
        }
        boolean sharedAdmin = context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX;
        if (!sharedAdmin && !context.usesEntryClaims()
                && !canPartiallyClaimUnsupportedPackage(context.getPackageItem())) {
            return false;
        }

        // The slot's position in the 28-slot list is the content index; clicks outside content
        // slots are absorbed.
        int index = getPackageContentSlots().indexOf(rawSlot);
        if (index < 0) {
            return true;
        }
        var originalInventory = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (sharedAdmin && !AdminPackageAccess.canClaimSharedInbox(player)) {
            return true;
        }
        if (sharedAdmin && !preflightAdminContentClaim(player, context.getPackageItem())) {
            return true;
        }
        // Shared-admin claims use a local lock and rely on the admin inbox's per-mail lock; player
        // claims reuse the session lease if one exists, otherwise take a temporary one that is
        // released in finally.
        OperationLock existingLease = sharedAdmin ? null : receiveNetworkLocks.get(player.getUniqueId());
        boolean claimLease = sharedAdmin || existingLease == null;
        OperationLock lease = sharedAdmin
                ? OperationLock.localOnly()
                : existingLease == null ? acquirePackageReceiveLock(player, context.getMailId()) : existingLease;
        if (!sharedAdmin && !isReceiveLeaseValid(lease)) {
            if (claimLease) {
                releaseReceiveNetworkLock(lease);
            }
            sendNetworkBusyMessage(player);
            return true;
        }
        // Single-element holders so the locked lambda can report why a claim failed
        boolean[] rejectionExplained = {false};
        boolean[] revisionConflict = {false};
        boolean[] unsupported = {false};
        MailboxMutationService.Status[] failureStatus = {MailboxMutationService.Status.BUSY};
        ItemStack taken;
        try {
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                // Inside the admin inbox's per-mail lock the cache is dropped and the mail
                // reloaded; revision, preflight, expiry, index range and support are checked
                // before anything is removed.
                taken = plugin.getAdminInboxManager().withMailMutationLock(context.getMailId(), () -> {
                    plugin.getAdminInboxManager().invalidateCache();
                    var latest = plugin.getAdminInboxManager().findByMailId(context.getMailId());
                    if (latest.status() != AdminInboxManager.Status.SUCCESS) {
                        failureStatus[0] = latest.status() == AdminInboxManager.Status.NOT_FOUND
                                ? MailboxMutationService.Status.NOT_FOUND
                                : MailboxMutationService.Status.PROVIDER_ERROR;
                        return null;
                    }
                    ItemStack stored = latest.item();
                    if (MailboxMutationService.revisionOf(stored)
                            != MailboxMutationService.revisionOf(context.getPackageItem())) {
                        revisionConflict[0] = true;
                        return null;
                    }
                    if (!preflightAdminContentClaim(player, stored)) {
                        rejectionExplained[0] = true;
                        return null;
                    }
                    if (plugin.getMailMetadataManager().isExpired(stored)) {
                        failureStatus[0] = MailboxMutationService.Status.EXPIRED;
                        return null;
                    }
                    List<ItemStack> contents = getPackageInspectionContents(stored);
                    if (contents == null) {
                        failureStatus[0] = MailboxMutationService.Status.VALIDATION_FAILED;
                        return null;
                    }
                    // An index past the end means the contents shrank since the GUI was drawn,
                    // which is treated as a revision conflict.
                    if (index >= contents.size()) {
                        revisionConflict[0] = true;
                        return null;
                    }
                    if (isUnsupportedPackageContent(stored, index, contents.get(index))
                            || contents.get(index) == null
                            || isUnsupportedPackageContentPlaceholder(contents.get(index))) {
                        unsupported[0] = true;
                        return null;
                    }
                    // Experience entries cannot be claimed out of an item-currency payment
                    // package.
                    if (plugin.getMailMetadataManager().getMailType(stored) == InternalMailType.COD_ITEM_CURRENCY_PAYMENT
                            && isPackageExperienceItem(contents.get(index))) {
                        failureStatus[0] = MailboxMutationService.Status.INVALID_TYPE;
                        return null;
                    }

                    ItemStack claimed = contents.get(index).clone();
                    List<Integer> retained = IntStream.range(0, contents.size())
                            .filter(itemIndex -> itemIndex != index)
                            .boxed()
                            .toList();
                    // Claiming the last entry removes the whole mail; otherwise the mail is
                    // replaced by a package holding every other index.
                    ItemStack replacement = retained.isEmpty() ? null : retainPackageInspectionContents(stored, retained);
                    if (!retained.isEmpty()
                            && (replacement == null || replacement.getType().isAir())) {
                        failureStatus[0] = MailboxMutationService.Status.VALIDATION_FAILED;
                        return null;
                    }
                    var saved = retained.isEmpty()
                            ? plugin.getAdminInboxManager().removeByMailId(context.getMailId())
                            : plugin.getAdminInboxManager().replaceMailById(context.getMailId(), replacement);
                    // The failure status is set before the save result is checked; it is used only
                    // when no claimed item is returned.
                    failureStatus[0] = saved.status() == AdminInboxManager.Status.BUSY
                            ? MailboxMutationService.Status.BUSY
                            : MailboxMutationService.Status.PROVIDER_ERROR;
                    return saved.status() == AdminInboxManager.Status.SUCCESS ? claimed : null;
                }, null);
            } else {
                // Player mailboxes delegate the whole claim, including the revision check against
                // the shown package, to claimPackageContentById under the held lease.
                var result = plugin.getMailboxMutationService().withHeldOwnerLock(lease, () ->
                        plugin.getMailboxMutationService().claimPackageContentById(
                                player.getUniqueId(), context.getMailId(), index,
                                MailboxMutationService.revisionOf(context.getPackageItem()), player));
                taken = result.status() == MailboxMutationService.Status.SUCCESS ? result.item() : null;
                failureStatus[0] = result.status();
                revisionConflict[0] = result.status() == MailboxMutationService.Status.REVISION_CONFLICT;
                unsupported[0] = result.status() == MailboxMutationService.Status.UNSUPPORTED_ITEM;
            }
        } catch (RuntimeException failure) {
            taken = null;
            failureStatus[0] = MailboxMutationService.Status.PROVIDER_ERROR;
            plugin.getLogger().warning("Package entry claim failed for mail " + context.getMailId()
                    + " (" + failure.getClass().getSimpleName() + "). No reward was issued.");
        } finally {
            if (claimLease) {
                releaseReceiveNetworkLock(lease);
            }
        }
        if (taken == null) {
            // Rejections already explained and revision conflicts send no message here, and
            // cancelled claims stay silent too.
            if (!rejectionExplained[0] && !revisionConflict[0]) {
                if (unsupported[0]) {
                    sendPackageRestrictedMessage(player, checkPackageCompatibility(context.getPackageItem()));
                } else if (failureStatus[0] == MailboxMutationService.Status.BACKEND_RESTRICTED) {
                    plugin.getMailNetworkAccessManager().sendRestrictedMessage(player, context.getPackageItem());
                } else if (failureStatus[0] == MailboxMutationService.Status.BUSY) {
                    sendNetworkBusyMessage(player);
                } else if (failureStatus[0] != MailboxMutationService.Status.CANCELLED) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player,
                            failureStatus[0] == MailboxMutationService.Status.EXPIRED
                                    ? "admin-package-view-expired"
                                    : failureStatus[0] == MailboxMutationService.Status.NOT_FOUND
                                            ? "admin-package-view-no-longer-available"
                                            : "admin-package-view-claim-failed"));
                }
            }
            // On a conflict or a missing mail the view is redrawn from storage, or closed and
            // reopened at its source when nothing is left.
            if ((revisionConflict[0] || failureStatus[0] == MailboxMutationService.Status.NOT_FOUND)
                    && !refreshAfterEntryClaim(player, context, originalInventory)) {
                receiveContexts.remove(player.getUniqueId());
                player.closeInventory();
                reopenPackageSourceNextTick(player, context);
            }
            return true;
        }
        // From here the claim is already stored, so a delivery failure is only logged; experience
        // entries are paid as experience rather than given as items.
        try {
            if (isPackageExperienceItem(taken)) {
                player.giveExp(getPackageExperienceAmount(taken));
            } else {
                for (ItemStack overflow : player.getInventory().addItem(taken.clone()).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), overflow);
                }
            }
        } catch (RuntimeException failure) {
            plugin.getLogger().severe("Package content claim committed but player inventory delivery failed; "
                    + "inspect storage backups before recovery: " + context.getMailId());
        }
        if (!refreshAfterEntryClaim(player, context, originalInventory)) {
            receiveContexts.remove(player.getUniqueId());
            player.closeInventory();
            releaseReceiveNetworkLock(player.getUniqueId());
            reopenPackageSourceNextTick(player, context);
        }
        return true;
    }

    /**
     * Returns true when there is nothing to do (the player moved to another context or inventory)
     * or the view was redrawn; false when the stored mail is gone, not a package or empty, so the
     * caller closes and reopens the source.
     */
    private boolean refreshAfterEntryClaim(
            Player player,
            PackageReceiveContext context,
            Inventory originalInventory
    ) {
        if (receiveContexts.get(player.getUniqueId()) != context
                || InventoryViewCompat.getTopInventory(player.getOpenInventory()) != originalInventory) {
            return true;
        }

        ItemStack remaining;
        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            var latest = plugin.getAdminInboxManager().findByMailId(context.getMailId());
            remaining = latest.status() == AdminInboxManager.Status.SUCCESS ? latest.item() : null;
        } else {
            var latest = plugin.getMailboxMutationService().findMailById(
                    player.getUniqueId(), context.getMailId());
            remaining = latest.status() == MailboxMutationService.Status.SUCCESS ? latest.item() : null;
        }

        if (remaining == null || !isPackageItem(remaining)) {
            return false;
        }
        List<ItemStack> contents = getPackageInspectionContents(remaining);
        if (contents == null || contents.isEmpty()) {
            return false;
        }
        // Context and open inventory are checked again after the lookup, before drawing.
        if (receiveContexts.get(player.getUniqueId()) != context
                || InventoryViewCompat.getTopInventory(player.getOpenInventory()) != originalInventory) {
            return true;
        }

        receiveContexts.put(player.getUniqueId(), context.withPackageItem(remaining));
        receiveGUI.refreshContents(player, originalInventory, contents, remaining);
        return true;
    }

    /**
     * Backend access, no pending COD and the admin content-claim rule must all pass; each failure
     * sends its own message.
     */
    private boolean preflightAdminContentClaim(Player player, ItemStack item) {
        if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item)) {
            plugin.getMailNetworkAccessManager().sendRestrictedMessage(player, item);
            return false;
        }
        if (AdminPackageAccess.pendingCod(plugin, item)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-open-from-inbox"));
            return false;
        }
        if (!AdminPackageAccess.allowsContentClaim(plugin, item, true)) {
            sendPackageRestrictedMessage(player, checkPackageCompatibility(item));
            return false;
        }
        return true;
    }

    /**
     * Claim-based sessions never save the whole GUI. Saving needs the same inventory still open
     * and a valid lease, otherwise the GUI is closed. An empty GUI removes the mail with the
     * source reason plus "_empty"; otherwise the contents replace the stored package's contents
     * under the lease.
     */
    private void saveOpenReceiveContents(Player player, Inventory inventory, String source) {
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        if (context == null || inventory == null) {
            return;
        }
        boolean claimsAuthoritative =
                context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX || context.usesEntryClaims();
        if (claimsAuthoritative) {
            return;
        }
        if (InventoryViewCompat.getTopInventory(player.getOpenInventory()) != inventory) {
            return;
        }

        OperationLock lease = receiveNetworkLocks.get(player.getUniqueId());
        if (!isReceiveLeaseValid(lease)) {
            sendNetworkBusyMessage(player);
            player.closeInventory();
            return;
        }
        List<ItemStack> contents = sanitizeContents(readDraftContents(context, inventory));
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
     * Does nothing when the session lease is missing or invalid.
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

    /**
     * Same lease rule as removePackageReceiveSource; no expected mail type is passed.
     */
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
     * Shared-admin sessions go back to the admin inbox with their route, others to their player
     * inbox page.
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

    /**
     * Runs on the next tick for online players; the admin session manager is told about the
     * internal transition first, and a missing route defaults to ADMIN_TOOLS.
     */
    private void reopenSharedAdminInboxNextTick(Player player, int page, AdminInboxOpenRoute route) {
        if (player == null) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (plugin.getAdminInboxSessionManager() != null) {
                plugin.getAdminInboxSessionManager().beginInternalTransition(player.getUniqueId());
            }
            plugin.getAdminManager().openSharedAdminInbox(
                    player,
                    route == null ? AdminInboxOpenRoute.ADMIN_TOOLS : route,
                    page
            );
        });
    }

    /**
     * Runs on the next tick and only if the player is still online.
     */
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
     * Produces exactly one entry per content slot, 28 in all, so the list index equals the content
     * index of the stored originals. Placeholders are replaced by the stored item at that index;
     * experience items keep the stored experience item when the same index holds one, otherwise a
     * new item is made from the shown amount.
     */
    private List<ItemStack> readDraftContents(PackageReceiveContext context, Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        if (inventory == null) {
            return contents;
        }
        // Without a context there are no originals, so placeholders are kept as shown and
        // experience items are rebuilt from their amounts.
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
                contents.add(originalContents.get(contentIndex) == null
                        ? null
                        : originalContents.get(contentIndex).clone());
                continue;
            }
            if (isPackageExperienceItem(item)) {
                ItemStack original = originalContents != null && contentIndex < originalContents.size()
                        ? originalContents.get(contentIndex)
                        : null;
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
     * Drops null and air and clones the rest, so order is kept but gaps close.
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

    /**
     * Returns null for an empty list or any opaque placeholder, and logs and returns null on any
     * encoding error, including a content tree too deep for the manifest.
     */
    private byte[] serializeItemList(List<ItemStack> items) {
        List<ItemStack> sanitizedItems = sanitizeContents(items);
        if (sanitizedItems.isEmpty() || sanitizedItems.stream().anyMatch(this::isOpaquePackageContent)) {
            return null;
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            // Payload header, then the entry count.
            dataOutput.writeInt(PACKAGE_ITEM_BYTES_MAGIC);
            dataOutput.writeInt(sanitizedItems.size());
            for (ItemStack item : sanitizedItems) {
                // Experience items are stored as encoding 4 holding only the 4-byte amount, with a
                // span of 1.
                int experienceAmount = portableExperienceAmount(item);
                if (experienceAmount > 0) {
                    byte[] payload = ByteBuffer.allocate(Integer.BYTES).putInt(experienceAmount).array();
                    writeNativePackageEntry(dataOutput, new NativePackageEntry(4, 1, payload, null, 0));
                    continue;
                }
                // Items pass through the API's storage preparation before encoding when the API
                // implementation is present.
                ItemStack serializable = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api
                        ? api.prepareCustomItemForStorage(item)
                        : item.clone();
                // Encoding 2 is used when the server produces exact item bytes; the span is the
                // item's manifest tree size, so a shulker box holding three items gives 4, and a
                // plain descriptor is added when a fresh stack of the same material and amount
                // encodes to identical bytes.
                byte[] nativePayload = serializeExactItemBytes(serializable);
                if (nativePayload != null && nativePayload.length > 0) {
                    List<PackageCompatibilityManifest.Entry> manifest = new ArrayList<>();
                    captureManifestEntries(manifest, item, 0);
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
                    // Without exact bytes the item's serialize map is stored as encoding 3, with a
                    // plain descriptor only when that map is exactly the map of a fresh stack.
                    Map<String, Object> serialized = serializable.serialize();
                    List<PackageCompatibilityManifest.Entry> manifest = new ArrayList<>();
                    captureManifestEntries(manifest, item, 0);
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

    /**
     * Requires every entry decoded; any opaque entry makes the result null.
     */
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
     * Returns a mutable list of decoded items, or null when inspection failed or left any entry
     * undecoded.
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
     * Uses keys in the fixed "mailboxgui" namespace so static code can recognise experience items
     * without the plugin instance; both keys must be present, with marker 1 and a positive amount.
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
     * Builds a bare experience bottle carrying only those two keys, used when decoding encoding-4
     * records; returns null for a non-positive amount.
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

    /**
     * A decoded or opaque payload entry; nativeBytes are cloned on the way in and out so callers
     * cannot alter the stored array.
     */
    public record PackagePayloadEntry(
            int index,
            ItemStack item,
            byte[] nativeBytes,
            int manifestEntryCount,
            boolean vanillaFallback
    ) {
        public PackagePayloadEntry {
            nativeBytes = nativeBytes == null ? null : nativeBytes.clone();
        }

        public byte[] nativeBytes() {
            return nativeBytes == null ? null : nativeBytes.clone();
        }

        public boolean opaque() {
            return item == null;
        }
    }

    /**
     * byteSelectable is true only for native payloads without legacy object entries; fullyDecoded
     * is true when no entry is opaque.
     */
    public record PackagePayloadInspection(
            List<PackagePayloadEntry> entries,
        boolean byteSelectable
    ) {
        public PackagePayloadInspection {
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

    /**
     * Reads one record after its encoding byte. For encodings 2 to 4: span int, length int, bytes,
     * descriptor flag byte with optional UTF material and int amount, then a 32-byte SHA-256
     * checksum; encoding 1 has only length and bytes. Any violation throws IOException.
     */
    private static NativePackageEntry readNativePackageEntry(
            DataInput input,
            int encoding,
            int remaining
    ) throws IOException {
        if (encoding != 1 && encoding != 2 && encoding != 3 && encoding != 4) {
            throw new IOException("Nonselectable package encoding");
        }
        int manifestCount = encoding >= 2 ? input.readInt() : 0;
        // Spans must be 1 to 65536; lengths must be 1 to 16777216 bytes and within the given
        // bound.
        if (encoding >= 2
                && (manifestCount <= 0
                || manifestCount > 65536)) {
            throw new IOException("Invalid manifest span");
        }
        int byteLength = input.readInt();
        if (byteLength <= 0 || byteLength > 16777216 || byteLength > remaining) {
            throw new IOException("Invalid native entry length");
        }
        byte[] bytes = new byte[byteLength];
        input.readFully(bytes);
        String vanillaMaterial = null;
        int vanillaAmount = 0;
        if (encoding >= 2) {
            int marker = input.readUnsignedByte();
            if (marker > 1) {
                throw new IOException("Invalid vanilla descriptor flag");
            }
            if (marker == 1) {
                vanillaMaterial = input.readUTF();
                vanillaAmount = input.readInt();
                // A descriptor needs an upper-case material name, a positive amount and a span of
                // exactly 1, since it stands for one plain item.
                if (!vanillaMaterial.matches("[A-Z][A-Z0-9_]*") || vanillaAmount <= 0 || manifestCount != 1) {
                    throw new IOException("Invalid vanilla descriptor");
                }
            }
        }
        if (encoding >= 2) {
            byte[] expected = new byte[32];
            input.readFully(expected);
            // Constant-time comparison of the stored checksum with one recomputed over every field
            // of the record.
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
        // Experience records must be a single entry without descriptor, exactly 4 bytes long,
        // holding a positive amount.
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

    /**
     * Mirror of readNativePackageEntry; the checksum covers the same fields in the same order.
     */
    private static void writeNativePackageEntry(
            DataOutput output,
            NativePackageEntry entry
    ) throws IOException {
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
     * Hashes encoding, span, length, bytes and descriptor through a DigestOutputStream into a null
     * sink, so nothing is kept but the digest; each field is written in a fixed layout with length
     * prefixes.
     */
    static byte[] packageRecordChecksum(
            int encoding,
            int manifestCount,
            byte[] bytes,
            String vanillaMaterial,
            int vanillaAmount
    ) throws IOException {
        try {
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
     * True only for an item without meta whose exact bytes equal those of a fresh stack of the
     * same material and amount; then material and amount describe it completely. Any error counts
     * as not proven.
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

    /**
     * Writes the map through a Bukkit object stream, which also encodes nested
     * configuration-serializable values.
     */
    static byte[] serializePackageMap(Map<String, Object> serialized) throws IOException {
        ByteArrayOutputStream fingerprintBytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream bukkitOutput = new BukkitObjectOutputStream(fingerprintBytes)) {
            bukkitOutput.writeObject(serialized);
        }
        return fingerprintBytes.toByteArray();
    }

    /**
     * Requires exactly one Map object and no trailing bytes.
     */
    private static Object readPackageMap(byte[] encoded) throws IOException, ClassNotFoundException {
        try (BukkitObjectInputStream bukkitInput =
                     new BukkitObjectInputStream(new ByteArrayInputStream(encoded))) {
            Object value = bukkitInput.readObject();
            if (bukkitInput.read() != -1 || !(value instanceof Map<?, ?>)) {
                throw new IOException("Invalid framed item map");
            }
            return value;
        }
    }

    /**
     * Plain means only the keys v, type and amount, a valid v marker, the expected type, and an
     * amount equal to the expected one, where a missing amount means 1. Example: a map of v and
     * type STONE matches STONE × 1 but not STONE × 2.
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
     * Also requires the map to equal a fresh stack's serialize output, so any extra data on the
     * original rules the descriptor out.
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

    /**
     * Detects the format from the first int: the native format starts with the marker followed by
     * the count, while the older format starts directly with the count followed by serialized
     * objects. Each entry becomes a payload entry, with a null item when it cannot be decoded;
     * structural errors, trailing bytes or more than 4096 entries return null for the whole
     * payload.
     */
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
            boolean byteNative = rawCount == 0xB2B8BDAD;
            int count = byteNative ? in.readInt() : rawCount;
            if (count < 0 || count > 4096) {
                return null;
            }

            boolean selectable = byteNative;
            List<PackagePayloadEntry> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Older payloads have no encoding bytes, so every entry is handled as encoding 0.
                int encoding = byteNative ? in.readUnsignedByte() : 0;
                NativePackageEntry nativeRecord = null;
                Object value;
                // 1 and 2: exact item bytes, 3: versioned plain map, 4: portable experience,
                // 0: serialized legacy object.
                if (encoding == 1
                        || encoding == 2
                        || encoding == 3
                        || encoding == 4) {
                    // Native records are validated, checksum included, before any decoding.
                    nativeRecord = readNativePackageEntry(in, encoding, data.length);
                    value = null;
                } else if (encoding == 0) {
                    // Encoding 0 is a serialized Java object; its presence makes the payload not
                    // byte-selectable.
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
                            int amount = ByteBuffer.wrap(nativeRecord.bytes()).getInt();
                            item = portableExperienceItem(amount);
                        } else if (encoding == 3) {
                            try {
                                // A framed map that fails to read invalidates the whole payload,
                                // not just this entry.
                                value = readPackageMap(nativeRecord.bytes());
                            } catch (IOException | ClassNotFoundException invalid) {
                                return null;
                            }
                            // The map's serializer marker must not be newer than this server
                            // before it is decoded; otherwise the entry stays undecoded.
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
                                // The bytes are cloned so the decoder cannot change the record's
                                // stored bytes.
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
                            // The descriptor's material must exist on this server as a non-air
                            // item; otherwise the entry stays opaque.
                            Material material = Material.matchMaterial(nativeRecord.vanillaMaterial());
                            if (material != null && material.isItem() && !material.isAir()) {
                                item = new ItemStack(material, nativeRecord.vanillaAmount());
                                vanillaFallback = true;
                            }
                        }
                    } else if (value instanceof Map<?, ?> map && isReadablePackageItemMap(map, currentDataVersion)) {
                        // Legacy entries accept either a readable item map or an already
                        // deserialized ItemStack.
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) map;
                        item = mapDecoder.apply(itemMap);
                    } else if (value instanceof ItemStack legacyItem) {
                        item = legacyItem;
                    }

                    if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                        // Vanilla fallback items carry only material and amount, so they are
                        // neither restored nor captured into the manifest.
                        if (!vanillaFallback) {
                            // Experience items skip the restore hook.
                            if (encoding != 4) {
                                item = restore.apply(item);
                            }
                            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                                item = null;
                            }
                            if (item != null) {
                                // Capturing the manifest tree here throws for trees too deep or
                                // with non-positive amounts, which leaves the entry opaque.
                                captureManifestEntries(new ArrayList<>(), item, 0);
                            }
                        }
                    } else {
                        item = null;
                    }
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
            // Trailing data after the declared entries rejects the payload.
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
        if (map.keySet().stream().anyMatch(key -> !(key instanceof String))) {
            return false;
        }
        // v must be a Number whose text is plain digits, so negatives and decimals such as
        // "3700.0" fail, and a value beyond int range fails to parse. Example: v of 3200 on a
        // server at 3100 is refused.
        Object rawVersion = map.get("v");
        if (!(rawVersion instanceof Number number)) {
            return false;
        }
        String value = number.toString();
        if (!value.matches("[0-9]+")) {
            return false;
        }
        try {
            int version = Integer.parseInt(value);
            return version > 0 && currentDataVersion > 0 && version <= currentDataVersion;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /**
     * serializeAsBytes is looked up reflectively; when the server API lacks it the lookup throws
     * and null is returned, which sends serializeItemList to the map encoding.
     */
    private byte[] serializeExactItemBytes(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        try {
            Method serialize = ItemStack.class.getMethod("serializeAsBytes");
            Object value = serialize.invoke(item);
            return value instanceof byte[] bytes ? bytes : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The static deserializeBytes is invoked with a null receiver; a missing method or a decoding
     * exception wrapped in InvocationTargetException both yield null.
     */
    private ItemStack deserializeExactItemBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            Method deserialize = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            Object value = deserialize.invoke(null, bytes);
            return value instanceof ItemStack item ? item : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Decodes standard Base64 and then runs the same binary decoder as the current format; bad
     * Base64 is logged and returns null.
     */
    private List<ItemStack> deserializeLegacyItemList(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            return deserializeItemList(decoded);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to decode legacy package contents.", e);
            return null;
        }
    }

}
