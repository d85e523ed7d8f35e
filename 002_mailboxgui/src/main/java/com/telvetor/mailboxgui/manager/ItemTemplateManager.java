/*
 * Stores item templates by normalized ID in one in-memory YamlConfiguration that is loaded from
 * and saved through the plugin's storage provider. Each template is written twice: as a
 * configuration item under templates.<id>, and, when the server API offers byte serialization, as
 * Base64 bytes under template-bytes.<id>. Reads prefer the byte copy and fall back to the
 * configuration item. On reload, a standalone data/itemtemplates.yml is moved into non-YAML
 * storage when that storage has no templates yet, and the file is then renamed. Every save stamps
 * a data version and notifies the network bridge when one exists.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.storage.StorageType;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class ItemTemplateManager {
    private static final Pattern VALID_TEMPLATE_ID = Pattern.compile("^[a-z0-9_-]+$");

    private final MailboxGUIPlugin plugin;
    /**
     * Replaced wholesale by reload and by the standalone import; every read and write goes against
     * this object, and save() persists all of it at once.
     */
    private YamlConfiguration configuration;

    public ItemTemplateManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // With no storage provider the manager works on an empty configuration, and save() then
        // returns false.
        if (plugin.getStorageProvider() == null) {
            configuration = new YamlConfiguration();
            return;
        }

        configuration = plugin.getStorageProvider().loadItemTemplateData();
        importStandaloneYamlItemTemplatesIfNeeded();
    }

    public boolean saveTemplate(String templateId, ItemStack item) {
        String normalizedId = normalizeTemplateId(templateId);
        // An ID that fails normalization yields null, so bad IDs, null items and air are all
        // rejected before anything is written.
        if (normalizedId == null || item == null || item.getType() == Material.AIR) {
            return false;
        }

        ItemStack storedItem;
        if (plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api) {
            storedItem = api.prepareCustomItemForStorage(item);
        } else {
            // The clone keeps the following setAmount call from changing the caller's stack.
            storedItem = item.clone();
        }

        // A template always holds a single item, so saving a stack of 64 stores one.
        storedItem.setAmount(1);
        configuration.set("templates." + normalizedId, storedItem);

        byte[] exactBytes = serializeExactItemBytes(storedItem);
        if (exactBytes != null && exactBytes.length > 0) {
            configuration.set("template-bytes." + normalizedId, Base64.getEncoder().encodeToString(exactBytes));
        } else {
            // Clearing the byte entry when serialization gives nothing stops getTemplate from
            // returning older bytes in place of the new templates entry.
            configuration.set("template-bytes." + normalizedId, null);
        }

        return save();
    }

    public Optional<ItemStack> getTemplate(String templateId) {
        String normalizedId = normalizeTemplateId(templateId);
        if (normalizedId == null) {
            return Optional.empty();
        }

        // Blank, malformed or unsupported byte data comes back as null, which sends the lookup to
        // the configuration item instead.
        ItemStack item = deserializeExactItemBytes(configuration.getString("template-bytes." + normalizedId));
        if (item == null) {
            item = configuration.getItemStack("templates." + normalizedId);
        }
        if (item == null || item.getType() == Material.AIR) {
            return Optional.empty();
        }

        if (plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api) {
            // Counterpart of prepareCustomItemForStorage in saveTemplate.
            item = api.restoreCustomItemAfterStorage(item);
        }

        return Optional.of(item.clone());
    }

    public boolean deleteTemplate(String templateId) {
        String normalizedId = normalizeTemplateId(templateId);
        // An unknown ID returns false without triggering a save or a network notification.
        if (normalizedId == null || !hasTemplate(normalizedId)) {
            return false;
        }

        configuration.set("templates." + normalizedId, null);
        configuration.set("template-bytes." + normalizedId, null);
        return save();
    }

    public boolean hasTemplate(String templateId) {
        String normalizedId = normalizeTemplateId(templateId);
        if (normalizedId == null) {
            return false;
        }
        // Either form alone is enough for an ID to count as an existing template.
        return configuration.isItemStack("templates." + normalizedId)
            || configuration.isString("template-bytes." + normalizedId);
    }

    public List<String> getTemplateIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ConfigurationSection section = configuration.getConfigurationSection("templates");
        if (section != null) {
            ids.addAll(section.getKeys(false));
        }
        ConfigurationSection bytesSection = configuration.getConfigurationSection("template-bytes");
        if (bytesSection != null) {
            ids.addAll(bytesSection.getKeys(false));
        }
        // Drops keys whose value has the wrong type, such as a templates entry that is a nested
        // section rather than an item.
        ids.removeIf(id -> !hasTemplate(id));
        // The TreeSet sorts IDs alphabetically and merges ones found in both sections; for
        // example, templates {b, a} and template-bytes {a} give [a, b].
        return new ArrayList<>(new TreeSet<>(ids));
    }

    public String normalizeTemplateId(String templateId) {
        if (templateId == null) {
            return null;
        }
        // Trimming and lowercasing run before the pattern check, so " My_Item " becomes "my_item",
        // while "my item" is rejected because of the space.
        String normalized = templateId.trim().toLowerCase();
        if (normalized.isEmpty() || !VALID_TEMPLATE_ID.matcher(normalized).matches()) {
            return null;
        }
        return normalized;
    }

    public String getIdRulesText() {
        return "Template IDs may only use lowercase letters, numbers, underscores, and dashes.";
    }

    private void importStandaloneYamlItemTemplatesIfNeeded() {
        if (plugin.getStorageProvider() == null) {
            return;
        }

        // The import runs only when the active storage type is not YAML.
        if (plugin.getStorageProvider().getStorageType() == StorageType.YAML) {
            return;
        }

        File standaloneFile = getStandaloneItemTemplateFile();
        if (!standaloneFile.exists() || !standaloneFile.isFile()) {
            return;
        }

        YamlConfiguration standaloneConfiguration = YamlConfiguration.loadConfiguration(standaloneFile);
        if (!hasTemplates(standaloneConfiguration)) {
            return;
        }

        // Only the templates section is checked here, so existing active templates block the
        // import and the standalone file is left untouched.
        if (hasTemplates(configuration)) {
            plugin.getLogger().warning("[MailboxGUI] Found standalone data/itemtemplates.yml, but active "
                + plugin.getStorageProvider().getStorageType().name()
                + " item template storage already has templates. Leaving standalone file in place to avoid duplicate imports.");
            return;
        }

        // The standalone configuration replaces the active one and is saved; if the save fails,
        // the previous data is reloaded from storage.
        this.configuration = standaloneConfiguration;
        if (!save()) {
            plugin.getLogger().warning("[MailboxGUI] Could not import standalone data/itemtemplates.yml into active item template storage.");
            this.configuration = plugin.getStorageProvider().loadItemTemplateData();
            return;
        }
        // Renaming happens only after a successful save, so a failed import leaves the file in
        // place for the next reload.
        archiveStandaloneItemTemplateFile(standaloneFile);

        plugin.getLogger().info("[MailboxGUI] Imported standalone data/itemtemplates.yml into active "
            + plugin.getStorageProvider().getStorageType().name() + " item template storage.");
    }

    private boolean hasTemplates(YamlConfiguration config) {
        if (config == null) {
            return false;
        }
        ConfigurationSection templates = config.getConfigurationSection("templates");
        // Entries that exist only under template-bytes do not count.
        return templates != null && !templates.getKeys(false).isEmpty();
    }

    private File getStandaloneItemTemplateFile() {
        return new File(new File(plugin.getDataFolder(), "data"), "itemtemplates.yml");
    }

    private void archiveStandaloneItemTemplateFile(File standaloneFile) {
        if (standaloneFile == null || !standaloneFile.exists()) {
            return;
        }

        File parent = standaloneFile.getParentFile();
        // The millisecond suffix gives each archived file its own name.
        File archivedFile = new File(parent, "itemtemplates.imported-" + System.currentTimeMillis() + ".yml");
        // If the rename fails, the file stays, but a later reload will find templates in active
        // storage and only log a warning.
        if (!standaloneFile.renameTo(archivedFile)) {
            plugin.getLogger().warning("[MailboxGUI] Imported standalone item templates, but could not rename old file: "
                + standaloneFile.getPath());
            return;
        }

        plugin.getLogger().info("[MailboxGUI] Archived imported standalone item template file as: "
            + archivedFile.getName());
    }

    private boolean save() {
        if (plugin.getStorageProvider() == null) {
            return false;
        }
        // Written on every save, including the standalone import.
        configuration.set("data-version", 7);
        plugin.getStorageProvider().saveItemTemplateData(configuration);
        // Other servers are told of the change only when a network bridge is present.
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishItemTemplatesChanged("item_templates_save");
        }
        return true;
    }

    public static byte[] serializeExactItemBytes(ItemStack item) {
        // Returns null for air, a missing method, a failed call or a result that is not a byte
        // array.
        if (item == null || item.getType().isAir()) {
            return null;
        }
        // Looked up reflectively because the method is not present on every server API
        try {
            Method method = ItemStack.class.getMethod("serializeAsBytes");
            Object value = method.invoke(item);
            return value instanceof byte[] bytes ? bytes : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static ItemStack deserializeExactItemBytes(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);
            Method method = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            // The method is static, so the receiver is null; the cast to Object passes the array
            // as one argument instead of spreading it as varargs.
            Object value = method.invoke(null, (Object) bytes);
            return value instanceof ItemStack item ? item : null;
        } catch (IllegalArgumentException | ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
