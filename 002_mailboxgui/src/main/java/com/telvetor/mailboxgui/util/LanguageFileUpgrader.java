/*
 * Brings each locale's language file in the plugin data folder up to the bundled default. A
 * missing file is copied from the jar. An existing file is loaded with its comments, merged
 * against the bundled default and many older bundled copies, then backed up and rewritten. The
 * rule throughout is that a value equal to some stock text (an old default, a legacy snapshot, or
 * English wording the locale default lacks) may be swapped for the current default, while messages
 * values the owner wrote are put back by retainCustomMessageValues. upgrade() runs its steps in a
 * fixed order on one shared YamlConfiguration and bumps file-version only after the version-gated
 * steps have read the old number. It writes only when leaf values or comments changed or the
 * version differs, going through a temp file moved over the target.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageFileUpgrader {
    /**
     * Fallback for defaultVersion when the bundled default file carries no file-version key; when
     * the bundled file has that key, its own value is used instead.
     */
    private static final int CURRENT_LANGUAGE_FILE_VERSION = 16;
    /**
     * Roots of bundled snapshots of older language files, one folder per release, each joined with
     * the locale's file name. A snapshot that is not bundled for a locale simply loads as null and
     * is skipped by every step that receives it.
     */
    private static final String LEGACY_210_RESOURCE_ROOT = "language/legacy/2.1.0-1.21/";
    private static final String LEGACY_300_RESOURCE_ROOT = "language/legacy/3.0.0-1.21/";
    private static final String LEGACY_312_RESOURCE_ROOT = "language/legacy/3.1.2/";
    private static final String LEGACY_402_RESOURCE_ROOT = "language/legacy/4.0.2/";
    private static final String LEGACY_410_RESOURCE_ROOT = "language/legacy/4.1.0/";
    private static final String LEGACY_411_RESOURCE_ROOT = "language/legacy/4.1.1/";
    private static final String LEGACY_420_RESOURCE_ROOT = "language/legacy/4.2.0/";
    private static final String LEGACY_421_RESOURCE_ROOT = "language/legacy/4.2.1/";
    private static final String LEGACY_422_RESOURCE_ROOT = "language/legacy/4.2.2/";
    private static final String LEGACY_500_RESOURCE_ROOT = "language/legacy/5.0.0/";
    private static final String LEGACY_501_RESOURCE_ROOT = "language/legacy/5.0.1/";
    private static final String LEGACY_510_RESOURCE_ROOT = "language/legacy/5.1.0/";
    private static final String LEGACY_511_RESOURCE_ROOT = "language/legacy/5.1.1/";
    private static final String LEGACY_600_RESOURCE_ROOT = "language/legacy/6.0.0/";
    /**
     * Root of stock copies for the message-rule keys; both the locale's own copy and the English
     * copy under this root are loaded into the stock reference list.
     */
    private static final String MESSAGE_RULE_STOCK_ROOT = "language/legacy/message-rules/";
    /**
     * Keys, relative to messages., that refreshStockMessageRuleDefaults resets to the current
     * default whenever the file lacks them or still holds text that equals any stock reference at
     * the same path.
     */
    private static final List<String> MESSAGE_RULE_KEYS = List.of(
            "letter-prompt-message",
            "letter-reply-prompt-message",
            "letter-too-long",
            "admin-sendmail-letter-prompt",
            "admin-sendmail-letter-selected-prompt",
            "package-message-prompt",
            "money-message-prompt",
            "adminsend-message-too-long",
            "mail-message-invalid",
            "item-mail-lore-message-heading"
    );
    /**
     * Second-precision timestamp for backup names; two backups of one file in the same second
     * produce the same name, which availableBackupPath resolves with a numeric suffix.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Pattern ROOT_FILE_VERSION_PATTERN = Pattern.compile("^file-version\\s*:.*$");
    private static final Pattern MESSAGE_STRING_PATTERN = Pattern.compile("^(\\s{2})([A-Za-z0-9_.\\-]+)\\s*:.*$");
    /**
     * Case-insensitive English click wording: shift plus right or left click in several spellings,
     * plain right or left click, any click, the bare word click, and CJK prefixes followed by the
     * English word click. The \b anchors keep "click" from matching inside longer words such as
     * "clicked".
     */
    private static final Pattern ENGLISH_CLICK_TOKEN_PATTERN =
            Pattern.compile("(?i)(shift\\s*[-+]?\\s*(right|left)\\s*[- ]?click|right\\s*[- ]?click|left\\s*[- ]?click|\\bany\\s+click\\b|\\bclick\\b|右\\s*[- ]?click|左\\s*[- ]?click|右键\\s*[- ]?click|右鍵\\s*[- ]?click|左键\\s*[- ]?click|左鍵\\s*[- ]?click)");
    /**
     * Case-insensitive English mail field labels with their colon, plus the filter names. The
     * leading \b means "resent:" does not match "sent:", because there is no word boundary between
     * the e and the s.
     */
    private static final Pattern ENGLISH_MAIL_LABEL_PATTERN = Pattern.compile(
            "(?i)(\\bfrom:|\\bsender:|\\bsent:|\\btitle:|\\bamount:|\\bcontents size:|\\bcontents:|\\bcreated with:|"
                    + "\\borigin backend:|\\bpackage type:|\\bpackage experience:|\\breturn reason:|\\bmailbox owner:|"
                    + "\\bexpires:|\\bfilter:|\\bby date\\b|\\bby type\\b|\\bby expiration\\b|\\badmin mail\\b)"
    );

    /**
     * Static helper only; no instances are made.
     */
    private LanguageFileUpgrader() {
    }

    /**
     * Upgrades each locale in enum order. A locale whose file cannot be loaded, backed up or
     * written just returns early from upgrade(), and the loop goes on with the next locale.
     */
    public static void upgradeAll(MailboxGUIPlugin plugin) {
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            upgrade(plugin, locale);
        }
    }

    /**
     * Runs the whole pipeline for one locale on a single YamlConfiguration that every step changes
     * in place. Order matters: later steps see the effects of earlier ones, the file-version bump
     * must come after the steps that read the stored version, and retainCustomMessageValues near
     * the end undoes replacements of text that was not stock.
     */
    private static void upgrade(MailboxGUIPlugin plugin, MailboxGUILocale locale) {
        String fileName = locale.getFileName();
        String resourceName = "language/" + fileName;
        // Resource paths of the per-release snapshots for this locale; the jar need not contain
        // all of them.
        String legacy210ResourceName = LEGACY_210_RESOURCE_ROOT + fileName;
        String legacy300ResourceName = LEGACY_300_RESOURCE_ROOT + fileName;
        String legacy312ResourceName = LEGACY_312_RESOURCE_ROOT + fileName;
        String legacy402ResourceName = LEGACY_402_RESOURCE_ROOT + fileName;
        String legacy410ResourceName = LEGACY_410_RESOURCE_ROOT + fileName;
        String legacy411ResourceName = LEGACY_411_RESOURCE_ROOT + fileName;
        String legacy420ResourceName = LEGACY_420_RESOURCE_ROOT + fileName;
        String legacy421ResourceName = LEGACY_421_RESOURCE_ROOT + fileName;
        String legacy422ResourceName = LEGACY_422_RESOURCE_ROOT + fileName;
        String legacy501ResourceName = LEGACY_501_RESOURCE_ROOT + fileName;
        String legacy510ResourceName = LEGACY_510_RESOURCE_ROOT + fileName;
        String legacy511ResourceName = LEGACY_511_RESOURCE_ROOT + fileName;

        File languageFolder = new File(plugin.getDataFolder(), "language");
        File targetFile = new File(languageFolder, fileName);

        // exists() is checked first because mkdirs() also returns false for a folder that is
        // already there; a real failure stops this locale before anything is read or written.
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create language folder.");
            return;
        }

        // On a first run the bundled file is copied verbatim and no merge happens; replace=false
        // means saveResource does not overwrite an existing file.
        if (!targetFile.exists()) {
            plugin.saveResource(resourceName, false);
            plugin.addStartupNotice("Created missing language file: " + fileName + ".");
            return;
        }

        // loadFile returns null on an I/O or parse error, so a broken owner file is left exactly
        // as it is and is not replaced by defaults.
        YamlConfiguration currentConfig = loadFile(plugin, targetFile, resourceName);
        if (currentConfig == null) {
            return;
        }
        // The bundled default is required; without it there is nothing to merge against, so the
        // locale is skipped.
        YamlConfiguration defaultConfig = loadResource(plugin, resourceName);
        if (defaultConfig == null) {
            return;
        }
        // When this check fails the file is kept unchanged, with a warning, before any step has
        // touched currentConfig.
        if (!YamlFileSynchronizer.canSynchronizeVersion(currentConfig, defaultConfig, "file-version")) {
            plugin.getLogger().warning("Skipped language upgrade of " + fileName
                    + ": future or unrecognized file version. Keeping existing file unchanged.");
            return;
        }

        // A file without file-version reads as 0, which selects the oldest snapshot path in
        // mergeVersionUpgrade and the "legacy" tag in the backup name.
        int currentVersion = currentConfig.getInt("file-version", 0);
        int defaultVersion = defaultConfig.getInt("file-version", CURRENT_LANGUAGE_FILE_VERSION);
        // Snapshot of every leaf value before any step runs. It is used twice:
        // retainCustomMessageValues restores owner text from it, and the final change test
        // compares against it.
        Map<String, Object> originalValues = leafValues(currentConfig);
        YamlConfiguration legacy210Config = loadOptionalResource(plugin, legacy210ResourceName);
        YamlConfiguration legacy300Config = loadOptionalResource(plugin, legacy300ResourceName);
        YamlConfiguration legacy312Config = loadOptionalResource(plugin, legacy312ResourceName);
        YamlConfiguration legacy402Config = loadOptionalResource(plugin, legacy402ResourceName);
        YamlConfiguration legacy410Config = loadOptionalResource(plugin, legacy410ResourceName);
        YamlConfiguration legacy411Config = loadOptionalResource(plugin, legacy411ResourceName);
        YamlConfiguration legacy420Config = loadOptionalResource(plugin, legacy420ResourceName);
        YamlConfiguration legacy421Config = loadOptionalResource(plugin, legacy421ResourceName);
        YamlConfiguration legacy422Config = loadOptionalResource(plugin, legacy422ResourceName);
        YamlConfiguration legacy500Config = loadOptionalResource(plugin, LEGACY_500_RESOURCE_ROOT + fileName);
        // The network bridge maps a historical resource path to an edition-specific one. When it
        // returns the same path, the edition copy is set to null so the same resource is not
        // loaded and listed twice.
        String editionLegacy500Path = plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                LEGACY_500_RESOURCE_ROOT + fileName);
        YamlConfiguration editionLegacy500Config = editionLegacy500Path.equals(LEGACY_500_RESOURCE_ROOT + fileName)
                ? null : loadOptionalResource(plugin, editionLegacy500Path);
        YamlConfiguration legacy501Config = loadOptionalResource(plugin, legacy501ResourceName);
        YamlConfiguration legacy510Config = loadOptionalResource(plugin, legacy510ResourceName);
        YamlConfiguration legacy511Config = loadOptionalResource(plugin, legacy511ResourceName);
        YamlConfiguration legacy600Config = loadOptionalResource(plugin, LEGACY_600_RESOURCE_ROOT + fileName);
        String editionLegacy600Path = plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                LEGACY_600_RESOURCE_ROOT + fileName);
        YamlConfiguration editionLegacy600Config = editionLegacy600Path.equals(LEGACY_600_RESOURCE_ROOT + fileName)
                ? null : loadOptionalResource(plugin, editionLegacy600Path);
        // Terminology snapshots, shared path and edition-specific path, handled the same way as
        // the edition snapshots above.
        String terminologyResource = "language/legacy/public-access-terminology/" + fileName;
        YamlConfiguration terminologyConfig = loadOptionalResource(plugin, terminologyResource);
        String editionTerminologyResource = plugin.getNetworkBridge().getHistoricalLanguageResourcePath(terminologyResource);
        YamlConfiguration editionTerminologyConfig = editionTerminologyResource.equals(terminologyResource)
                ? null : loadOptionalResource(plugin, editionTerminologyResource);
        // Every bundled text that counts as stock for this locale, including some English copies.
        // Arrays.asList keeps null entries for resources missing from the jar; isKnownStock and
        // refreshStockComments skip them. Membership is what matters: isKnownStock accepts a match
        // from any entry, so the order of this list does not change the result.
        List<YamlConfiguration> stockReferences = Arrays.asList(legacy210Config, legacy300Config,
                legacy312Config, legacy402Config, legacy410Config, legacy411Config,
                legacy420Config, legacy421Config, legacy422Config, legacy501Config,
                legacy500Config, editionLegacy500Config, legacy510Config, legacy511Config,
                legacy600Config, editionLegacy600Config, defaultConfig, terminologyConfig,
                editionTerminologyConfig,
                loadOptionalResource(plugin, "language/legacy/gui-navigation/" + fileName),
                loadOptionalResource(plugin, plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                        "language/legacy/gui-navigation/" + fileName)),
                loadOptionalResource(plugin, "language/legacy/locale-review-610/" + fileName),
                loadOptionalResource(plugin, plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                        "language/legacy/locale-review-610/" + fileName)),
                loadOptionalResource(plugin, "language/messages_en.yml"),
                loadOptionalResource(plugin, MESSAGE_RULE_STOCK_ROOT + fileName),
                loadOptionalResource(plugin, MESSAGE_RULE_STOCK_ROOT
                        + MailboxGUILocale.ENGLISH.getFileName()),
                loadOptionalResource(plugin, "language/legacy/wrapped-line-budget/" + fileName),
                loadOptionalResource(plugin, "language/legacy/wrapped-line-budget/"
                        + MailboxGUILocale.ENGLISH.getFileName()),
                loadOptionalResource(plugin, "language/legacy/admin-shift-right/" + fileName),
                loadOptionalResource(plugin, "language/legacy/admin-shift-right/"
                        + MailboxGUILocale.ENGLISH.getFileName()),
                loadOptionalResource(plugin, "language/legacy/locale-audit/" + fileName),
                loadOptionalResource(plugin, "language/legacy/settings-menu/" + fileName),
                loadOptionalResource(plugin, "language/legacy/settings-menu/"
                        + MailboxGUILocale.ENGLISH.getFileName()),
                loadOptionalResource(plugin, "language/legacy/customized-theme/" + fileName),
                loadOptionalResource(plugin, "language/legacy/customized-theme/"
                        + MailboxGUILocale.ENGLISH.getFileName()),
                loadOptionalResource(plugin, plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                        "language/legacy/customized-theme/" + fileName)),
                loadOptionalResource(plugin, plugin.getNetworkBridge().getHistoricalLanguageResourcePath(
                        "language/legacy/customized-theme/"
                                + MailboxGUILocale.ENGLISH.getFileName())));
        // The book-letter layout migration runs on every load, and its result seeds the changed
        // flag.
        boolean changed = YamlFileSynchronizer.migrateBookLetterLayout(currentConfig, defaultConfig, stockReferences);

        // Release-by-release snapshot merging applies only to files older than the bundled
        // version.
        if (currentVersion < defaultVersion) {
            changed = mergeVersionUpgrade(plugin, currentConfig, defaultConfig, legacy210Config, legacy300Config,
                    legacy312Config, legacy402Config, legacy410Config, legacy411Config, legacy420Config,
                    legacy421Config, legacy422Config, legacy501Config, legacy510Config, legacy511Config,
                    currentVersion, defaultVersion, fileName) || changed;
        }
        // The version-named steps from here run on every load. Most act only on values that still
        // equal listed old stock text, or that hold English wording the locale default lacks,
        // while the two forced refreshes are gated by the stored file-version. Each call sits
        // before "|| changed" so it is always evaluated even when changed is already true.
        changed = applyVersion4LetterActionLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion6MailboxRegistrationClickLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion8AdminConvertCommandLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion28CommandResultLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion29ClickActionLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion30MailLabelLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion33NotificationAndClickCleanup(currentConfig, defaultConfig) || changed;
        // The network bridge gets its own defaults pass between the version steps, and its result
        // is folded into changed the same way.
        changed = plugin.getNetworkBridge().synchronizeLanguageDefaults(currentConfig, defaultConfig) || changed;
        changed = applyVersion37ExpirationNotificationLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion15MailboxGuideStyleLanguageUpgrade(currentConfig, defaultConfig) || changed;
        changed = applyVersion16PublicMailAccessLanguageUpgrade(currentConfig, defaultConfig) || changed;
        // Targeted stock refreshes for the message-rule keys and two admin click lines run before
        // the general refresh that follows.
        changed = refreshStockMessageRuleDefaults(currentConfig, defaultConfig, stockReferences) || changed;
        changed = refreshStockAdminClickDefaults(currentConfig, defaultConfig, stockReferences) || changed;
        // getKeys(false) gives only the direct children of messages, for example
        // "letter-too-long"; refreshStockDefaults adds the messages. prefix back. A bundled file
        // without a messages section skips the general refresh.
        ConfigurationSection localeDefaults = defaultConfig.getConfigurationSection("messages");
        if (localeDefaults != null) {
            changed = refreshStockDefaults(currentConfig, defaultConfig, stockReferences,
                    List.copyOf(localeDefaults.getKeys(false))) || changed;
        }
        // Any leaf still missing after the version steps is filled from the defaults, including
        // keys outside messages.
        changed = addMissingDefaultValues(currentConfig, defaultConfig) || changed;
        changed = repairCopiedEnglishDefaults(plugin, locale, currentConfig, defaultConfig) || changed;
        // Puts back every original messages value that matches no stock reference, undoing any
        // earlier step that overwrote owner text, including the forced refreshes.
        retainCustomMessageValues(currentConfig, originalValues, stockReferences);

        // The version is bumped only here, after every step that reads the stored file-version, so
        // those steps see the number the file came with.
        if (currentConfig.getInt("file-version", 0) != defaultVersion) {
            currentConfig.set("file-version", defaultVersion);
            changed = true;
        }
        // changed is recomputed from scratch as a leaf-by-leaf comparison with the snapshot, so a
        // value that one step set and a later step restored counts as unchanged. The version bump
        // shows up here as a changed leaf. Only the two steps below can add to this result.
        changed = !originalValues.equals(leafValues(currentConfig));
        // Retired stock is pruned only outside the premium edition. The digest list is read from a
        // shared YAML file keyed by locale file name; if that file is not bundled, nothing is
        // pruned.
        if (!plugin.getNetworkBridge().isPremiumEdition()) {
            YamlConfiguration retiredStock = loadOptionalResource(plugin,
                    LEGACY_600_RESOURCE_ROOT + "retired-stock-sha256.yml");
            if (retiredStock != null) {
                changed = removeRetiredStock(currentConfig, defaultConfig,
                        retiredStock.getStringList(fileName)) || changed;
            }
        }
        // Comments are compared after values, so a file whose only difference is stock comment
        // wording is still rewritten.
        changed = refreshStockComments(currentConfig, defaultConfig, stockReferences) || changed;

        // Writing is skipped only when nothing changed and the stored version already matches the
        // bundled one; a version mismatch alone still forces a write.
        if (!changed && currentVersion == defaultVersion) {
            return;
        }

        // The existing file is copied to the backup folder before any write; if that copy fails,
        // the upgrade stops and the file is left as it was.
        if (!backupExistingFile(plugin, targetFile, fileName, currentVersion)) {
            return;
        }

        // The organized template is tried first. The plain YamlConfiguration save runs only when
        // rendering or writing the template fails, and if both fail no startup notice is added.
        if (!writeOrganizedTemplate(plugin, targetFile, currentConfig, defaultConfig)
                && !saveYamlAtomically(plugin, currentConfig, targetFile, fileName)) {
            return;
        }
        plugin.addStartupNotice("Upgraded language file " + fileName + " from version " + currentVersion
                + " to " + defaultVersion + ".");
    }

    /**
     * Applies the general stock refresh to the message-rule key list only.
     */
    static boolean refreshStockMessageRuleDefaults(YamlConfiguration current, YamlConfiguration defaults,
            List<YamlConfiguration> stockReferences) {
        return refreshStockDefaults(current, defaults, stockReferences, MESSAGE_RULE_KEYS);
    }

    /** Removes values missing from the defaults whose path and value digest is listed as retired. */
    static boolean removeRetiredStock(YamlConfiguration current, YamlConfiguration defaults,
                                      List<String> digests) {
        // Duplicates in the digest list collapse in the set. Only string leaves whose path is
        // absent from the current defaults are candidates, so a key the defaults still define is
        // kept whatever its digest.
        Set<String> retired = new LinkedHashSet<>(digests);
        boolean changed = false;
        // leafValues returns a new map, so setting entries to null inside the loop does not
        // disturb the iteration.
        for (Map.Entry<String, Object> entry : leafValues(current).entrySet()) {
            if (!defaults.contains(entry.getKey()) && entry.getValue() instanceof String
                    && retired.contains(stockEntryDigest(entry.getKey(), entry.getValue()))) {
                current.set(entry.getKey(), null);
                changed = true;
            }
        }
        return changed;
    }

    /** SHA-256 hex digest of a path and its value. */
    static String stockEntryDigest(String path, Object value) {
        try {
            // Hashes the path, a NUL separator and the value's text as UTF-8, then hex-encodes the
            // 32 bytes as 64 lowercase characters. Without the separator, path "a" with value "bc"
            // and path "ab" with value "c" would hash the same input "abc".
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((path + "\0" + value).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected in practice; it is rethrown unchecked so callers need no checked exception.
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Applies the general stock refresh to two admin post-office mailbox lore lines only.
     */
    static boolean refreshStockAdminClickDefaults(YamlConfiguration current, YamlConfiguration defaults,
            List<YamlConfiguration> stockReferences) {
        return refreshStockDefaults(current, defaults, stockReferences, List.of(
                "gui-admin-postoffice-mailbox-list-lore-2",
                "gui-admin-postoffice-mailbox-entry-lore-remove"
        ));
    }

    /**
     * For each key under messages, sets the current default when the file lacks the key or still
     * holds text that equals some stock reference. For example, a file value equal to an older
     * snapshot's text is replaced by the new default, a value matching no reference is kept as
     * owner text, and a key the defaults lack (replacement null) is skipped.
     */
    static boolean refreshStockDefaults(YamlConfiguration current, YamlConfiguration defaults,
            List<YamlConfiguration> stockReferences, List<String> keys) {
        boolean changed = false;
        for (String key : keys) {
            String path = "messages." + key;
            Object replacement = defaults.get(path);
            // The Objects.equals guard skips keys that already hold the default, so changed
            // reports only real writes.
            if (replacement != null && !Objects.equals(current.get(path), replacement)
                    && (!current.contains(path) || isKnownStock(path, current.get(path), stockReferences))) {
                current.set(path, replacement);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only messages. paths are restored; other keys keep what the upgrade steps set. A restored
     * value can bring back a key a step had removed, unless its original text matched a stock
     * reference.
     */
    static void retainCustomMessageValues(YamlConfiguration current, Map<String, Object> originalValues,
            List<YamlConfiguration> stockReferences) {
        originalValues.forEach((path, value) -> {
            if (path.startsWith("messages.") && !isKnownStock(path, value, stockReferences)) {
                current.set(path, value);
            }
        });
    }

    /**
     * Uses Objects.equals, not the trim and line-ending normalization of valuesMatch, so stock
     * status needs an exact match. A reference lacking the path never counts, so a null value is
     * not treated as stock just because that reference also returns null.
     */
    private static boolean isKnownStock(String path, Object value,
            List<YamlConfiguration> references) {
        return references.stream().filter(Objects::nonNull)
                .anyMatch(reference -> reference.contains(path)
                        && Objects.equals(value, reference.get(path)));
    }

    /**
     * Flattens the config to full dotted paths with their leaf values, dropping section entries.
     * Insertion order follows getValues(true), and Map.equals compares content only, which is how
     * upgrade() detects changes.
     */
    static Map<String, Object> leafValues(YamlConfiguration config) {
        Map<String, Object> values = new LinkedHashMap<>();
        config.getValues(true).forEach((key, value) -> {
            if (!(value instanceof ConfigurationSection)) {
                values.put(key, value);
            }
        });
        return values;
    }

    /**
     * Applies the per-release snapshots and the version 2 and 3 text updates to a file older than
     * the bundled version. For example, a version 9 file gets the 421, 422, 501, 510 and 511
     * snapshots, while a version 2 file also gets 402, 410, 411, the version 3 update and 420.
     * Each snapshot first refreshes stock values, then removes obsolete keys still holding
     * snapshot text.
     */
    private static boolean mergeVersionUpgrade(
            MailboxGUIPlugin plugin,
            YamlConfiguration currentConfig,
            YamlConfiguration defaultConfig,
            YamlConfiguration legacy210Config,
            YamlConfiguration legacy300Config,
            YamlConfiguration legacy312Config,
            YamlConfiguration legacy402Config,
            YamlConfiguration legacy410Config,
            YamlConfiguration legacy411Config,
            YamlConfiguration legacy420Config,
            YamlConfiguration legacy421Config,
            YamlConfiguration legacy422Config,
            YamlConfiguration legacy501Config,
            YamlConfiguration legacy510Config,
            YamlConfiguration legacy511Config,
            int currentVersion,
            int defaultVersion,
            String fileName) {
        boolean changed = false;
        // Versions 0, 1 and 3 each have their own snapshot, applied only at exactly that version.
        // From the 402 snapshot on, the gates are ranges, so an older file passes through every
        // later snapshot in turn.
        if (currentVersion == 0 && legacy210Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy210Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy210Config) || changed;
        }
        if (currentVersion == 1 && legacy300Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy300Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy300Config) || changed;
        }
        if (currentVersion == 3 && legacy312Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy312Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy312Config) || changed;
        }
        if (currentVersion <= 6 && legacy402Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy402Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy402Config) || changed;
        }
        if (currentVersion <= 6 && legacy410Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy410Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy410Config) || changed;
        }
        if (currentVersion <= 7 && legacy411Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy411Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy411Config) || changed;
        }
        // The hard-coded version 2 and 3 text updates sit between the 411 and 420 snapshots, so an
        // early file gets them before the 42x snapshots compare its values.
        if (currentVersion < 2) {
            changed = applyVersion2LanguageUpgrade(currentConfig, defaultConfig) || changed;
        }
        if (currentVersion < 3) {
            changed = applyVersion3NpcSelectorLanguageUpgrade(currentConfig, defaultConfig) || changed;
        }
        if (currentVersion <= 8 && legacy420Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy420Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy420Config) || changed;
        }
        if (currentVersion <= 9 && legacy421Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy421Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy421Config) || changed;
        }
        if (currentVersion <= 9 && legacy422Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy422Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy422Config) || changed;
        }
        if (currentVersion <= 12 && legacy501Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy501Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy501Config) || changed;
        }
        if (currentVersion <= 13 && legacy510Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy510Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy510Config) || changed;
        }
        if (currentVersion <= 14 && legacy511Config != null) {
            changed = updateDefaultsFromLegacyReference(currentConfig, defaultConfig, legacy511Config) || changed;
            changed = removeObsoleteLegacyDefaults(currentConfig, defaultConfig, legacy511Config) || changed;
        }
        return changed;
    }

    /**
     * Walks every leaf of the defaults. A key the file lacks gets the default value, even when the
     * snapshot lacks it too. A key whose file value matches the snapshot's value but not the
     * default is taken as untouched stock and gets the default. For example: file "Old", snapshot
     * "Old", default "New" gives "New"; file "Mine" is kept. Matching ignores surrounding
     * whitespace and CRLF versus LF.
     */
    private static boolean updateDefaultsFromLegacyReference(
            YamlConfiguration currentConfig,
            YamlConfiguration defaultConfig,
            YamlConfiguration legacyConfig) {
        boolean changed = false;
        for (String key : defaultConfig.getKeys(true)) {
            // Sections are skipped because getKeys(true) also visits their leaves one by one;
            // file-version is left for upgrade() to set last.
            if (isSection(defaultConfig, key) || "file-version".equals(key)) {
                continue;
            }
            if (!currentConfig.contains(key)) {
                currentConfig.set(key, defaultConfig.get(key));
                changed = true;
                continue;
            }
            if (!legacyConfig.contains(key)) {
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object legacyValue = legacyConfig.get(key);
            Object defaultValue = defaultConfig.get(key);
            if (valuesMatch(currentValue, legacyValue) && !valuesMatch(currentValue, defaultValue)) {
                currentConfig.set(key, defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Each entry swaps the value for the current default only when the file still holds exactly
     * this old English text after normalization; edited text and keys missing on either side are
     * left alone.
     */
    private static boolean applyVersion2LanguageUpgrade(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.postoffice-name-invalid",
                "&cEnter a valid Post Office name."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.letter-prompt-message",
                "&eType your letter message in chat. Max length: %max_length% characters. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.letter-too-long",
                "&cThat letter is too long. Maximum length is %max_length% characters."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.money-prompt-amount",
                "&eType the amount to send to &f%target%&e in chat. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.money-invalid-amount",
                "&cEnter a valid amount greater than 0."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.package-prompt-target",
                "&eType the player name to send the package to. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.package-cod-prompt",
                "&eType the COD price in chat. Type &coff &eto disable COD or &ccancel &eto go back."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.package-cod-invalid",
                "&cEnter a valid positive amount."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.package-experience-invalid-amount",
                "&cEnter a valid experience amount greater than 0."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-sendmail-letter-prompt",
                "&eType the admin letter message in chat for &f%audience%&e. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-sendmail-letter-selected-prompt",
                "&eType the admin letter message in chat for &f%target%&e. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-sendmail-money-prompt",
                "&eType the admin money amount in chat for &f%audience%&e. Type &ccancel &eto cancel."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-sendmail-money-selected-prompt",
                "&eType the admin money amount in chat for &f%target%&e. Type &ccancel &eto cancel."
        ) || changed;
        return changed;
    }

    /**
     * Each key lists older stock texts from several locales, because one list serves every locale
     * file. The first text that matches after normalization swaps in the current default.
     */
    private static boolean applyVersion3NpcSelectorLanguageUpgrade(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.citizens-unavailable",
                "&cThis feature is currently unavailable.",
                "&cQuesta funzione non è attualmente disponibile.",
                "&cこの機能は現在使用できません。",
                "&c이 기능은 현재 사용할 수 없습니다.",
                "&cDeze functie is momenteel niet beschikbaar.",
                "&cTa funkcja jest obecnie niedostępna.",
                "&cЭта функция сейчас недоступна.",
                "&cЦя функція зараз недоступна.",
                "&c此功能目前不可用。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-add-prompt",
                "&eNPC add mode enabled. &7Right-click a Citizens NPC to mark it as a post office.",
                "&eNPC-Hinzufügen-Modus aktiviert. &7Rechtsklicke auf einen Citizens-NPC, um ihn als Postamt zu markieren.",
                "&eModo de añadir NPC activado. &7Haz clic derecho en un NPC de Citizens para marcarlo como oficina postal.",
                "&eMode d'ajout de PNJ activé. &7Faites un clic droit sur un PNJ Citizens pour le marquer comme bureau de poste.",
                "&eNPC-lägg till-läge aktiverat. &7Högerklicka på en Citizens-NPC för att markera den som postkontor.",
                "&eNPC 添加模式已启用。&7右键点击一个 Citizens NPC，将其标记为邮局 NPC。",
                "&eInserisci il valore richiesto. Digita &ccancel &eper tornare indietro.",
                "&e必要な値を入力してください。戻るには &ccancel &eと入力してください。",
                "&e필요한 값을 입력하세요. 돌아가려면 &ccancel &e을 입력하세요.",
                "&eVoer de gevraagde waarde in. Typ &ccancel &eom terug te gaan.",
                "&eWpisz wymaganą wartość. Wpisz &ccancel &eaby wrócić.",
                "&eВведите требуемое значение. Напишите &ccancel&e, чтобы вернуться.",
                "&eВведіть потрібне значення. Введіть &ccancel&e, щоб повернутися.",
                "&e請輸入要求的值。輸入 &ccancel &e返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-remove-prompt",
                "&eNPC remove mode enabled. &7Right-click a Citizens post office NPC to remove the post office trait.",
                "&eNPC-Entfernen-Modus aktiviert. &7Rechtsklicke auf einen Citizens-Postamts-NPC, um das Postamt-Merkmal zu entfernen.",
                "&eModo de quitar NPC activado. &7Haz clic derecho en un NPC de oficina postal de Citizens para quitar el rasgo de oficina postal.",
                "&eMode de suppression de PNJ activé. &7Faites un clic droit sur un PNJ bureau de poste Citizens pour retirer le trait de bureau de poste.",
                "&eNPC-ta bort-läge aktiverat. &7Högerklicka på en Citizens-postkontors-NPC för att ta bort postkontorsegenskapen.",
                "&eNPC 移除模式已启用。&7右键点击一个 Citizens 邮局 NPC，移除其邮局特性。",
                "&eInserisci il valore richiesto. Digita &ccancel &eper tornare indietro.",
                "&e必要な値を入力してください。戻るには &ccancel &eと入力してください。",
                "&e필요한 값을 입력하세요. 돌아가려면 &ccancel &e을 입력하세요.",
                "&eVoer de gevraagde waarde in. Typ &ccancel &eom terug te gaan.",
                "&eWpisz wymaganą wartość. Wpisz &ccancel &eaby wrócić.",
                "&eВведите требуемое значение. Напишите &ccancel&e, чтобы вернуться.",
                "&eВведіть потрібне значення. Введіть &ccancel&e, щоб повернутися.",
                "&e請輸入要求的值。輸入 &ccancel &e返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-added",
                "&aUfficio Postale NPC %npc%",
                "&a郵便局NPC %npc%",
                "&a우체국우체국NPC %npc%",
                "&aPost Kantoor NPC %npc%",
                "&aPocztowy Urząd NPC %npc%",
                "&aПочтовое Отделение NPC %npc%",
                "&aПоштове Відділення NPC %npc%",
                "&a郵局郵局NPC %npc%"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-removed",
                "&aUfficio Postale NPC %npc%",
                "&a郵便局NPC %npc%",
                "&a우체국우체국NPC %npc%",
                "&aPost Kantoor NPC %npc%",
                "&aPocztowy Urząd NPC %npc%",
                "&aПочтовое Отделение NPC %npc%",
                "&aПоштове Відділення NPC %npc%",
                "&a郵局郵局NPC %npc%"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-already-postoffice",
                "&cValore non valido. Riprova o digita &ecancel &cper tornare indietro.",
                "&c無効な値です。もう一度入力するか、&ecancel &cで戻ってください。",
                "&c유효하지 않은 값입니다. 다시 입력하거나 &ecancel &c을 입력해 돌아가세요.",
                "&cOngeldige waarde. Probeer opnieuw of typ &ecancel &com terug te gaan.",
                "&cNieprawidłowa wartość. Spróbuj ponownie albo wpisz &ecancel &caby wrócić.",
                "&cНедопустимое значение. Повторите ввод или напишите &ecancel&c, чтобы вернуться.",
                "&cНедійсне значення. Спробуйте ще раз або введіть &ecancel&c, щоб повернутися.",
                "&c無效的值。請重新輸入，或輸入 &ecancel &c返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-npc-not-postoffice",
                "&cAmministratore NPC non Ufficio postale",
                "&c管理者NPCない郵便局",
                "&c관리자NPC아님우체국",
                "&cBeheerder NPC niet Postkantoor",
                "&cAdmin NPC nie Urząd pocztowy",
                "&cАдминистратор NPC не Почтовое отделение",
                "&cАдміністратор NPC не Поштове відділення",
                "&c管理員NPC不郵局"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-title",
                "Amministratore NPC Strumenti",
                "管理者NPCツール",
                "관리자NPC도구",
                "Beheerder NPC Hulpmiddelen",
                "Admin NPC Narzędzia",
                "Администратор NPC Инструменты",
                "Адміністратор NPC Інструменти",
                "管理員NPC工具"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-set-name",
                "&a&lUfficio Postale NPC",
                "&a&l郵便局NPC",
                "&a&l우체국우체국NPC",
                "&a&lPost Kantoor NPC",
                "&a&lPocztowy Urząd NPC",
                "&a&lПочтовое Отделение NPC",
                "&a&lПоштове Відділення NPC",
                "&a&l郵局郵局NPC"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-set-lore-1",
                "&7Usa questa opzione in MailboxGUI.",
                "&7MailboxGUI でこのオプションを使用します。",
                "&7MailboxGUI에서 이 옵션을 사용합니다.",
                "&7Gebruik deze optie in MailboxGUI.",
                "&7Użyj tej opcji w MailboxGUI.",
                "&7Используйте эту опцию в MailboxGUI.",
                "&7Використовуйте цю опцію в MailboxGUI.",
                "&7在 MailboxGUI 中使用此選項。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-set-lore-2",
                "&8Right-click an NPC to apply the trait.",
                "&8Rechtsklick auf einen NPC, um das Merkmal anzuwenden.",
                "&8Haz clic derecho en un NPC para aplicar el rasgo.",
                "&8Faites un clic droit sur un PNJ pour appliquer le trait.",
                "&8Högerklicka på en NPC för att tillämpa egenskapen.",
                "&8右键点击一个 NPC 以应用该特性。",
                "&8Clicca per continuare.",
                "&8クリックして続行します。",
                "&8계속하려면 클릭하세요.",
                "&8Klik om door te gaan.",
                "&8Kliknij, aby kontynuować.",
                "&8Нажмите, чтобы продолжить.",
                "&8Натисніть, щоб продовжити.",
                "&8點擊以繼續。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-remove-name",
                "&c&lRimuovi Ufficio Postale NPC",
                "&c&l削除郵便局NPC",
                "&c&l제거우체국우체국NPC",
                "&c&lVerwijderen Post Kantoor NPC",
                "&c&lUsuń Pocztowy Urząd NPC",
                "&c&lУдалить Почтовое Отделение NPC",
                "&c&lВилучити Поштове Відділення NPC",
                "&c&l移除郵局郵局NPC"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-remove-lore-1",
                "&7Usa questa opzione in MailboxGUI.",
                "&7MailboxGUI でこのオプションを使用します。",
                "&7MailboxGUI에서 이 옵션을 사용합니다.",
                "&7Gebruik deze optie in MailboxGUI.",
                "&7Użyj tej opcji w MailboxGUI.",
                "&7Используйте эту опцию в MailboxGUI.",
                "&7Використовуйте цю опцію в MailboxGUI.",
                "&7在 MailboxGUI 中使用此選項。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-npc-remove-lore-2",
                "&8Right-click an NPC to remove the trait.",
                "&8Rechtsklick auf einen NPC, um das Merkmal zu entfernen.",
                "&8Haz clic derecho en un NPC para quitar el rasgo.",
                "&8Faites un clic droit sur un PNJ pour retirer le trait.",
                "&8Högerklicka på en NPC för att ta bort egenskapen.",
                "&8右键点击一个 NPC 以移除该特性。",
                "&8Clicca per continuare.",
                "&8クリックして続行します。",
                "&8계속하려면 클릭하세요.",
                "&8Klik om door te gaan.",
                "&8Kliknij, aby kontynuować.",
                "&8Нажмите, чтобы продолжить.",
                "&8Натисніть, щоб продовжити.",
                "&8點擊以繼續。"
        ) || changed;
        return changed;
    }

    /**
     * Swaps the delete, take and reply lore of letter items for the current default when the file
     * still holds one of the listed older texts.
     */
    private static boolean applyVersion4LetterActionLanguageUpgrade(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.item-letter-lore-delete",
                "&cLeft-click to delete",
                "&cLinksklick zum Löschen",
                "&cClic izquierdo para eliminar",
                "&cClic gauche pour supprimer",
                "&cVänsterklicka för att radera",
                "&c左键点击删除",
                "&7Usa questa opzione in MailboxGUI.",
                "&7MailboxGUI でこのオプションを使用します。",
                "&7MailboxGUI에서 이 옵션을 사용합니다.",
                "&7Gebruik deze optie in MailboxGUI.",
                "&7Użyj tej opcji w MailboxGUI.",
                "&7Используйте эту опцию в MailboxGUI.",
                "&7Використовуйте цю опцію в MailboxGUI.",
                "&7在 MailboxGUI 中使用此選項。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.item-letter-lore-take",
                "&aRight-click to take",
                "&aRechtsklick zum Nehmen",
                "&aClic derecho para tomar",
                "&aClic droit pour prendre",
                "&aHögerklicka för att ta",
                "&a右键点击取出",
                "&7Usa questa opzione in MailboxGUI.",
                "&7MailboxGUI でこのオプションを使用します。",
                "&7MailboxGUI에서 이 옵션을 사용합니다.",
                "&7Gebruik deze optie in MailboxGUI.",
                "&7Użyj tej opcji w MailboxGUI.",
                "&7Используйте эту опцию в MailboxGUI.",
                "&7Використовуйте цю опцію в MailboxGUI.",
                "&7在 MailboxGUI 中使用此選項。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.item-letter-lore-reply",
                "&bShift-Left Click to reply",
                "&bShift-Linksklick zum Antworten",
                "&bShift + clic izquierdo para responder",
                "&bMaj + clic gauche pour répondre",
                "&bMaiusc + clic sinistro per rispondere",
                "&bShift+左クリックで返信",
                "&bShift+좌클릭으로 답장",
                "&bShift-linksklik om te antwoorden",
                "&bShift + lewy klik, aby odpowiedzieć",
                "&bShift + левый клик, чтобы ответить",
                "&bShift-vänsterklicka för att svara",
                "&bShift + лівий клік, щоб відповісти",
                "&bShift+左键点击回复",
                "&bShift+左鍵點擊回覆"
        ) || changed;
        return changed;
    }

    /**
     * Same pattern for the mailbox registration prompts and the sign and chest error messages.
     */
    private static boolean applyVersion6MailboxRegistrationClickLanguageUpgrade(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.registration-prompt",
                "&eRight-click a new mailbox sign to register it. Left-click anywhere to cancel. Mailboxes: %current%/%max%.",
                "&eRechtsklicke auf ein neues Postfach-Schild, um es zu registrieren. Linksklick irgendwo zum Abbrechen. Postfächer: %current%/%max%.",
                "&eHaz clic derecho en un letrero de buzón nuevo para registrarlo. Haz clic izquierdo en cualquier lugar para cancelar. Buzones: %current%/%max%.",
                "&eFaites un clic droit sur un nouveau panneau de boîte aux lettres pour l'enregistrer. Faites un clic gauche n'importe où pour annuler. Boîtes aux lettres : %current%/%max%.",
                "&eHögerklicka på en ny brevlådeskylt för att registrera den. Vänsterklicka var som helst för att avbryta. Brevlådor: %current%/%max%.",
                "&e右键点击一个新的邮箱牌子进行注册。左键点击任意位置可取消。邮箱数量：%current%/%max%。",
                "&eInserisci il valore richiesto. Digita &ccancel &eper tornare indietro.",
                "&e必要な値を入力してください。戻るには &ccancel &eと入力してください。",
                "&e필요한 값을 입력하세요. 돌아가려면 &ccancel &e을 입력하세요.",
                "&eVoer de gevraagde waarde in. Typ &ccancel &eom terug te gaan.",
                "&eWpisz wymaganą wartość. Wpisz &ccancel &eaby wrócić.",
                "&eВведите требуемое значение. Напишите &ccancel&e, чтобы вернуться.",
                "&eВведіть потрібне значення. Введіть &ccancel&e, щоб повернутися.",
                "&e請輸入要求的值。輸入 &ccancel &e返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.admin-register-prompt",
                "&eRight-click a sign attached to a chest to register a mailbox for &f%player%&e. Left-click anything to cancel.",
                "&eRechtsklicke auf ein Schild, das an einer Truhe befestigt ist, um ein Postfach für &f%player%&e zu registrieren. Linksklick auf etwas zum Abbrechen.",
                "&eHaz clic derecho en un letrero unido a un cofre para registrar un buzón para &f%player%&e. Haz clic izquierdo en cualquier lugar para cancelar.",
                "&eFaites un clic droit sur un panneau attaché à un coffre pour enregistrer une boîte aux lettres pour &f%player%&e. Faites un clic gauche n'importe où pour annuler.",
                "&eHögerklicka på en skylt som sitter på en kista för att registrera en brevlåda för &f%player%&e. Vänsterklicka på något för att avbryta.",
                "&e右键点击一个连接到箱子的牌子，为 &f%player%&e 注册邮箱。左键点击任意位置可取消。",
                "&eInserisci il valore richiesto. Digita &ccancel &eper tornare indietro.",
                "&e必要な値を入力してください。戻るには &ccancel &eと入力してください。",
                "&e필요한 값을 입력하세요. 돌아가려면 &ccancel &e을 입력하세요.",
                "&eVoer de gevraagde waarde in. Typ &ccancel &eom terug te gaan.",
                "&eWpisz wymaganą wartość. Wpisz &ccancel &eaby wrócić.",
                "&eВведите требуемое значение. Напишите &ccancel&e, чтобы вернуться.",
                "&eВведіть потрібне значення. Введіть &ccancel&e, щоб повернутися.",
                "&e請輸入要求的值。輸入 &ccancel &e返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.invalid-mailbox-block",
                "&cYou must right click a sign attached to a valid single chest.",
                "&cDu musst mit Rechtsklick auf ein Schild klicken, das an einer gültigen Einzeltruhe befestigt ist.",
                "&cDebes hacer clic derecho en un letrero unido a un cofre individual válido.",
                "&cVous devez faire un clic droit sur un panneau attaché à un coffre simple valide.",
                "&cDu måste högerklicka på en skylt som sitter på en giltig enkelkista.",
                "&c你必须右键点击一个连接到有效单个箱子的牌子。",
                "&cValore non valido. Riprova o digita &ecancel &cper tornare indietro.",
                "&c無効な値です。もう一度入力するか、&ecancel &cで戻ってください。",
                "&c유효하지 않은 값입니다. 다시 입력하거나 &ecancel &c을 입력해 돌아가세요.",
                "&cOngeldige waarde. Probeer opnieuw of typ &ecancel &com terug te gaan.",
                "&cNieprawidłowa wartość. Spróbuj ponownie albo wpisz &ecancel &caby wrócić.",
                "&cНедопустимое значение. Повторите ввод или напишите &ecancel&c, чтобы вернуться.",
                "&cНедійсне значення. Спробуйте ще раз або введіть &ecancel&c, щоб повернутися.",
                "&c無效的值。請重新輸入，或輸入 &ecancel &c返回。"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.attached-sign-required",
                "&cThat sign must be attached to a valid single chest.",
                "&cDieses Schild muss an einer gültigen Einzeltruhe befestigt sein.",
                "&cEse letrero debe estar unido a un cofre individual válido.",
                "&cCe panneau doit être attaché à un coffre simple valide.",
                "&cDen skylten måste sitta på en giltig enkelkista.",
                "&c该牌子必须连接到一个有效的单个箱子。",
                "&ccollegato cartello",
                "&c接続済み看板",
                "&c연결된표지판",
                "&cbevestigd bord",
                "&cprzymocowana tabliczka",
                "&cприкреплен табличка",
                "&cприкріплена табличка",
                "&c附加告示牌"
        ) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.gui-admin-registered-detail-register-lore-2",
                "&8Select a valid mailbox sign attached to a chest.",
                "&8Wähle ein gültiges Schild, das an einer Truhe befestigt ist.",
                "&8Selecciona un letrero válido unido a un cofre.",
                "&8Sélectionnez un panneau valide attaché à un coffre.",
                "&8Välj en giltig skylt som sitter på en kista.",
                "&8选择一个连接到箱子的有效牌子。",
                "&8Clicca per continuare.",
                "&8クリックして続行します。",
                "&8계속하려면 클릭하세요.",
                "&8Klik om door te gaan.",
                "&8Kliknij, aby kontynuować.",
                "&8Нажмите, чтобы продолжить.",
                "&8Натисніть, щоб продовжити.",
                "&8點擊以繼續。"
        ) || changed;
        return changed;
    }

    /**
     * First replaces the help command line if it still uses the old convert syntax, then swaps the
     * description when it equals a listed old text.
     */
    private static boolean applyVersion8AdminConvertCommandLanguageUpgrade(YamlConfiguration currentConfig,
                                                                           YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateAdminConvertCommandIfUsingOldSyntax(currentConfig, defaultConfig) || changed;
        changed = updateMessageIfStillAnyOldDefault(
                currentConfig,
                defaultConfig,
                "messages.help-desc-admin-convert",
                "&7Converts MailboxGUI storage between YAML, SQLite, and MySQL.",
                "&7Konvertiert den MailboxGUI-Speicher zwischen YAML, SQLite und MySQL.",
                "&7Convierte el almacenamiento de MailboxGUI entre YAML, SQLite y MySQL.",
                "&7Convertit le stockage de MailboxGUI entre YAML, SQLite et MySQL.",
                "&7Converte l’archiviazione di MailboxGUI tra YAML, SQLite e MySQL.",
                "&7MailboxGUI の保存方式を YAML、SQLite、MySQL の間で変換します。",
                "&7MailboxGUI 저장 방식을 YAML, SQLite, MySQL 간에 변환합니다.",
                "&7Converteert MailboxGUI-opslag tussen YAML, SQLite en MySQL.",
                "&7Konwertuje magazyn MailboxGUI między YAML, SQLite i MySQL.",
                "&7Преобразует хранилище MailboxGUI между YAML, SQLite и MySQL.",
                "&7Konverterar MailboxGUI-lagring mellan YAML, SQLite och MySQL.",
                "&7Перетворює сховище MailboxGUI між YAML, SQLite і MySQL.",
                "&7在 YAML、SQLite 和 MySQL 之间转换 MailboxGUI 存储。",
                "&7在 YAML、SQLite 和 MySQL 之間轉換 MailboxGUI 儲存。"
        ) || changed;
        return changed;
    }

    /**
     * Old English texts for scheduled-mail info lines and admin send results, each replaced only
     * on an exact normalized match.
     */
    private static boolean applyVersion28CommandResultLanguageUpgrade(YamlConfiguration currentConfig,
                                                                      YamlConfiguration defaultConfig) {
        boolean changed = false;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.scheduledmail-info-last-delivered",
                "&7Last Delivered: &f%value%"
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.scheduledmail-info-last-queued",
                "&7Last Queued: &f%value%"
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.scheduledmail-info-last-failed",
                "&7Last Failed: &f%value%"
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.adminsend-result-null",
                "&cMailboxGUI send failed: no result was returned."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.adminsend-result-summary-success",
                "&aMailboxGUI send complete: %delivered% delivered, %queued% queued, %failed% failed."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.adminsend-result-summary-warning",
                "&eMailboxGUI send complete: %delivered% delivered, %queued% queued, %failed% failed."
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.adminsend-result-request",
                "Request"
        ) || changed;
        changed = updateMessageIfStillOldDefault(
                currentConfig,
                defaultConfig,
                "messages.adminsend-result-more-failures",
                "&c...and %count% more failure(s)."
        ) || changed;
        return changed;
    }

    /**
     * Replaces values that still carry English click wording in a locale whose default has none,
     * on the listed keys. For example, a file value "&aRight-click to take" is replaced when the
     * locale default contains no click token, while a value without such a token is left as is.
     */
    private static boolean applyVersion29ClickActionLanguageUpgrade(YamlConfiguration currentConfig,
                                                                    YamlConfiguration defaultConfig) {
        String[] keys = {
                "messages.registration-prompt", "messages.unregister-prompt",
                "messages.invalid-mailbox-block", "messages.postoffice-selector-set-prompt",
                "messages.postoffice-selector-remove-prompt", "messages.book-letter-prompt-title",
                "messages.book-letter-title-invalid", "messages.book-letter-draft-opened",
                "messages.book-letter-progress-saved", "messages.package-compose-opened",
                "messages.package-compose-opened-no-cod",
                "messages.package-experience-compose-item-lore-2",
                "messages.package-experience-lore-3",
                "messages.admin-sendmail-book-letter-title-invalid",
                "messages.admin-sendmail-book-letter-draft-opened",
                "messages.admin-sendmail-book-letter-progress-saved",
                "messages.admin-sendmail-package-opened",
                "messages.admin-sendmail-package-opened-no-cod",
                "messages.admin-sendmail-package-selected-opened",
                "messages.admin-sendmail-package-selected-opened-no-cod",
                "messages.admin-unregister-prompt", "messages.admin-register-prompt",
                "messages.admin-npc-add-prompt", "messages.admin-npc-remove-prompt",
                "messages.guide-public-npc-line-1", "messages.guide-personal-step-5",
                "messages.item-admin-inbox-lore-remove",
                "messages.item-admin-inbox-letter-delete-lore",
                "messages.item-admin-inbox-money-delete-lore",
                "messages.item-admin-inbox-money-take-lore",
                "messages.item-book-letter-lore-read", "messages.item-book-letter-lore-reply",
                "messages.item-letter-lore-delete", "messages.item-letter-lore-take",
                "messages.item-letter-lore-reply", "messages.package-item-open-lore",
                "messages.package-item-preview-lore", "messages.item-money-lore-claim",
                "messages.gui-inbox-compose-lore-2", "messages.gui-inbox-filter-click-lore",
                "messages.gui-inbox-filter-select-lore", "messages.gui-target-type-name-lore-1",
                "messages.gui-target-type-name-admin-lore-1",
                "messages.gui-target-filter-online-lore-2",
                "messages.gui-target-filter-all-lore-2",
                "messages.gui-target-filter-offline-lore-2", "messages.package-confirm-lore-1",
                "messages.package-cancel-lore-1", "messages.package-preview-accept-lore-1",
                "messages.package-cod-off-lore-1", "messages.package-cod-enabled-lore-2",
                "messages.restricted-package-placeholder-click",
                "messages.gui-admin-package-cod-payment-return-lore-3",
                "messages.gui-admin-package-cod-declined-return-lore-3",
                "messages.gui-admin-npc-set-lore-2", "messages.gui-admin-npc-remove-lore-2",
                "messages.gui-admin-package-experience-lore-3",
                "messages.gui-admin-inbox-package-edit-lore",
                "messages.gui-admin-inbox-package-view-lore",
                "messages.gui-player-unregister-selection-lore-1",
                "messages.gui-player-mailbox-manage-entry-remove",
                "messages.gui-admin-registered-detail-mailbox-lore-remove",
                "messages.gui-admin-postoffice-mailbox-list-lore-2",
                "messages.gui-admin-postoffice-mailbox-entry-lore-remove",
                "messages.gui-common-close-lore-1"
        };
        boolean changed = false;
        for (String key : keys) {
            // Keys missing on either side are skipped; this step never adds keys.
            if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object defaultValue = defaultConfig.get(key);
            if (valuesMatch(currentValue, defaultValue)) {
                continue;
            }
            String currentText = String.valueOf(currentValue);
            String defaultText = String.valueOf(defaultValue);
            // If the default also contains a click token, the value stays, so an English file
            // whose default reads "Right-click ..." is not rewritten by this check.
            if (containsEnglishClickToken(currentText) && !containsEnglishClickToken(defaultText)) {
                currentConfig.set(key, defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Same approach as the click step, keyed on English mail labels such as "From:" or "Amount:"
     * that the locale default does not contain.
     */
    private static boolean applyVersion30MailLabelLanguageUpgrade(YamlConfiguration currentConfig,
                                                                  YamlConfiguration defaultConfig) {
        String[] keys = {
                "messages.scheduledmail-info-from", "messages.admin-update-release-title",
                "messages.item-letter-lore-from", "messages.item-letter-lore-from-admin",
                "messages.item-book-letter-title-lore", "messages.item-mail-lore-sent-at",
                "messages.package-item-from-lore", "messages.package-item-size-lore",
                "messages.item-money-lore-from", "messages.item-money-lore-from-admin",
                "messages.item-money-lore-amount", "messages.gui-inbox-current-filter",
                "messages.gui-inbox-filter-by-date", "messages.gui-inbox-filter-by-type",
                "messages.gui-inbox-filter-by-expiration",
                "messages.gui-inbox-filter-admin-mail",
                "messages.restricted-package-placeholder-reason",
                "messages.restricted-package-placeholder-origin",
                "messages.restricted-package-placeholder-contents",
                "messages.restricted-package-placeholder-created-with",
                "messages.gui-admin-package-view-info-target",
                "messages.gui-admin-package-view-info-sender",
                "messages.gui-admin-package-view-info-sent",
                "messages.gui-admin-package-view-info-type",
                "messages.gui-admin-package-view-info-experience",
                "messages.gui-admin-package-view-info-expiration",
                "messages.gui-admin-package-view-info-return",
                "messages.gui-admin-registered-target-filter-mailboxes-name",
                "messages.gui-admin-registered-target-filter-all-name"
        };
        boolean changed = false;
        for (String key : keys) {
            if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object defaultValue = defaultConfig.get(key);
            if (valuesMatch(currentValue, defaultValue)) {
                continue;
            }
            String currentText = String.valueOf(currentValue);
            String defaultText = String.valueOf(defaultValue);
            if (containsEnglishMailLabel(currentText) && !containsEnglishMailLabel(defaultText)) {
                currentConfig.set(key, defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Same approach for the mail-alert tag, click phrasing and English failure messages found by
     * containsNotificationOrClickCleanupToken.
     */
    private static boolean applyVersion33NotificationAndClickCleanup(YamlConfiguration currentConfig,
                                                                     YamlConfiguration defaultConfig) {
        String[] keys = {
                "messages.mail-alert-online-player", "messages.mail-alert-online-admin",
                "messages.mail-alert-login-simple",
                "messages.item-admin-inbox-money-take-lore", "messages.item-book-letter-lore-reply",
                "messages.item-letter-lore-take", "messages.scheduledmail-save-failed",
                "messages.itemtemplate-save-failed", "messages.itemtemplate-delete-failed",
                "messages.admin-update-download-failed", "messages.registration-prompt",
                "messages.unregister-prompt", "messages.postoffice-selector-set-prompt",
                "messages.postoffice-selector-remove-prompt", "messages.book-letter-draft-opened",
                "messages.admin-sendmail-book-letter-draft-opened",
                "messages.admin-unregister-prompt", "messages.admin-npc-add-prompt",
                "messages.admin-npc-remove-prompt", "messages.gui-admin-npc-set-lore-2",
                "messages.gui-admin-npc-remove-lore-2"
        };
        boolean changed = false;
        for (String key : keys) {
            if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object defaultValue = defaultConfig.get(key);
            if (valuesMatch(currentValue, defaultValue)) {
                continue;
            }
            String currentText = String.valueOf(currentValue);
            String defaultText = String.valueOf(defaultValue);
            if (containsNotificationOrClickCleanupToken(currentText) && !containsNotificationOrClickCleanupToken(defaultText)) {
                currentConfig.set(key, defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Exact old English texts for the expiration suffix and each singular and plural time unit;
     * each one is swapped only while the file still holds it.
     */
    private static boolean applyVersion37ExpirationNotificationLanguageUpgrade(YamlConfiguration currentConfig,
                                                                               YamlConfiguration defaultConfig) {
        String[][] oldDefaults = {
                {"messages.mail-alert-expiration-suffix", " &eExpires in &f%time%&e."},
                {"messages.mail-alert-expiration-day-singular", "%amount% Day"},
                {"messages.mail-alert-expiration-day-plural", "%amount% Days"},
                {"messages.mail-alert-expiration-hour-singular", "%amount% Hour"},
                {"messages.mail-alert-expiration-hour-plural", "%amount% Hours"},
                {"messages.mail-alert-expiration-minute-singular", "%amount% Minute"},
                {"messages.mail-alert-expiration-minute-plural", "%amount% Minutes"},
                {"messages.mail-alert-expiration-second-singular", "%amount% Second"},
                {"messages.mail-alert-expiration-second-plural", "%amount% Seconds"}
        };
        boolean changed = false;
        for (String[] oldDefault : oldDefaults) {
            changed = updateMessageIfStillOldDefault(currentConfig, defaultConfig,
                    oldDefault[0], oldDefault[1]) || changed;
        }
        return changed;
    }

    /**
     * Two passes: values still equal to the listed old texts are swapped on any version, then a
     * file below version 15 gets all four keys forced to the current default even if edited. Owner
     * text forced away here is put back later in upgrade() unless it matched a stock reference.
     */
    private static boolean applyVersion15MailboxGuideStyleLanguageUpgrade(YamlConfiguration currentConfig,
                                                                          YamlConfiguration defaultConfig) {
        String[] changedKeys = {
                "messages.help-desc-guide",
                "messages.guide-personal-step-2",
                "messages.guide-personal-step-3",
                "messages.guide-personal-step-5"
        };
        String[][] oldDefaults = {
                {"messages.help-desc-guide", "&7Shows how to access mail and create a chest or barrel mailbox."},
                {"messages.guide-personal-step-2", "&72. Place a single chest or barrel on top."},
                {"messages.guide-personal-step-3", "&73. Attach a sign to the front of the chest/barrel."},
                {"messages.guide-personal-step-5", "&75. Click the sign or chest/barrel when prompted."}
        };
        boolean changed = false;
        for (String[] oldDefault : oldDefaults) {
            changed = updateMessageIfStillOldDefault(currentConfig, defaultConfig, oldDefault[0], oldDefault[1]) || changed;
        }
        // Reads the file-version the file came with, because upgrade() writes the new version only
        // after this step.
        if (currentConfig.getInt("file-version", 0) < 15) {
            for (String key : changedKeys) {
                changed = updateMessageFromDefault(currentConfig, defaultConfig, key) || changed;
            }
        }
        return changed;
    }

    /**
     * Forces the current default onto the listed admin post-office and NPC keys for any file below
     * version 16; a file already at 16 or above returns at once. As with version 15,
     * retainCustomMessageValues later restores owner text that was not stock.
     */
    private static boolean applyVersion16PublicMailAccessLanguageUpgrade(YamlConfiguration currentConfig,
                                                                         YamlConfiguration defaultConfig) {
        if (currentConfig.getInt("file-version", 0) >= 16) {
            return false;
        }
        String[] changedKeys = {
                "messages.gui-admin-tools-npc-name",
                "messages.gui-admin-tools-npc-lore-1",
                "messages.gui-admin-tools-npc-lore-2",
                "messages.gui-admin-tools-postoffice-name",
                "messages.gui-admin-tools-postoffice-lore-1",
                "messages.gui-admin-tools-postoffice-lore-2",
                "messages.gui-admin-npc-title",
                "messages.gui-admin-npc-set-name",
                "messages.gui-admin-npc-set-lore-1",
                "messages.gui-admin-npc-set-lore-2",
                "messages.gui-admin-npc-remove-name",
                "messages.gui-admin-npc-remove-lore-1",
                "messages.gui-admin-npc-remove-lore-2",
                "messages.gui-admin-postoffice-title",
                "messages.gui-admin-postoffice-mailboxes-name",
                "messages.gui-admin-postoffice-mailboxes-lore-1",
                "messages.gui-admin-postoffice-mailboxes-lore-2",
                "messages.gui-admin-postoffice-npc-name",
                "messages.gui-admin-postoffice-npc-lore-1",
                "messages.gui-admin-postoffice-npc-lore-2",
                "messages.gui-admin-postoffice-mailbox-title",
                "messages.gui-admin-postoffice-mailbox-set-name",
                "messages.gui-admin-postoffice-mailbox-set-lore-1",
                "messages.gui-admin-postoffice-mailbox-set-lore-2",
                "messages.gui-admin-postoffice-mailbox-remove-name",
                "messages.gui-admin-postoffice-mailbox-remove-lore-1",
                "messages.gui-admin-postoffice-mailbox-remove-lore-2",
                "messages.gui-admin-postoffice-mailbox-list-name",
                "messages.gui-admin-postoffice-mailbox-list-lore-1",
                "messages.gui-admin-postoffice-mailbox-list-lore-2",
                "messages.gui-admin-postoffice-mailbox-list-title",
                "messages.gui-admin-postoffice-mailbox-entry-name",
                "messages.gui-admin-postoffice-mailbox-entry-lore-1",
                "messages.gui-admin-postoffice-mailbox-entry-lore-remove"
        };
        boolean changed = false;
        for (String key : changedKeys) {
            changed = updateMessageFromDefault(currentConfig, defaultConfig, key) || changed;
        }
        return changed;
    }

    /**
     * Unconditional refresh of one key. It does nothing if either side lacks the key or the values
     * already match after normalization, and it never adds a key.
     */
    private static boolean updateMessageFromDefault(YamlConfiguration currentConfig, YamlConfiguration defaultConfig, String key) {
        if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
            return false;
        }
        Object currentValue = currentConfig.get(key);
        Object defaultValue = defaultConfig.get(key);
        if (valuesMatch(currentValue, defaultValue)) {
            return false;
        }
        currentConfig.set(key, defaultValue);
        return true;
    }

    /**
     * Replaces the admin convert help line only when it still contains the old syntax string
     * tested below, whatever else the owner changed in that line.
     */
    private static boolean updateAdminConvertCommandIfUsingOldSyntax(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        String key = "messages.help-command-admin-convert";
        if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
            return false;
        }

        Object currentValue = currentConfig.get(key);
        Object newDefaultValue = defaultConfig.get(key);
        if (valuesMatch(currentValue, newDefaultValue)) {
            return false;
        }

        String currentText = String.valueOf(currentValue);
        if (!currentText.contains("convert <YAML|SQLITE|MYSQL> to <YAML|SQLITE|MYSQL>")) {
            return false;
        }

        currentConfig.set(key, newDefaultValue);
        return true;
    }

    /**
     * Swaps in the new default only when the file holds exactly the old default after
     * normalization. For example, "&7Last Queued: &f%value%  " matches "&7Last Queued: &f%value%"
     * after trimming, so it is replaced, while "&7Queued: %value%" is kept.
     */
    private static boolean updateMessageIfStillOldDefault(YamlConfiguration currentConfig, YamlConfiguration defaultConfig, String key, String oldDefaultValue) {
        if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
            return false;
        }
        Object currentValue = currentConfig.get(key);
        Object newDefaultValue = defaultConfig.get(key);
        if (!valuesMatch(currentValue, oldDefaultValue)) {
            return false;
        }
        if (valuesMatch(currentValue, newDefaultValue)) {
            return false;
        }
        // Keep the organized bundled language file wording for updated default messages.
        currentConfig.set(key, newDefaultValue);
        return true;
    }

    /**
     * Checks the current default first, so a value already up to date returns false without
     * scanning the list; otherwise the first matching old text triggers the swap.
     */
    private static boolean updateMessageIfStillAnyOldDefault(YamlConfiguration currentConfig,
                                                             YamlConfiguration defaultConfig,
                                                             String key,
                                                             String... oldDefaultValues) {
        if (!currentConfig.contains(key) || !defaultConfig.contains(key)) {
            return false;
        }
        Object currentValue = currentConfig.get(key);
        Object newDefaultValue = defaultConfig.get(key);
        if (valuesMatch(currentValue, newDefaultValue)) {
            return false;
        }
        for (String oldDefaultValue : oldDefaultValues) {
            if (valuesMatch(currentValue, oldDefaultValue)) {
                // Keep the organized bundled language file wording for updated default messages.
                currentConfig.set(key, newDefaultValue);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes keys the current defaults dropped, but only where the file still holds the
     * snapshot's value after normalization; an edited obsolete key stays. The null guard lets
     * callers pass a missing snapshot.
     */
    private static boolean removeObsoleteLegacyDefaults(YamlConfiguration currentConfig, YamlConfiguration defaultConfig,
                                                        YamlConfiguration legacyConfig) {
        boolean changed = false;
        if (legacyConfig == null) {
            return false;
        }
        for (String key : legacyConfig.getKeys(true)) {
            if (isSection(legacyConfig, key) || "file-version".equals(key) || defaultConfig.contains(key) || !currentConfig.contains(key)) {
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object legacyValue = legacyConfig.get(key);
            if (valuesMatch(currentValue, legacyValue)) {
                currentConfig.set(key, null);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Fills each leaf path the defaults have and the file lacks; existing values, empty strings
     * included, are left. contains() is also true where the file has a section, so a section there
     * is not overwritten by a default leaf.
     */
    static boolean addMissingDefaultValues(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        boolean changed = false;
        for (String key : defaultConfig.getKeys(true)) {
            if (isSection(defaultConfig, key) || currentConfig.contains(key)) {
                continue;
            }
            currentConfig.set(key, defaultConfig.get(key));
            changed = true;
        }
        return changed;
    }

    /**
     * Collects every comment line from all references plus the defaults' header and key comments
     * as the stock set, then rebuilds the header and each default key's comments with
     * organizedComments. Owner lines absent from the stock set survive; stock lines not in the
     * current defaults drop out. The footer is not rebuilt here.
     */
    static boolean refreshStockComments(YamlConfiguration current, YamlConfiguration defaults,
                                        List<YamlConfiguration> references) {
        Set<String> stock = new LinkedHashSet<>();
        for (YamlConfiguration reference : references) {
            if (reference == null) {
                continue;
            }
            // Header, footer and per-key comments of each reference all feed the same set, so a
            // line that was once stock anywhere counts as stock everywhere.
            stock.addAll(reference.options().getHeader());
            stock.addAll(reference.options().getFooter());
            for (String key : reference.getKeys(true)) {
                stock.addAll(reference.getComments(key));
            }
        }
        stock.addAll(defaults.options().getHeader());
        for (String key : defaults.getKeys(true)) {
            stock.addAll(defaults.getComments(key));
        }
        boolean changed = false;
        List<String> header = organizedComments(current.options().getHeader(),
                defaults.options().getHeader(), stock);
        if (!header.equals(current.options().getHeader())) {
            current.options().setHeader(header);
            changed = true;
        }
        // Only paths present in the defaults get their comments rebuilt; comments on owner-only
        // keys are left as they are.
        for (String key : defaults.getKeys(true)) {
            List<String> comments = organizedComments(current.getComments(key),
                    defaults.getComments(key), stock);
            if (!comments.equals(current.getComments(key))) {
                current.setComments(key, comments);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Starts from the default lines and appends the current lines that are non-blank, not stock
     * and not already present. For example, defaults ["A"] with current ["A", "mine", "", "old
     * stock"] gives ["A", "mine"].
     */
    private static List<String> organizedComments(List<String> current, List<String> defaults,
                                                  Set<String> stock) {
        List<String> merged = new ArrayList<>(defaults);
        for (String line : current) {
            if (line != null && !line.isBlank() && !stock.contains(line) && !merged.contains(line)) {
                merged.add(line);
            }
        }
        return merged;
    }

    /**
     * Renders the organized layout and writes it through the temp-file path; a render failure is
     * logged and reported as false so the caller falls back to a plain save.
     */
    private static boolean writeOrganizedTemplate(MailboxGUIPlugin plugin, File target,
                                                  YamlConfiguration current,
                                                  YamlConfiguration defaults) {
        try {
            return writeStringAtomically(plugin, target,
                    organizedTemplate(current, defaults).saveToString());
        } catch (org.bukkit.configuration.InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not render organized language template: "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Round-trips the defaults through saveToString and loadFromString with comment parsing on, so
     * the result starts with the bundled key order and comments. Current leaf values then
     * overwrite it, owner-only keys are added after the bundled ones, and current comments replace
     * the bundled ones key by key, which refreshStockComments has already merged.
     */
    static YamlConfiguration organizedTemplate(YamlConfiguration current,
                                               YamlConfiguration defaults)
            throws org.bukkit.configuration.InvalidConfigurationException {
        YamlConfiguration ordered = new YamlConfiguration();
        ordered.options().parseComments(true);
        ordered.loadFromString(defaults.saveToString());
        for (String key : current.getKeys(true)) {
            if (!isSection(current, key)) {
                ordered.set(key, current.get(key));
            }
            ordered.setComments(key, current.getComments(key));
            ordered.setInlineComments(key, current.getInlineComments(key));
            // For a string spanning several lines that has inline comments, those comments are
            // folded into the block comments above the key, skipping duplicates, and the inline
            // list is cleared.
            if (current.get(key) instanceof String text
                    && (text.contains("\n") || text.contains("\r"))
                    && !current.getInlineComments(key).isEmpty()) {
                List<String> comments = new ArrayList<>(current.getComments(key));
                for (String comment : current.getInlineComments(key)) {
                    if (!comments.contains(comment)) {
                        comments.add(comment);
                    }
                }
                ordered.setComments(key, comments);
                ordered.setInlineComments(key, List.of());
            }
        }
        // Header and footer come from the current file, whose header was already rebuilt by
        // refreshStockComments.
        ordered.options().setHeader(current.options().getHeader());
        ordered.options().setFooter(current.options().getFooter());
        return ordered;
    }

    private static boolean writeUsingDefaultTemplate(MailboxGUIPlugin plugin,
                                                     File targetFile,
                                                     String resourceName,
                                                     YamlConfiguration mergedConfig,
                                                     YamlConfiguration defaultConfig,
                                                     MailboxGUILocale locale) {
        InputStream inputStream = plugin.getResource(resourceName);
        if (inputStream == null) {
            return false;
        }

        Set<String> renderedKeys = new LinkedHashSet<>();
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher versionMatcher = ROOT_FILE_VERSION_PATTERN.matcher(line);
                if (versionMatcher.matches()) {
                    output.append("file-version: ").append(mergedConfig.getInt("file-version", CURRENT_LANGUAGE_FILE_VERSION)).append(System.lineSeparator());
                    renderedKeys.add("file-version");
                    continue;
                }

                Matcher messageMatcher = MESSAGE_STRING_PATTERN.matcher(line);
                if (messageMatcher.matches()) {
                    String key = "messages." + messageMatcher.group(2);
                    if (defaultConfig.contains(key) && mergedConfig.contains(key) && !isSection(defaultConfig, key)) {
                        output.append(messageMatcher.group(1))
                                .append(messageMatcher.group(2))
                                .append(": ")
                                .append(toYamlString(mergedConfig.get(key)))
                                .append(System.lineSeparator());
                        renderedKeys.add(key);
                        continue;
                    }
                }

                // Any other template line is copied unchanged.
                output.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to render language template " + resourceName + ".");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }

        appendExtraMessageKeys(output, mergedConfig, defaultConfig, renderedKeys, locale);
        return writeStringAtomically(plugin, targetFile, output.toString());
    }

    /**
     * Writes UTF-8 text to a sibling temp file and moves it over the target. Because the temp file
     * sits in the same folder, the move can be atomic on most file systems.
     */
    private static boolean writeStringAtomically(MailboxGUIPlugin plugin, File targetFile,
                                                 String output) {
        File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        try {
            Files.writeString(tempFile.toPath(), output, StandardCharsets.UTF_8);
            moveReplacing(tempFile.toPath(), targetFile.toPath());
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write upgraded language file " + targetFile.getName() + ".");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        } finally {
            // After a successful move the temp file no longer exists and this is a no-op; after a
            // failure it removes the partial file. Errors while deleting are ignored so they
            // cannot mask the result.
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Fallback writer: same temp-file and move steps, but the text comes from
     * YamlConfiguration.save.
     */
    private static boolean saveYamlAtomically(MailboxGUIPlugin plugin, YamlConfiguration config, File targetFile, String fileName) {
        File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");

        try {
            config.save(tempFile);
            moveReplacing(tempFile.toPath(), targetFile.toPath());
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save upgraded language file " + fileName + ".");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        } finally {
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tries an atomic replace first, then falls back to a plain replacing move when the file
     * system does not support atomic moves; other I/O errors reach the caller.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void appendExtraMessageKeys(StringBuilder output, YamlConfiguration mergedConfig, YamlConfiguration defaultConfig, Set<String> renderedKeys, MailboxGUILocale locale) {
        boolean wroteHeader = false;
        for (String key : mergedConfig.getKeys(true)) {
            if (renderedKeys.contains(key) || isSection(mergedConfig, key)) {
                continue;
            }
            if (!key.startsWith("messages.") || defaultConfig.contains(key)) {
                continue;
            }
            if (!wroteHeader) {
                output.append(System.lineSeparator());
                output.append("  # ============================================================").append(System.lineSeparator());
                output.append("  # ").append(getCustomExtraHeader(locale)).append(System.lineSeparator());
                output.append("  # ============================================================").append(System.lineSeparator());
                wroteHeader = true;
            }
            String shortKey = key.substring("messages.".length());
            output.append("  ")
                    .append(shortKey)
                    .append(": ")
                    .append(toYamlString(mergedConfig.get(key)))
                    .append(System.lineSeparator());
        }
    }

    private static String getCustomExtraHeader(MailboxGUILocale locale) {
        return switch (locale) {
            case GERMAN -> "Benutzerdefiniert / Zusätzlich";
            case SPANISH -> "Personalizado / Extra";
            case FRENCH -> "Personnalisé / Supplémentaire";
            case SWEDISH -> "Anpassat / Extra";
            case DUTCH -> "Aangepast / Extra";
            case ITALIAN -> "Personalizzato / Extra";
            case JAPANESE -> "カスタム / 追加";
            case KOREAN -> "사용자 지정 / 추가";
            case POLISH -> "Niestandardowe / Dodatkowe";
            case PORTUGUESE_BRAZIL -> "Personalizado / Adicional";
            case RUSSIAN -> "Пользовательское / Дополнительно";
            case UKRAINIAN -> "Користувацьке / Додаткове";
            case CHINESE_SIMPLIFIED -> "自定义 / 额外";
            case CHINESE_TRADITIONAL -> "自訂 / 額外";
            case CHINESE_HONG_KONG -> "自訂 / 額外";
            case ENGLISH -> "Custom / Extra";
        };
    }

    /**
     * Comment parsing is enabled so header, footer and key comments survive for
     * refreshStockComments and organizedTemplate. Unlike the resource loaders, the file is parsed
     * as it is, without passing through YamlTextSanitizer.
     */
    private static YamlConfiguration loadFile(MailboxGUIPlugin plugin, File file, String resourceName) {
        YamlConfiguration config = new YamlConfiguration();
        config.options().parseComments(true);
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe(
                    "Failed to load language file " + resourceName
                            + ". Keeping the owner's file unchanged."
            );
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resets a messages key to the locale default in two cases: a non-English file holds the exact
     * English stock text, or the default has prose while the file value has none. Keys come from
     * the defaults' direct messages children only.
     */
    private static boolean repairCopiedEnglishDefaults(MailboxGUIPlugin plugin, MailboxGUILocale locale,
                                                       YamlConfiguration current, YamlConfiguration defaults) {
        YamlConfiguration english = loadResource(plugin, "language/messages_en.yml");
        if (english == null) {
            return false;
        }
        ConfigurationSection messages = defaults.getConfigurationSection("messages");
        if (messages == null) {
            return false;
        }
        boolean changed = false;
        for (String key : messages.getKeys(false)) {
            String path = "messages." + key;
            Object existing = current.get(path);
            Object replacement = defaults.get(path);
            // Exact equality with the English file's value is the sign of a copied English line;
            // the English locale itself is excluded.
            boolean copiedEnglish = locale != MailboxGUILocale.ENGLISH
                    && Objects.equals(existing, english.get(path)) && !Objects.equals(existing, replacement);
            // Colour codes like &a, %placeholders% and {braces} are stripped before looking for
            // letters. For example, a file value "&7%value%" leaves no letters, while the default
            // "&7Last: %value%" leaves "Last: ", so the value is replaced. Non-string values are
            // never treated as missing prose.
            boolean missingProse = existing instanceof String existingText
                    && replacement instanceof String replacementText && replacementText
                    .replaceAll("&[0-9a-fk-or]|%[^%]+%|\\{[^}]+\\}", "").codePoints()
                    .anyMatch(Character::isLetter) && !existingText.replaceAll(
                    "&[0-9a-fk-or]|%[^%]+%|\\{[^}]+\\}", "").codePoints()
                    .anyMatch(Character::isLetter);
            if (copiedEnglish || missingProse) {
                current.set(path, replacement);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Loader for required resources: a missing resource is logged as a warning and returns null,
     * and callers stop for that locale. Raw text passes through YamlTextSanitizer before parsing,
     * with comments kept.
     */
    private static YamlConfiguration loadResource(MailboxGUIPlugin plugin, String resourceName) {
        InputStream inputStream = plugin.getResource(resourceName);
        if (inputStream == null) {
            plugin.getLogger().warning("Missing bundled language resource: " + resourceName);
            return null;
        }

        try (inputStream) {
            String raw = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            YamlConfiguration config = new YamlConfiguration();
            config.options().parseComments(true);
            config.loadFromString(sanitized);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not load bundled language resource: " + resourceName);
            plugin.getLogger().warning("Reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same parsing as loadResource, but a missing resource returns null silently, since many
     * snapshots exist only for some locales; a resource that fails to parse still logs a warning.
     */
    private static YamlConfiguration loadOptionalResource(MailboxGUIPlugin plugin, String resourceName) {
        InputStream inputStream = plugin.getResource(resourceName);
        if (inputStream == null) {
            return null;
        }

        try (inputStream) {
            String raw = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            YamlConfiguration config = new YamlConfiguration();
            config.options().parseComments(true);
            config.loadFromString(sanitized);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not load optional bundled language resource: " + resourceName);
            plugin.getLogger().warning("Reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the proposed path if free, otherwise the first free sibling with -2, -3 and so on
     * before the extension. For example, "name.yml" becomes "name-2.yml", then "name-3.yml"; a
     * name without a dot gets the suffix at the end, and "a.b.yml" splits at the last dot into
     * "a.b" and ".yml".
     */
    static java.nio.file.Path availableBackupPath(java.nio.file.Path proposed) {
        java.nio.file.Path candidate = proposed;
        String name = proposed.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        int suffix = 2;
        while (java.nio.file.Files.exists(candidate)) {
            candidate = proposed.resolveSibling(base + "-" + suffix + extension);
            suffix++;
        }
        return candidate;
    }

    /**
     * Copies the file to the language backup folder under a name with the old version and a
     * timestamp. For example, "messages_en.yml" at version 7 becomes
     * "messages_en.backup-v7-<timestamp>.yml", and version 0 or below becomes "backup-vlegacy".
     */
    private static boolean backupExistingFile(MailboxGUIPlugin plugin, File targetFile, String fileName, int currentVersion) {
        String timestamp = LocalDateTime.now().format(BACKUP_FORMAT);
        String safeVersion = currentVersion <= 0 ? "legacy" : String.valueOf(currentVersion);
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

        File backupFolder = BackupMaintenance.getBackupFolder(plugin, "language");
        File backupFile = new File(backupFolder, baseName + ".backup-v" + safeVersion + "-" + timestamp + extension);

        try {
            if (!backupFolder.exists() && !backupFolder.mkdirs()) {
                plugin.getLogger().severe("Failed to create language backup folder: " + backupFolder.getPath());
                return false;
            }
            // Files.copy without REPLACE_EXISTING fails on an existing target, so
            // availableBackupPath picks a free name and earlier backups are never overwritten.
            Files.copy(targetFile.toPath(), availableBackupPath(backupFile.toPath()));
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to back up language file " + fileName + ".");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * Strings are compared after normalizeValue; other types, such as numbers or lists, use plain
     * equals.
     */
    private static boolean valuesMatch(Object first, Object second) {
        return Objects.equals(normalizeValue(first), normalizeValue(second));
    }

    /**
     * find() matches anywhere in the text; null is treated as containing no token.
     */
    private static boolean containsEnglishClickToken(String value) {
        return value != null && ENGLISH_CLICK_TOKEN_PATTERN.matcher(value).find();
    }

    private static boolean containsEnglishMailLabel(String value) {
        return value != null && ENGLISH_MAIL_LABEL_PATTERN.matcher(value).find();
    }

    /**
     * "[New Mail]" is matched case-sensitively on the original text, the rest on a lower-cased
     * copy using Locale.ROOT so that case conversion does not depend on the server's default
     * locale. "-click" already covers "right-click" and "left-click".
     */
    private static boolean containsNotificationOrClickCleanupToken(String value) {
        if (value == null) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return value.contains("[New Mail]")
                || lower.contains("-click")
                || lower.contains("right-click")
                || lower.contains("left-click")
                || lower.contains("failed to save")
                || lower.contains("failed to delete")
                || lower.contains("update download failed");
    }

    /**
     * Turns CRLF into LF and trims, so line endings and surrounding whitespace do not count as
     * edits; non-strings pass through unchanged.
     */
    private static Object normalizeValue(Object value) {
        if (value instanceof String string) {
            return string.replace("\r\n", "\n").trim();
        }
        return value;
    }

    /**
     * A path that holds a nested section rather than a leaf value; a missing path gives false.
     */
    private static boolean isSection(YamlConfiguration config, String key) {
        Object value = config.get(key);
        return value instanceof ConfigurationSection;
    }

    /**
     * Renders a value as a double-quoted YAML scalar, with null becoming an empty string.
     * Backslash is escaped first so the escapes added afterwards are not doubled. For example, the
     * text a"b followed by a line break and c becomes "a\"b\nc", with the line break written as
     * the two characters \n.
     */
    static String toYamlString(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        text = text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t")
                .replace("\u0085", "\\N")
                .replace("\u2028", "\\L")
                .replace("\u2029", "\\P");
        return "\"" + text + "\"";
    }
}
