/*
 * Loads one YAML language file per MailboxGUILocale from the plugin's language folder and turns
 * message keys into colored chat text. Each lookup first picks a locale: the player's client
 * locale when auto-detection is on, otherwise the configured default. It then searches
 * messages.<key> in that locale, then in the default locale, then in English. Found text goes
 * through the command-syntax alias renderer and is then colorized, and getMessage also prepends a
 * separately colorized prefix. The locale-to-config map is the only shared state; loadMessages
 * rebuilds it whole, and the constructor calls it so lookups work right away.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.util.CommandSyntaxLocale;
import com.telvetor.mailboxgui.util.LocaleResolver;
import com.telvetor.mailboxgui.util.VanillaMaterialNames;
import com.telvetor.mailboxgui.util.YamlTextSanitizer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {

    private final MailboxGUIPlugin plugin;
    private final File languageFolder;
    /**
     * Filled for every locale by loadMessages. A file that cannot be read or parsed still gets an
     * empty config, so lookups fall through to the other locales instead of failing.
     */
    private final Map<MailboxGUILocale, YamlConfiguration> localeConfigs = new EnumMap<>(MailboxGUILocale.class);

    public MessageManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.languageFolder = new File(plugin.getDataFolder(), "language");
        loadMessages();
    }

    public void loadMessages() {
        // Clearing first makes a reload drop the configs from the previous load before every
        // locale is read again.
        localeConfigs.clear();

        if (!this.languageFolder.exists()) {
            this.languageFolder.mkdirs();
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            File localeFile = new File(this.languageFolder, locale.getFileName());
            YamlConfiguration config = loadLocaleConfiguration(localeFile);
            localeConfigs.put(locale, config);
        }
    }

    public void reload() {
        this.loadMessages();
    }

    public String getMessage(String path) {
        MailboxGUILocale locale = getDefaultLocale();
        String prefix = getPrefix(locale);
        String raw = getMessageValue(locale, path);
        // The prefix is colorized on its own and skips the command-syntax renderer, so aliases are
        // substituted only in the message body.
        return prefix + colorize(renderCommandSyntax(null, path, raw));
    }

    public String getRawMessage(String path) {
        MailboxGUILocale locale = getDefaultLocale();
        return colorize(renderCommandSyntax(null, path, getMessageValue(locale, path)));
    }

    /**
     * Uses the player's resolved locale and passes the player on to the command-syntax renderer,
     * unlike the default-locale overloads, which pass null.
     */
    public String getMessage(Player player, String path) {
        MailboxGUILocale locale = resolveLocale(player);
        String prefix = getPrefix(locale);
        String raw = getMessageValue(locale, path);
        return prefix + colorize(renderCommandSyntax(player, path, raw));
    }

    public String getRawMessage(Player player, String path) {
        MailboxGUILocale locale = resolveLocale(player);
        return colorize(renderCommandSyntax(player, path, getMessageValue(locale, path)));
    }

    public String colorize(String input) {
        return MailTextFormatting.legacy(input);
    }

    /**
     * Unlike the other overloads, a key missing from all three searched locales yields the
     * caller's fallback instead of the visible "Missing message" text; the fallback is still
     * rendered and colorized.
     */
    public String getRawMessage(Player player, String path, String fallback) {
        String value = this.getMessageValueInternal(resolveLocale(player), path);
        return this.colorize(this.renderCommandSyntax(player, path, value == null ? fallback : value));
    }

    private String renderCommandSyntax(Player player, String key, String text) {
        return plugin.getCommandSyntaxSupport().aliases().renderMessage(
                CommandSyntaxLocale.resolve(plugin, player),
                key,
                text
        );
    }

    public String getMaterialDisplayName(Player player, Material material) {
        if (material == null) {
            return "";
        }
        MailboxGUILocale locale = resolveLocale(player);
        // For Material.DIAMOND_SWORD the key is material-diamond-sword, which is looked up as
        // messages.material-diamond-sword.
        String key = "material-" + material.name().toLowerCase(Locale.ROOT).replace('_', '-');
        String value = this.getMessageValueInternal(locale, key);
        // A blank override counts as absent. A found value is only colorized and is not passed
        // through the command-syntax renderer.
        if (value != null && !value.isBlank()) {
            return this.colorize(value);
        }
        // VanillaMaterialNames receives the locale code and the enum name, with the title-cased
        // name as its default; DIAMOND_SWORD gives Diamond Sword.
        return VanillaMaterialNames.getOrDefault(locale.getCode(), material.name(), this.formatMaterialName(material.name()));
    }

    private String formatMaterialName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "";
        }
        // Hyphens become underscores so both separators split words. Empty pieces from doubled or
        // edge separators are skipped below, so A__B gives A B with a single space.
        String[] words = rawName.toLowerCase(Locale.ROOT).replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.toString();
    }

    public File getLanguageFolder() {
        return this.languageFolder;
    }

    /**
     * Returns the same config object that lookups read, so changes made to it affect messages
     * until the next reload.
     */
    public YamlConfiguration getLocaleConfig(MailboxGUILocale locale) {
        return this.localeConfigs.get(locale);
    }

    /**
     * Falls back from the default locale to English and finally to a new empty config, so callers
     * never receive null.
     */
    public YamlConfiguration getMessagesConfig() {
        YamlConfiguration config = this.localeConfigs.get(getDefaultLocale());
        if (config != null) {
            return config;
        }
        config = this.localeConfigs.get(MailboxGUILocale.ENGLISH);
        if (config != null) {
            return config;
        }
        return new YamlConfiguration();
    }

    public MailboxGUILocale getDefaultLocale() {
        // Read from the plugin config on each call, so a changed locale.default takes effect
        // without reloading the files; a missing key means en.
        String configured = this.plugin.getConfig().getString("locale.default", "en");
        return MailboxGUILocale.fromCode(configured);
    }

    public boolean isAutoDetectPlayerLocaleEnabled() {
        return this.plugin.getConfig().getBoolean("locale.auto-detect-player-locale", true);
    }

    public Locale getJavaLocale(Player player) {
        // Underscores in the locale code become hyphens, the separator that Locale.forLanguageTag
        // expects.
        return Locale.forLanguageTag(resolveLocale(player).getCode().replace('_', '-'));
    }

    public MailboxGUILocale resolveLocale(Player player) {
        if (player == null) {
            return this.getDefaultLocale();
        }
        if (!this.isAutoDetectPlayerLocaleEnabled()) {
            return this.getDefaultLocale();
        }

        String clientLocale = player.getLocale();
        MailboxGUILocale resolved = LocaleResolver.resolve(clientLocale);
        // When LocaleResolver cannot map the client locale it returns null, and the default locale
        // is used instead.
        return resolved != null ? resolved : this.getDefaultLocale();
    }

    private String getPrefix(MailboxGUILocale locale) {
        // The prefix uses the same three-locale search under messages.prefix. The built-in prefix
        // is used only when no searched locale defines one.
        String prefix = this.getMessageValueInternal(locale, "prefix");
        if (prefix == null) {
            prefix = "&6[mailboxgui] &r";
        }
        return colorize(prefix);
    }

    private String getMessageValue(MailboxGUILocale locale, String path) {
        String value = this.getMessageValueInternal(locale, path);
        if (value == null) {
            // A visible placeholder naming the key keeps a missing entry from showing up as null
            // or as an empty chat line.
            value = "&cMissing message: " + path;
        }
        return value;
    }

    /**
     * Checking contains before each getString means the first locale holding the key wins. When
     * the requested locale is the default, the second step repeats the first. Null means the key
     * is absent from all three locales.
     */
    private String getMessageValueInternal(MailboxGUILocale locale, String path) {
        String fullPath = "messages." + path;

        YamlConfiguration requestedConfig = this.localeConfigs.get(locale);
        if (requestedConfig != null && requestedConfig.contains(fullPath)) {
            return requestedConfig.getString(fullPath);
        }

        MailboxGUILocale defaultLocale = this.getDefaultLocale();
        YamlConfiguration defaultConfig = this.localeConfigs.get(defaultLocale);
        if (defaultConfig != null && defaultConfig.contains(fullPath)) {
            return defaultConfig.getString(fullPath);
        }

        YamlConfiguration englishConfig = this.localeConfigs.get(MailboxGUILocale.ENGLISH);
        if (englishConfig != null && englishConfig.contains(fullPath)) {
            return englishConfig.getString(fullPath);
        }

        return null;
    }

    private YamlConfiguration loadLocaleConfiguration(File localeFile) {
        YamlConfiguration config = new YamlConfiguration();

        try {
            // A missing file also fails here with an IOException and follows the same recovery
            // path as a malformed one.
            config.load(localeFile);
            return config;
        } catch (IOException | InvalidConfigurationException exception) {
            // Recovery loads into this same config object, so on success the sanitized content is
            // already in it.
            if (tryLoadSanitized(localeFile, config)) {
                return config;
            }

            this.plugin.getLogger().severe("Failed to load language file " + localeFile.getName() + ".");
            this.plugin.getLogger().severe("Reason: " + exception.getMessage());
        }

        // A fresh empty config is returned rather than the one that failed, so no partly parsed
        // content is kept.
        return new YamlConfiguration();
    }

    private boolean tryLoadSanitized(File localeFile, YamlConfiguration config) {
        try {
            String raw = Files.readString(localeFile.toPath(), StandardCharsets.UTF_8);
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            // If sanitizing changed nothing, the file's problem lies elsewhere. The file is then
            // left untouched, and the caller reports the original error.
            if (raw.equals(sanitized)) {
                return false;
            }

            // Parsing comes before writing, so the file on disk is replaced only with text that
            // parsed; later loads then read it without sanitizing.
            config.loadFromString(sanitized);
            Files.writeString(localeFile.toPath(), sanitized, StandardCharsets.UTF_8);
            this.plugin.getLogger().warning("Removed invalid YAML control characters from language file " + localeFile.getName() + ".");
            return true;
        } catch (IOException | InvalidConfigurationException sanitizeException) {
            this.plugin.getLogger().severe("Failed to sanitize language file " + localeFile.getName() + ".");
            this.plugin.getLogger().severe("Reason: " + sanitizeException.getMessage());
            return false;
        }
    }
}
