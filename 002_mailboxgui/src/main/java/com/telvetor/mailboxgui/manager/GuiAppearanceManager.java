/*
 * Reads per-icon appearance overrides from gui.yml when gui-customization is enabled, and rewrites
 * GUI ItemStacks by cloning them and changing material, custom-model-data, item-model or tooltip
 * style, or by swapping in a resolved ItemsAdder item. Customized control icons get a
 * gui_control_material persistent string holding their pre-customization material, so
 * getControlMaterial lets GUI code keep recognizing controls by built-in material. Whether a
 * viewer gets custom icons depends on a per-player ON/OFF/AUTO preference, taken from the network
 * bridge when present and local storage otherwise, with AUTO falling back to resource pack load
 * tracking. Failures return the untouched original and log one warning per key until the next
 * reload, which resets all loaded state.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.integration.ItemsAdderItemResolver;
import com.telvetor.mailboxgui.itemmodel.ItemModelComponent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Applies optional resource-pack item definitions from gui.yml without
 * weakening any built-in functional state. Role-based control states are keyed
 * by behavior, so translatable display names cannot accidentally affect icons.
 */
public final class GuiAppearanceManager {
    /**
     * Supplies the config, data folder, logger, network bridge and the namespace for the
     * persistent keys written here.
     */
    private final MailboxGUIPlugin plugin;
    /**
     * Together with providerPacks, this is consulted only when a player's preference resolves to
     * AUTO; either one reporting a loaded pack is enough.
     */
    private final PlayerResourcePackState resourcePacks = new PlayerResourcePackState();
    private final ResourcePackProviderState providerPacks = new ResourcePackProviderState();
    private final GuiResourcePackPreferences resourcePackPreferences;
    /**
     * Keyed by the full dotted icon id, for example "controls.close"; filled only by reload and
     * holds only ids that passed isSupportedAppearanceId and declare at least one appearance
     * property.
     */
    private final Map<String, Appearance> appearances = new HashMap<>();
    /**
     * Notification ids whose "enabled" flag is true; applyNewMailNotification ignores an
     * appearance for any id missing here.
     */
    private final Set<String> enabledNotificationOverrides = new HashSet<>();
    /**
     * Warning keys already logged; cleared on reload so the same problems are reported again after
     * a reload.
     */
    private final Set<String> warnedFailures = new HashSet<>();
    /**
     * Resolved once by reflection while the object is built, before the constructor body runs;
     * hasMetaMethod only touches ItemMeta, so it does not need plugin to be set yet.
     */
    private final boolean itemModelSupported = hasMetaMethod("setItemModel");
    /**
     * Counters reported by logDiagnostics; both restart at zero on every reload.
     */
    private int validItemModels;
    private int invalidAssignments;
    private boolean enabled;
    /**
     * When true, every player is treated as AUTO and the manual preference setting is reported
     * unavailable.
     */
    private boolean requireAutomaticDetection;

    public GuiAppearanceManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        // Preferences live under the data folder, and their warnings are routed to the plugin
        // logger.
        this.resourcePackPreferences = new GuiResourcePackPreferences(
                plugin.getDataFolder().toPath().resolve("data/gui-resource-pack-preferences.yml"),
                message -> plugin.getLogger().warning(message));
        // Loading from the constructor means apply and the preference methods work as soon as the
        // manager exists.
        reload();
    }

    /** Loads optional appearance overrides and validates all optional metadata. */
    public void reload() {
        // Preferences are reloaded even when customization is disabled, so stored choices stay
        // current.
        resourcePackPreferences.reload();
        // Clearing before the enabled check makes a reload with customization turned off drop
        // every previously loaded override.
        appearances.clear();
        enabledNotificationOverrides.clear();
        warnedFailures.clear();
        validItemModels = 0;
        invalidAssignments = 0;
        enabled = plugin.getConfig().getBoolean("gui-customization.enabled", false);
        requireAutomaticDetection = plugin.getConfig().getBoolean(
                "gui-customization.require-automatic-detection", false);
        // With customization off, gui.yml is not read at all, but the diagnostics line is still
        // logged.
        if (!enabled) {
            logDiagnostics();
            return;
        }
        File file = new File(plugin.getDataFolder(), "gui.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // When a network bridge exists, its result replaces the locally loaded configuration.
        if (plugin.getNetworkBridge() != null)
            config = plugin.getNetworkBridge().resolveGuiConfiguration(config);
        ConfigurationSection icons = config.getConfigurationSection("icons");
        if (icons == null) {
            logDiagnostics();
            return;
        }
        // Notification overrides need an explicit "enabled: true"; a missing flag counts as false.
        for (String role : new String[]{"personal", "public"}) {
            String id = "new-mail-notification." + role;
            if (icons.getBoolean(id + ".enabled", false)) enabledNotificationOverrides.add(id);
        }
        // getKeys(true) yields every nested path, for example "controls", "controls.close" and
        // "controls.close.material"; scalar leaves such as the last one are dropped by the null
        // section check below.
        for (String id : icons.getKeys(true)) {
            if (!isSupportedAppearanceId(id)) continue;
            ConfigurationSection section = icons.getConfigurationSection(id);
            if (section == null || !hasAppearanceProperties(section)) continue;
            appearances.put(id, loadAppearance(id, section));
        }
        logDiagnostics();
        // Item models were configured but this API lacks setItemModel, so only entries that also
        // carry custom-model-data can change anything.
        if (validItemModels > 0 && !itemModelSupported) {
            warnOnce("item-model-unsupported", "This server API does not support item-model. "
                    + validItemModels + " configured assignments require custom-model-data fallback; otherwise built-in appearances are preserved.");
        }
    }

    /**
     * The filler check runs before the id check, so any blank-named black or gray pane is turned
     * into defaults.filler whatever id the caller passed.
     */
    public ItemStack apply(String id, ItemStack original) {
        if (enabled && original != null
                && isFiller(original, getControlMaterial(original))) return applyGlobalFiller(original);
        if (id == null || !isSupportedAppearanceId(id)) return original;
        return apply(id, original, true);
    }

    /**
     * Viewer-aware entry point; players who should not see custom icons get the original stack
     * back unchanged.
     */
    public ItemStack apply(Player viewer, String id, ItemStack original) {
        return usesCustomIcons(viewer) ? apply(id, original) : original;
    }

    /**
     * Precedence: forced detection gives AUTO; otherwise the bridge's shared value wins, with the
     * local mode's name passed as its default; a null parse result or a bridge exception falls
     * back to the local mode.
     */
    public GuiResourcePackPreferences.Mode getResourcePackPreference(UUID playerId) {
        if (requireAutomaticDetection) return GuiResourcePackPreferences.Mode.AUTO;
        GuiResourcePackPreferences.Mode local = resourcePackPreferences.get(playerId);
        NetworkBridge bridge = plugin.getNetworkBridge();
        if (bridge == null || playerId == null) return local;
        try {
            GuiResourcePackPreferences.Mode shared = GuiResourcePackPreferences.parse(
                    bridge.getGuiResourcePackPreference(playerId, local.name()));
            return shared != null ? shared : local;
        } catch (RuntimeException failure) {
            return local;
        }
    }

    public boolean isAutomaticDetectionRequired() {
        return requireAutomaticDetection;
    }

    /**
     * The manual setting is offered only while customization is on and detection is not forced.
     */
    public boolean isResourcePackSettingAvailable() {
        return enabled && !requireAutomaticDetection;
    }

    /**
     * Returns false when the setting is unavailable or an argument is null.
     */
    public boolean setResourcePackPreference(UUID playerId, GuiResourcePackPreferences.Mode mode) {
        if (!isResourcePackSettingAvailable() || playerId == null || mode == null) return false;
        NetworkBridge bridge = plugin.getNetworkBridge();
        if (bridge != null) {
            try {
                Boolean saved = bridge.saveGuiResourcePackPreference(playerId, mode.name());
                // A bridge result of null means it did not handle the save, so control falls
                // through to local storage.
                if (saved != null) return saved;
            } catch (RuntimeException failure) {
                // A bridge failure reports false without attempting the local save.
                return false;
            }
        }
        return resourcePackPreferences.save(playerId, mode);
    }

    public boolean usesCustomIcons(Player viewer) {
        if (!enabled || viewer == null || viewer.getUniqueId() == null) return false;
        return switch (getResourcePackPreference(viewer.getUniqueId())) {
            case ON -> true;
            case OFF -> false;
            // AUTO shows custom icons when either the provider tracker or the resource pack status
            // tracker reports the player's pack as loaded.
            case AUTO -> providerPacks.isLoaded(viewer.getUniqueId()) || resourcePacks.isLoaded(viewer);
        };
    }

    public void updateResourcePackStatus(UUID playerId, UUID packId, String status) {
        resourcePacks.update(playerId, packId, status);
    }

    /**
     * Drops the player's state from both trackers and asks the bridge to forget its preference, as
     * on a player leaving.
     */
    public void forgetResourcePackStatus(UUID playerId) {
        resourcePacks.forget(playerId);
        providerPacks.forget(playerId);
        if (plugin.getNetworkBridge() != null) plugin.getNetworkBridge().forgetGuiResourcePackPreference(playerId);
    }

    public ResourcePackProviderState getProviderPackState() {
        return providerPacks;
    }

    /**
     * Only the pack trackers are cleared; loaded appearances and preferences remain until the next
     * reload.
     */
    public void close() {
        resourcePacks.clear();
        providerPacks.clear();
    }

    /** A glass pane dressed as a slot is a visual spacer. */
    private ItemStack applyGlobalFiller(ItemStack original) {
        return apply("defaults.filler", original, true);
    }

    /**
     * Under the two letter prefixes only the four exact ids below pass, so
     * "mail.paper-letter.other" is rejected even though the generic "mail." prefix further down
     * would accept "mail.other".
     */
    private boolean isSupportedAppearanceId(String id) {
        if (id.startsWith("mail.paper-letter.") || id.startsWith("mail.book-letter.")) {
            return id.equals("mail.paper-letter.with-expiration")
                    || id.equals("mail.paper-letter.without-expiration")
                    || id.equals("mail.book-letter.with-expiration")
                    || id.equals("mail.book-letter.without-expiration");
        }
        // The controls pattern allows one lowercase segment: "controls.next-page" matches, while
        // "controls.Next" and "controls.a.b" do not.
        return id.matches("controls\\.[a-z][a-z-]*")
                || id.equals("defaults.control") || id.equals("defaults.filler")
                || id.equals("defaults.recipient")
                || id.equals("defaults.recipient.states.online")
                || id.equals("defaults.recipient.states.offline")
                || id.startsWith("mail.")
                || id.startsWith("network.restricted-package")
                || id.equals("network.unsupported-content")
                || id.equals("network.unsupported-shulker-content")
                || id.equals("new-mail-notification.personal")
                || id.equals("new-mail-notification.public");
    }


    /**
     * Notifications are not checked for filler and pass false, so they receive no control-material
     * stamp and no tooltip style.
     */
    public ItemStack applyNewMailNotification(boolean publicMailbox, ItemStack original) {
        String id = "new-mail-notification." + (publicMailbox ? "public" : "personal");
        if (!enabledNotificationOverrides.contains(id)) return original;
        return apply(id, original, false);
    }

    public ItemStack applyNewMailNotification(Player viewer, boolean publicMailbox, ItemStack original) {
        return usesCustomIcons(viewer) ? applyNewMailNotification(publicMailbox, original) : original;
    }

    /**
     * Core customization; stampControlMaterial also gates the tooltip style, so only control icons
     * receive it.
     */
    private ItemStack apply(String id, ItemStack original, boolean stampControlMaterial) {
        if (!enabled || id == null || original == null || original.getType().isAir()) return original;
        Appearance appearance = appearances.get(id);
        // A configured ItemsAdder item takes precedence over every other property of the entry.
        if (appearance != null && appearance.itemsAdderItem() != null)
            return applyItemsAdder(id, original, appearance, stampControlMaterial);
        if (appearance == null || (appearance.material() == null && appearance.customModelData() == null
                && appearance.itemModel() == null && appearance.tooltipStyle() == null)) return original;
        // On an API without item-model support an entry needs custom-model-data as a fallback;
        // without it nothing is changed, with it the model is skipped and the custom model data is
        // applied.
        if (appearance.itemModel() != null && !itemModelSupported && appearance.customModelData() == null)
            return original;

        // Working on a clone keeps the caller's stack intact, so every failure path below can
        // simply return original.
        ItemStack customized = original.clone();
        ItemMeta originalMeta = original.getItemMeta();
        // Read from the original before any change, so in a chain such as defaults.control then
        // controls.close a model set by the first layer survives when the second sets none.
        NamespacedKey inheritedModel = readItemModel(id, originalMeta);
        // Read before setType so the stamp records the pre-customization material; an already
        // stamped item returns its earlier stamp, so BARRIER customized to STONE by
        // defaults.control still stamps BARRIER in the next layer.
        Material originalMaterial = stampControlMaterial ? getControlMaterial(original) : null;
        if (appearance.material() != null) customized.setType(appearance.material());
        // Metadata is fetched after the type change so it belongs to the new material.
        ItemMeta meta = customized.getItemMeta();
        if (meta == null) return original;
        if (stampControlMaterial) meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, "gui_control_material"), PersistentDataType.STRING,
                originalMaterial.name());

        // The entry's custom model data wins; otherwise the original's value is carried over onto
        // the new meta.
        if (appearance.customModelData() != null) {
            meta.setCustomModelData(appearance.customModelData());
        } else if (originalMeta != null && originalMeta.hasCustomModelData()) {
            meta.setCustomModelData(originalMeta.getCustomModelData());
        }

        NamespacedKey requestedModel = appearance.itemModel() != null
                ? appearance.itemModel() : inheritedModel;
        // With no item-model API the requested model is skipped, leaving any custom model data
        // applied above.
        if (requestedModel != null && itemModelSupported) {
            try {
                ItemModelComponent.apply(meta, requestedModel);
                // The model is checked on the meta right after applying it, and again on the stack
                // once the meta is stored.
                if (!verifyItemModel(id, meta, requestedModel)) return original;
            } catch (RuntimeException | LinkageError exception) {
                componentFailure(id, "item-model", requestedModel.toString(), exception);
                return original;
            }
        }
        if (stampControlMaterial) applyNamespacedComponent(id, meta, "setTooltipStyle", appearance.tooltipStyle());
        // setItemMeta returns false when the stack does not accept the meta; the original is
        // returned then.
        if (!customized.setItemMeta(meta)) {
            warnOnce(id + ":meta-rejected", "GUI icon '" + id + "' rejected its modified ItemMeta"
                    + (requestedModel == null ? "." : " for item-model '" + requestedModel + "'."));
            return original;
        }
        // The final check reads the stored meta back from the stack; when no model was requested
        // or the API lacks item models, the customized stack is returned as is.
        return requestedModel == null || !itemModelSupported
                || verifyItemModel(id, customized.getItemMeta(), requestedModel)
                ? customized : original;
    }

    /**
     * Replaces the stack with the resolved ItemsAdder item while carrying over display name, lore,
     * flags, amount and this plugin's persistent data from the original.
     */
    private ItemStack applyItemsAdder(String id, ItemStack original, Appearance appearance,
                                     boolean stampControlMaterial) {
        try {
            ItemStack customized = ItemsAdderItemResolver.resolve(plugin.getServer().getPluginManager(),
                    appearance.itemsAdderItem());
            if (customized == null) {
                warnOnce(id + ":itemsadder:" + appearance.itemsAdderItem(),
                        "GUI icon '" + id + "' could not resolve ItemsAdder item '"
                        + appearance.itemsAdderItem() + "'. Preserving the built-in appearance.");
                return original;
            }
            ItemMeta meta = customized.getItemMeta();
            if (meta == null) throw new IllegalStateException("ItemsAdder item has no metadata");
            ItemMeta source = original.getItemMeta();
            // The display name is copied only when the original has one; otherwise the resolved
            // item's name is cleared.
            meta.setDisplayName(source != null && source.hasDisplayName() ? source.getDisplayName() : null);
            meta.setLore(source == null ? null : source.getLore());
            if (source != null) meta.addItemFlags(source.getItemFlags().toArray(new ItemFlag[0]));
            NamespacedKey controlKey = new NamespacedKey(plugin, "gui_control_material");
            PersistentDataContainer target = meta.getPersistentDataContainer();
            // Keys are copied into a new set before removal so the container is not changed while
            // it is being iterated; this drops any plugin-namespace keys the resolved item already
            // had.
            for (NamespacedKey key : new HashSet<>(target.getKeys())) {
                if (key.getNamespace().equals(controlKey.getNamespace())) target.remove(key);
            }
            if (source != null) {
                // Only the plugin's own keys carry functional state that must survive the swap.
                PersistentDataContainer functional = source.getPersistentDataContainer();
                for (NamespacedKey key : functional.getKeys()) {
                    if (!key.getNamespace().equals(controlKey.getNamespace())) continue;
                    // A plugin key whose value matches none of the tried types aborts the swap, so
                    // the original is kept.
                    if (!copyPersistentValue(functional, target, key))
                        throw new IllegalStateException("Cannot preserve functional item data: " + key);
                }
            }
            // Writes the original's control material, the same value as any stamp copied from the
            // original just above.
            if (stampControlMaterial) target.set(controlKey, PersistentDataType.STRING,
                    getControlMaterial(original).name());
            if (stampControlMaterial) applyNamespacedComponent(id, meta, "setTooltipStyle", appearance.tooltipStyle());
            customized.setAmount(original.getAmount());
            if (!customized.setItemMeta(meta)) throw new IllegalStateException("ItemsAdder item rejected metadata");
            return customized;
        } catch (RuntimeException | LinkageError failure) {
            warnOnce(id + ":itemsadder:" + appearance.itemsAdderItem(),
                    "GUI icon '" + id + "' could not apply ItemsAdder item '"
                    + appearance.itemsAdderItem() + "' (" + failure.getClass().getSimpleName()
                    + "). Preserving the built-in appearance.");
            return original;
        }
    }

    /**
     * Tries the listed types in order and copies with the first one whose has() check succeeds;
     * returns false when none matches.
     */
    private static boolean copyPersistentValue(PersistentDataContainer source,
                                               PersistentDataContainer target, NamespacedKey key) {
        for (PersistentDataType<?, ?> type : new PersistentDataType[]{
                PersistentDataType.BYTE, PersistentDataType.SHORT, PersistentDataType.INTEGER,
                PersistentDataType.LONG, PersistentDataType.FLOAT, PersistentDataType.DOUBLE,
                PersistentDataType.STRING, PersistentDataType.BYTE_ARRAY,
                PersistentDataType.INTEGER_ARRAY, PersistentDataType.LONG_ARRAY,
                PersistentDataType.TAG_CONTAINER, PersistentDataType.TAG_CONTAINER_ARRAY}) {
            if (copyPersistentValue(source, target, key, type)) return true;
        }
        return false;
    }

    /**
     * Generic helper so the value keeps its complex type C between get and set; a null value
     * counts as not copied.
     */
    private static <P, C> boolean copyPersistentValue(PersistentDataContainer source,
                                                      PersistentDataContainer target,
                                                      NamespacedKey key, PersistentDataType<P, C> type) {
        if (!source.has(key, type)) return false;
        C value = source.get(key, type);
        if (value == null) return false;
        target.set(key, type, value);
        return true;
    }

    /**
     * Controls are layered: defaults.control applies first and controls.<role> on top, so
     * properties the role entry leaves unset keep the default layer's values.
     */
    public ItemStack applyRole(String role, ItemStack original) {
        if (!enabled || original == null || original.getType().isAir()) return original;
        if (isFiller(original, getControlMaterial(original))) return applyGlobalFiller(original);
        // The role must start with a lowercase letter and use only lowercase letters and hyphens,
        // so "close" becomes "controls.close".
        if (role == null || !role.matches("[a-z][a-z-]*")) return original;
        return apply("controls." + role, apply("defaults.control", original));
    }

    public ItemStack applyRole(Player viewer, String role, ItemStack original) {
        return usesCustomIcons(viewer) ? applyRole(role, original) : original;
    }

    /**
     * Three layers: defaults.control, then defaults.recipient, then the online or offline state
     * entry.
     */
    public ItemStack applyRecipient(boolean online, ItemStack original) {
        if (!enabled || original == null || original.getType().isAir()) return original;
        if (isFiller(original, getControlMaterial(original))) return applyGlobalFiller(original);
        ItemStack customized = apply("defaults.recipient", apply("defaults.control", original));
        return apply("defaults.recipient.states." + (online ? "online" : "offline"), customized);
    }

    public ItemStack applyRecipient(Player viewer, boolean online, ItemStack original) {
        return usesCustomIcons(viewer) ? applyRecipient(online, original) : original;
    }

    /** Stable role for an icon that existing GUI code identified by built-in material. */
    public Material getControlMaterial(ItemStack item) {
        // A null item yields AIR; an absent or unmatched stamp falls back to the stack's current
        // type.
        if (item == null) return Material.AIR;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = meta.getPersistentDataContainer().get(
                    new NamespacedKey(plugin, "gui_control_material"), PersistentDataType.STRING);
            if (name != null) {
                Material original = Material.matchMaterial(name);
                if (original != null) return original;
            }
        }
        return item.getType();
    }

    /**
     * A BARRIER close button restyled as PAPER still matches BARRIER here.
     */
    public boolean isControlMaterial(ItemStack item, Material expected) {
        return getControlMaterial(item) == expected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each property is validated on its own; an invalid one is counted and logged, then left unset
     * while the others still apply.
     */
    private Appearance loadAppearance(String id, ConfigurationSection section) {
        Material material = null;
        String materialName = trimToNull(section.getString("material"));
        if (materialName != null) {
            material = Material.matchMaterial(materialName);
            // Names that match nothing, air, or materials that are not items are rejected.
            if (material == null || material.isAir() || !material.isItem()) {
                invalidAssignments++;
                plugin.getLogger().warning("[MailboxGUI] Invalid Material '" + materialName
                        + "' for GUI icon '" + id + "'. Using the built-in default.");
                material = null;
            }
        }
        Integer customModelData = null;
        // A present, non-null value that is not an integer, for example text, counts as invalid.
        if (section.contains("custom-model-data") && section.get("custom-model-data") != null) {
            if (section.isInt("custom-model-data")) {
                customModelData = section.getInt("custom-model-data");
            } else {
                invalidAssignments++;
                plugin.getLogger().warning("[MailboxGUI] Invalid custom-model-data for GUI icon '"
                        + id + "'. Using the built-in default.");
            }
        }
        NamespacedKey itemModel = validateKey(id, "item-model", section.get("item-model"));
        NamespacedKey tooltipStyle = validateKey(id, "tooltip-style", section.get("tooltip-style"));
        String itemsAdderItem = null;
        Object configuredItem = section.get("itemsadder-item");
        if (configuredItem != null) {
            // A non-string value becomes an empty id so that the validation below fails.
            itemsAdderItem = configuredItem instanceof String text ? text.trim() : "";
            if (!ItemsAdderItemResolver.isValidId(itemsAdderItem)) {
                invalidAssignments++;
                warnOnce(id + ":itemsadder:" + itemsAdderItem,
                        "GUI icon '" + id + "' has an invalid itemsadder-item; expected namespace:id. "
                        + "Preserving the built-in appearance.");
            }
        }
        // Item models count toward validItemModels only when no ItemsAdder item overrides them.
        if (itemModel != null && itemsAdderItem == null) validItemModels++;
        return new Appearance(material, customModelData, itemModel, tooltipStyle, itemsAdderItem);
    }

    /**
     * A non-string or blank value, or one NamespacedKey.fromString cannot parse, goes through the
     * catch, so each bad value is counted and logged once; "mypack:icons/close" parses, while text
     * with spaces does not.
     */
    private NamespacedKey validateKey(String id, String property, Object value) {
        if (value == null) return null;
        String normalized = value instanceof String text ? text.trim() : "";
        try {
            NamespacedKey parsed = normalized.isEmpty() ? null : NamespacedKey.fromString(normalized);
            if (parsed == null) throw new IllegalArgumentException();
            return parsed;
        } catch (IllegalArgumentException exception) {
            invalidAssignments++;
            plugin.getLogger().warning("[GUI] Invalid " + property + " '" + value
                    + "' for GUI icon '" + id + "'. Preserving earlier appearance.");
            return null;
        }
    }

    /**
     * Called by reflection so the code still runs on server APIs without the method; a missing
     * method warns once per method name, not per icon.
     */
    private void applyNamespacedComponent(String id, ItemMeta meta, String methodName,
                                          NamespacedKey value) {
        if (value == null) return;
        try {
            Method method = ItemMeta.class.getMethod(methodName, NamespacedKey.class);
            method.invoke(meta, value);
        } catch (NoSuchMethodException exception) {
            warnOnce(methodName + ":unsupported", "GUI icon '" + id + "': " + methodName
                    + " is unavailable on this server API; requested key '" + value + "'.");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            componentFailure(id, methodName, value.toString(), exception);
        }
    }

    private boolean hasMetaMethod(String name) {
        try {
            ItemMeta.class.getMethod(name, NamespacedKey.class);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        }
    }

    /**
     * Returns null when the API lacks item models or reading fails, meaning no model to inherit.
     */
    private NamespacedKey readItemModel(String id, ItemMeta meta) {
        if (!itemModelSupported) return null;
        try {
            return ItemModelComponent.read(meta);
        } catch (RuntimeException | LinkageError exception) {
            componentFailure(id, "item-model-read", "existing model", exception);
            return null;
        }
    }

    /**
     * Returns false on mismatch or exception, and callers then return the original stack.
     */
    private boolean verifyItemModel(String id, ItemMeta meta, NamespacedKey requested) {
        try {
            if (ItemModelComponent.matches(meta, requested)) return true;
            warnOnce(id + ":item-model:" + requested, "GUI icon '" + id
                    + "' did not retain requested item-model '" + requested
                    + "' (hasItemModel/getItemModel verification failed).");
            return false;
        } catch (RuntimeException | LinkageError exception) {
            componentFailure(id, "item-model-verify", requested.toString(), exception);
            return false;
        }
    }

    /**
     * The warning key combines id, component and requested key, so each distinct failure is logged
     * once.
     */
    private void componentFailure(String id, String component, String requested,
                                  Throwable exception) {
        warnOnce(id + ":" + component + ":" + requested, "GUI icon '" + id
                + "' failed " + component + " for requested key '" + requested + "': "
                + exception.getClass().getSimpleName() + ": " + exception.getMessage());
    }

    /**
     * Set.add returns false for a key already present, which suppresses repeats.
     */
    private void warnOnce(String key, String message) {
        if (warnedFailures.add(key)) plugin.getLogger().warning("[GUI] " + message);
    }

    private void logDiagnostics() {
        plugin.getLogger().info("[GUI] customization=" + enabled + " | definitions=" + appearances.size()
                + " | valid-item-models=" + validItemModels + " | invalid-assignments="
                + invalidAssignments + " | item-model-api="
                + (itemModelSupported ? "available" : "unavailable"));
    }

    /**
     * Only direct children count, so "defaults.recipient" is loaded only if it declares properties
     * itself, not just because of its "states" subsection.
     */
    private boolean hasAppearanceProperties(ConfigurationSection section) {
        return section.getKeys(false).stream().anyMatch(key -> key.equals("material")
                || key.equals("custom-model-data") || key.equals("item-model")
                || key.equals("tooltip-style") || key.equals("itemsadder-item"));
    }

    /**
     * Uses the stamped material, so a pane already restyled as filler is still recognized; a blank
     * name such as " " is required, and a pane with no name is not filler.
     */
    private boolean isFiller(ItemStack item, Material originalMaterial) {
        if (originalMaterial != Material.BLACK_STAINED_GLASS_PANE
                && originalMaterial != Material.GRAY_STAINED_GLASS_PANE) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().isBlank();
    }

    private String trimToNull(String value) {
        if (value == null || value.isBlank()) return null;
        return value.trim();
    }


    /**
     * Unset properties are null; the four-argument constructor leaves itemsAdderItem null.
     */
    private record Appearance(Material material, Integer customModelData, NamespacedKey itemModel,
                              NamespacedKey tooltipStyle, String itemsAdderItem) {
        private Appearance(Material material, Integer customModelData, NamespacedKey itemModel,
                           NamespacedKey tooltipStyle) {
            this(material, customModelData, itemModel, tooltipStyle, null);
        }
    }
}
