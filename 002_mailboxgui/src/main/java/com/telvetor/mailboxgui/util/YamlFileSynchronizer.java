/*
 * Keeps a plugin's YAML files on disk in step with the copies bundled in the jar, without losing
 * the user's own settings. synchronize first loads the installed file and the bundled default, and
 * stops if the installed version is newer than the bundled one or cannot be read. It then runs a
 * chain of key and comment migrations on the installed config and copies the installed values into
 * the bundled template, which becomes the output. The file is written only when something changed,
 * after a timestamped backup, through a temporary file and a move. gui.yml takes its own route:
 * retired filler entries are dropped, and explicit nulls from the raw text are put back at the
 * SnakeYAML node level.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlFileSynchronizer {

    /**
     * Second-level timestamp used in backup names; createTempFile adds a random part, so two
     * backups made in the same second still get different files.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * A listed key, and anything nested under it, is never carried into the merged output, and its
     * presence alone forces a save and an "obsolete keys" notice.
     */
    private static final String[] OBSOLETE_CONFIG_KEYS = new String[] {
            "letter.admin-server-name",
            "package.admin-server-name",
            "money.admin-server-name",
            "package.size-in-rows",
            "public-mailbox.mailboxes.renumber-after-remove"
    };

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private YamlFileSynchronizer() {
    }

    /**
     * Passes null so the version key is derived from the resource name.
     */
    public static void synchronize(MailboxGUIPlugin plugin, String resourceName) {
        synchronize(plugin, resourceName, null);
    }

    public static void synchronize(MailboxGUIPlugin plugin, String resourceName, String versionPath) {
        // With no explicit version path, the key comes from the file name, e.g. "language/en.yml"
        // gives "file-version"; unknown names give null, which turns off both the version guard
        // and version-change detection.
        if (versionPath == null || versionPath.isBlank()) {
            String versionKey = switch (resourceName.toLowerCase(java.util.Locale.ROOT)) {
                case "config.yml" -> "config-version";
                case "gui.yml" -> "gui-config-version";
                case "sounds.yml" -> "sounds-config-version";
                default -> resourceName.toLowerCase(java.util.Locale.ROOT).startsWith("language/") ? "file-version" : null;
            };
            versionPath = versionKey;
        }
        // gui.yml is left completely alone unless the loaded main config has
        // gui-customization.enabled true; a missing key counts as false.
        if ("gui.yml".equalsIgnoreCase(resourceName)
                && !plugin.getConfig().getBoolean("gui-customization.enabled", false)) {
            return;
        }
        File targetFile = new File(plugin.getDataFolder(), resourceName);
        // Both the data folder and any nested parent, such as the language folder, must exist
        // before saveResource or the later temp-file write can succeed.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("Could not create plugin data folder.");
            return;
        }
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().severe("Could not create parent folder for " + resourceName);
            return;
        }

        // A missing file simply gets the bundled copy, with no merge, backup or notice.
        if (!targetFile.exists()) {
            plugin.saveResource(resourceName, false);
            return;
        }

        YamlConfiguration currentConfig = new YamlConfiguration();
        currentConfig.options().parseComments(true);

        // Loaded before the installed file, so a missing or broken bundled resource throws
        // IllegalStateException out of synchronize instead of being logged.
        YamlConfiguration defaultConfig = loadDefaultConfiguration(plugin, resourceName);
        String currentGuiSource = null;
        try {
            // gui.yml is read as raw text so the same source can feed the null preservation step
            // and the later no-change comparison.
            if ("gui.yml".equalsIgnoreCase(resourceName)) {
                currentGuiSource = Files.readString(targetFile.toPath(), StandardCharsets.UTF_8);
                currentConfig.loadFromString(currentGuiSource);
            } else {
                currentConfig.load(targetFile);
            }
        } catch (IOException | InvalidConfigurationException e) {
            // A parse or read failure leaves the installed file untouched, and no backup is made.
            plugin.getLogger().severe("Failed to load " + resourceName + ". Keeping existing file.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return;
        }

        String currentVersion = getVersionValue(currentConfig, versionPath);
        String defaultVersion = getVersionValue(defaultConfig, versionPath);
        // Stops when the installed version is above the bundled one or is not a plain non-negative
        // integer, e.g. installed 13 against bundled 12.
        if (!canSynchronizeVersion(currentConfig, defaultConfig, versionPath)) {
            plugin.getLogger().warning("Skipped synchronization of " + resourceName
                    + ": future or unrecognized file version. Keeping existing file unchanged.");
            return;
        }
        // A missing or non-numeric version becomes 0, which makes the version 11-or-below sign
        // migration in migrateKnownAliases run.
        int currentVersionNumber = parseVersionNumber(currentVersion);
        // The bundled template is adjusted by the network bridge before merging, so whatever it
        // changes ends up in the output.
        if ("config.yml".equalsIgnoreCase(resourceName) && plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().customizeGuiConfigurationGuidance(defaultConfig);
        }

        // Migrations rewrite the installed config before the merge, so values are already under
        // their new paths; otherwise the old paths would be carried forward as unknown extra keys
        // by the merge's second pass.
        boolean publicMailboxSettingsChanged = migratePublicMailboxSettings(resourceName, currentConfig);
        boolean letterSettingsChanged = "config.yml".equalsIgnoreCase(resourceName) && migrateLetterSettings(currentConfig);
        boolean guiGuidanceChanged = mergeGuiCustomizationGuidance(resourceName, currentConfig, defaultConfig);
        // Has no change flag, so its edits reach disk only when another flag or the merge result
        // triggers a save.
        migrateKnownAliases(resourceName, currentConfig, currentVersionNumber);
        boolean publicAccessDynmapDefaultsChanged = migratePublicAccessDynmapDefaults(resourceName, currentConfig);
        boolean retiredGuiFillers = false;
        List<String> staticGuiFillers = List.of();
        // Retired filler entries are removed from both sides, so they are neither copied forward
        // from the user's file nor added back from the template.
        if ("gui.yml".equalsIgnoreCase(resourceName)) {
            staticGuiFillers = loadStaticFillerSlots(plugin);
            retiredGuiFillers = removeDeprecatedGuiFillers(currentConfig, staticGuiFillers);
            removeDeprecatedGuiFillers(defaultConfig, staticGuiFillers);
        }
        // Needs both a version path and a non-blank bundled version; e.g. installed "11" against
        // bundled "12" gives true. The comparison is on the string forms.
        boolean versionChanged = versionPath != null && !versionPath.isBlank()
                && !defaultVersion.isBlank()
                && !Objects.equals(currentVersion, defaultVersion);
        // After this call defaultConfig holds the merged result that will be written.
        MergeResult mergeResult = mergeCurrentValuesIntoDefaultTemplate(currentConfig, defaultConfig, versionPath);
        // gui.yml uses its own comment merge, which filters out retired filler guidance.
        if ("gui.yml".equalsIgnoreCase(resourceName)) {
            preserveGuiDocumentComments(currentConfig, defaultConfig);
        } else {
            preserveDocumentComments(currentConfig, defaultConfig);
        }

        String serializedGui = null;
        // For gui.yml the prepared text is what gets written; if it matches the original apart
        // from CRLF versus LF, nothing is saved, even when other change flags are set.
        if (currentGuiSource != null) {
            try {
                serializedGui = preserveExplicitGuiNulls(
                        currentGuiSource, defaultConfig.saveToString(), staticGuiFillers);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe(
                        "Could not preserve explicit gui.yml null settings. Keeping the existing file: "
                                + exception.getMessage());
                return;
            }
            if (serializedGui.replace("\r\n", "\n")
                    .equals(currentGuiSource.replace("\r\n", "\n"))) {
                return;
            }
        }
        // Any single flag is enough to rewrite the file; with none set, the installed file stays
        // byte-for-byte as it was.
        if (!versionChanged && !mergeResult.needsSave() && !publicAccessDynmapDefaultsChanged
                && !publicMailboxSettingsChanged && !letterSettingsChanged && !retiredGuiFillers
                && !guiGuidanceChanged) {
            return;
        }
        // The write is abandoned unless a copy of the current file was made first.
        if (!backupExistingFile(plugin, targetFile, resourceName, currentVersion)) {
            plugin.getLogger().severe("Keeping existing " + resourceName + " because a backup could not be created.");
            return;
        }

        // Startup notices are added only after the temp file has replaced the target.
        if (saveYamlAtomically(plugin, defaultConfig, targetFile, resourceName, serializedGui)) {
            if (retiredGuiFillers) {
                plugin.getLogger().warning("Removed deprecated filler overrides from gui.yml. " +
                        "Use icons.defaults.filler for all GUI filler items; original settings were backed up.");
            }
            if (versionChanged) {
                plugin.addStartupNotice("Synchronized " + resourceName + " from " + currentVersion
                        + " to " + defaultVersion + " while preserving existing settings.");
            } else {
                plugin.addStartupNotice("Synchronized " + resourceName
                        + " with missing bundled defaults while preserving existing settings.");
            }
            if (mergeResult.removedObsoleteKeys()) {
                plugin.addStartupNotice("Removed obsolete keys from " + resourceName + " during synchronization.");
            }
        }
    }

    /**
     * For config.yml, adds bundled comment lines above gui-customization that the user's comments
     * lack, after the user's own lines, and skips blank lines. Nothing is done when the user's
     * file has no gui-customization key. Returns whether any line was added, which alone is enough
     * to trigger a save.
     */
    static boolean mergeGuiCustomizationGuidance(String resource,
            YamlConfiguration current, YamlConfiguration defaults) {
        if (!"config.yml".equalsIgnoreCase(resource) || !current.contains("gui-customization")) {
            return false;
        }
        java.util.ArrayList<String> comments = new java.util.ArrayList<>(
                current.getComments("gui-customization"));
        boolean changed = false;
        for (String line : defaults.getComments("gui-customization")) {
            if (line != null && !line.isBlank() && !comments.contains(line)) {
                comments.add(line);
                changed = true;
            }
        }
        if (changed) {
            current.setComments("gui-customization", comments);
        }
        return changed;
    }

    /**
     * Removes only the menu and common filler branches, because no static slot list is given.
     */
    static boolean removeDeprecatedGuiFillers(YamlConfiguration config) {
        return removeDeprecatedGuiFillers(config, List.of());
    }

    /**
     * Removes icons.menus.<menu>.filler for each menu, icons.common.filler, and each listed static
     * slot path. Returns true if any of them existed.
     */
    static boolean removeDeprecatedGuiFillers(YamlConfiguration config, List<String> staticSlots) {
        boolean changed = false;
        ConfigurationSection menus = config.getConfigurationSection("icons.menus");
        if (menus != null) {
            // The keys are copied first because removing a branch changes the section being
            // iterated.
            for (String menu : List.copyOf(menus.getKeys(false))) {
                changed |= removeGuiBranch(config, "icons.menus." + menu + ".filler");
            }
        }
        changed |= removeGuiBranch(config, "icons.common.filler");
        // Each path from the caller is checked against the slot pattern again, so a stray entry
        // cannot remove other settings.
        for (String path : staticSlots) {
            if (isStaticFillerSlotPath(path)) {
                changed |= removeGuiBranch(config, path);
            }
        }
        return changed;
    }

    /**
     * Reads two manifests in order; a LinkedHashSet drops repeats while keeping first positions,
     * and a manifest that is missing contributes nothing.
     */
    private static List<String> loadStaticFillerSlots(MailboxGUIPlugin plugin) {
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        readStaticFillerSlots(plugin, "gui-static-filler-slots.txt", paths);
        readStaticFillerSlots(plugin, "premium/gui-static-filler-slots.txt", paths);
        return List.copyOf(paths);
    }

    private static void readStaticFillerSlots(MailboxGUIPlugin plugin, String resource, Set<String> paths) {
        // A missing resource returns quietly, so those slot overrides stay in gui.yml.
        java.io.InputStream stream = plugin.getResource(resource);
        if (stream == null) {
            return;
        }
        // try-with-resources closes the stream; on a read error nothing from that manifest is
        // added, so its slot overrides are kept, as the warning says.
        try (java.io.InputStream resourceStream = stream) {
            paths.addAll(parseStaticFillerSlots(
                    new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            plugin.getLogger().warning(
                    "Could not read GUI filler migration manifest; unverified slot overrides were preserved: "
                            + exception.getMessage());
        }
    }

    /**
     * Each line is trimmed and kept only if it is a slot path, e.g. "  icons.menus.main.slot-4 "
     * is kept while comment lines or "icons.menus.main.filler" are dropped; repeats are removed.
     */
    static List<String> parseStaticFillerSlots(String text) {
        return text.lines()
                .map(String::trim)
                .filter(YamlFileSynchronizer::isStaticFillerSlotPath)
                .distinct()
                .toList();
    }

    private static boolean isStaticFillerSlotPath(String path) {
        // Matches exactly one menu segment made of letters, digits, underscore or hyphen and a
        // numeric slot, e.g. icons.menus.inbox-2.slot-10, but not icons.menus.a.b.slot-1.
        return path != null && path.matches("icons\\.menus\\.[A-Za-z0-9_-]+\\.slot-[0-9]+");
    }

    /**
     * Parses both texts into SnakeYAML node trees with comments kept, collects each key in the
     * original whose value is tagged null, and writes that key and value into the merged tree at
     * the same path, unless the path lies under a retired filler or a listed static slot. The tree
     * is then serialized again. If either root is not a mapping, the merged text is returned
     * unchanged.
     */
    static String preserveExplicitGuiNulls(String original, String merged,
            List<String> staticFillers) {
        LoaderOptions loader = new LoaderOptions();
        enableYamlComments(loader);
        DumperOptions dumper = new DumperOptions();
        enableYamlComments(dumper);
        // The same loader and dumper options serve both composing and serializing, so comment
        // nodes survive the round trip.
        Yaml yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
        Node source = yaml.compose(new StringReader(original));
        Node target = yaml.compose(new StringReader(merged));
        if (!(source instanceof MappingNode sourceMap) || !(target instanceof MappingNode targetMap)) {
            return merged;
        }
        Map<List<String>, NodeTuple> nulls = new LinkedHashMap<>();
        collectGuiNulls(sourceMap, List.of(), nulls);
        for (Map.Entry<List<String>, NodeTuple> entry : nulls.entrySet()) {
            String path = String.join(".", entry.getKey());
            // e.g. icons.menus.main.filler.material and icons.common.filler count as retired;
            // icons.menus.main.slot-3 counts only if it, or a parent of the path, is in
            // staticFillers.
            boolean retired = path.equals("icons.common.filler")
                    || path.startsWith("icons.common.filler.")
                    || path.matches("icons\\.menus\\.[^.]+\\.filler(?:\\..*)?")
                    || staticFillers.stream().anyMatch(
                            slot -> path.equals(slot) || path.startsWith(slot + "."));
            if (!retired) {
                putGuiNull(targetMap, entry.getKey(), 0, entry.getValue());
            }
        }
        StringWriter output = new StringWriter();
        yaml.serialize(targetMap, output);
        return output.toString();
    }

    /**
     * setProcessComments is looked up at runtime; if the method is missing, the
     * IllegalStateException reaches the RuntimeException handler in synchronize, which keeps
     * gui.yml as it is.
     */
    private static void enableYamlComments(Object options) {
        try {
            options.getClass().getMethod("setProcessComments", boolean.class).invoke(options, true);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot preserve YAML comments on this runtime", exception);
        }
    }

    /**
     * Depth-first walk that records the full key path of each null-tagged value; non-scalar keys
     * are skipped, and only mappings are descended into, so nulls inside sequences are not
     * collected.
     */
    private static void collectGuiNulls(MappingNode mapping, List<String> parent,
            Map<List<String>, NodeTuple> nulls) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            ArrayList<String> path = new ArrayList<>(parent);
            path.add(key.getValue());
            Node value = tuple.getValueNode();
            if (Tag.NULL.equals(value.getTag())) {
                // The tuple is stored whole so its key node, with the comments attached to it, can
                // be reused when the null is put back.
                nulls.put(List.copyOf(path), tuple);
            } else if (value instanceof MappingNode child) {
                collectGuiNulls(child, path, nulls);
            }
        }
    }

    /**
     * Walks path one level per call, finding an existing entry by its scalar key text or appending
     * a new one at the end of the mapping. At the last level the original key node and null value
     * replace or add the entry. On the levels before it, an existing mapping is reused, while a
     * missing or non-mapping value becomes a new block mapping. E.g. path [icons, menus, main,
     * title] where icons.menus has no main appends main: {title: null}.
     */
    private static void putGuiNull(MappingNode mapping, List<String> path, int depth,
            NodeTuple original) {
        // Works on a copy and writes it back with setValue, so the mapping's value list is
        // replaced as a whole.
        ArrayList<NodeTuple> tuples = new ArrayList<>(mapping.getValue());
        int index = -1;
        for (int i = 0; i < tuples.size(); i++) {
            if (tuples.get(i).getKeyNode() instanceof ScalarNode key
                    && key.getValue().equals(path.get(depth))) {
                index = i;
                break;
            }
        }
        Node keyNode = index < 0 ? new ScalarNode(Tag.STR, path.get(depth), null, null,
                DumperOptions.ScalarStyle.PLAIN) : tuples.get(index).getKeyNode();
        // At the leaf the user's key node is used, so comments attached to it in the original file
        // come across too.
        if (depth + 1 == path.size()) {
            keyNode = original.getKeyNode();
        }
        Node replacement = original.getValueNode();
        if (depth + 1 < path.size()) {
            Node existing = index < 0 ? null : tuples.get(index).getValueNode();
            MappingNode child = existing instanceof MappingNode node ? node
                    : new MappingNode(Tag.MAP, new ArrayList<>(), DumperOptions.FlowStyle.BLOCK);
            putGuiNull(child, path, depth + 1, original);
            replacement = child;
        }
        NodeTuple tuple = new NodeTuple(keyNode, replacement);
        if (index < 0) {
            tuples.add(tuple);
        } else {
            tuples.set(index, tuple);
        }
        mapping.setValue(tuples);
    }

    /**
     * Clears block and inline comments on the branch and each descendant before removing the
     * value, and returns false when the path is absent.
     */
    private static boolean removeGuiBranch(YamlConfiguration config, String path) {
        if (!config.contains(path)) {
            return false;
        }
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section != null) {
            for (String child : List.copyOf(section.getKeys(true))) {
                config.setComments(path + "." + child, List.of());
                config.setInlineComments(path + "." + child, List.of());
            }
        }
        config.setComments(path, List.of());
        config.setInlineComments(path, List.of());
        config.set(path, null);
        return true;
    }

    /**
     * Appends user header, footer and gui-config-version comment lines that the bundled file
     * lacks, skipping retired filler guidance; blank lines are dropped only from the header. The
     * inline comment on the version key is taken from the user's file as it is.
     */
    static void preserveGuiDocumentComments(YamlConfiguration source, YamlConfiguration target) {
        ArrayList<String> header = new ArrayList<>(target.options().getHeader());
        for (String line : source.options().getHeader()) {
            if (line != null && !line.isBlank() && !isRetiredGuiComment(line) && !header.contains(line)) {
                header.add(line);
            }
        }
        target.options().setHeader(header);

        ArrayList<String> footer = new ArrayList<>(target.options().getFooter());
        for (String line : source.options().getFooter()) {
            if (line != null && !isRetiredGuiComment(line) && !footer.contains(line)) {
                footer.add(line);
            }
        }
        target.options().setFooter(footer);

        ArrayList<String> versionComments = new ArrayList<>(target.getComments("gui-config-version"));
        for (String line : source.getComments("gui-config-version")) {
            if (line != null && !isRetiredGuiComment(line) && !versionComments.contains(line)) {
                versionComments.add(line);
            }
        }
        target.setComments("gui-config-version", versionComments);
        target.setInlineComments("gui-config-version", source.getInlineComments("gui-config-version"));
    }

    /**
     * && binds tighter than ||, so a line must contain both "icons.menus." and ".filler" for the
     * second test; the fixed sentences are compared against the trimmed text.
     */
    private static boolean isRetiredGuiComment(String line) {
        String text = line.trim();
        return line.contains("icons.common.filler")
                || line.contains("icons.menus.") && line.contains(".filler")
                || Set.of(
                        "Every listed menu has default and filler entries.",
                        "Every listed menu has default and filler entries. Dynamic control entries use default;",
                        "Shared filler roles for decorative inventory framing; global/menu filler overrides can refine these panes.",
                        "Menu-specific filler refinements apply after the global filler.",
                        "Slot-specific filler refinements apply after menu-specific filler.").contains(text);
    }

    /**
     * Writes to a sibling ".tmp" file and moves it over the target, using Bukkit's save for
     * ordinary files and the prepared text for gui.yml. The finally block removes any leftover
     * temp file: after a successful move there is none, and after a failure the partial file is
     * deleted.
     */
    private static boolean saveYamlAtomically(MailboxGUIPlugin plugin, YamlConfiguration config,
            File targetFile, String resourceName, String serializedGui) {
        File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        try {
            if (serializedGui == null) {
                config.save(tempFile);
            } else {
                Files.writeString(tempFile.toPath(), serializedGui, StandardCharsets.UTF_8);
            }
            moveReplacing(tempFile.toPath(), targetFile.toPath());
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to synchronize " + resourceName + ". Keeping existing file state.");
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
     * Tries an atomic replace first and falls back to a plain replacing move when the file system
     * cannot do it atomically.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * For config.yml, renames the old post-office branches, drops a retired key, and rewrites
     * placeholder text in values and old wording in comments under the three new branches. The
     * change is found by comparing the serialized text before and after, so comment-only edits
     * count as well.
     */
    private static boolean migratePublicMailboxSettings(String resourceName, YamlConfiguration config) {
        if (!"config.yml".equalsIgnoreCase(resourceName) || config == null) {
            return false;
        }
        String before = config.saveToString();
        moveConfigBranch(config, "post-office", "public-mailbox");
        moveConfigBranch(config, "dynmap.markers.post-office-mailboxes", "dynmap.markers.public-mailboxes");
        moveConfigBranch(config, "dynmap.markers.post-office-npcs", "dynmap.markers.public-access-npcs");
        // Removed on every run, whether or not any branch was renamed.
        config.set("public-mailbox.mailboxes.renumber-after-remove", null);
        for (String branch : List.of("public-mailbox", "dynmap.markers.public-mailboxes",
                "dynmap.markers.public-access-npcs")) {
            ConfigurationSection section = config.getConfigurationSection(branch);
            if (section == null) {
                continue;
            }
            updatePublicMailboxComments(config, branch);
            // getKeys(true) also returns section paths; those are skipped for value rewriting but
            // still get their comments updated.
            for (String key : section.getKeys(true)) {
                String path = branch + "." + key;
                if (!config.isConfigurationSection(path)) {
                    Object value = config.get(path);
                    Object updated = replacePublicMailboxPlaceholder(value);
                    if (!Objects.equals(value, updated)) {
                        config.set(path, updated);
                    }
                }
                updatePublicMailboxComments(config, path);
            }
        }
        return !before.equals(config.saveToString());
    }

    /**
     * Copies each descendant of oldPath to newPath unless newPath already has it, so the user's
     * new-style values win; e.g. post-office.a=1 and public-mailbox.a=2 leaves public-mailbox.a at
     * 2. Comments are copied only where the target has none, then the old branch is removed.
     */
    private static void moveConfigBranch(YamlConfiguration config, String oldPath, String newPath) {
        ConfigurationSection oldSection = config.getConfigurationSection(oldPath);
        if (oldSection == null) {
            return;
        }
        if (!config.contains(newPath)) {
            // The new section is created before comments are copied onto it.
            config.createSection(newPath);
        }
        copyRenamedComments(config, oldPath, newPath);
        for (String key : oldSection.getKeys(true)) {
            String source = oldPath + "." + key;
            String target = newPath + "." + key;
            if (!config.contains(target)) {
                if (config.isConfigurationSection(source)) {
                    config.createSection(target);
                } else {
                    config.set(target, config.get(source));
                }
            }
            copyRenamedComments(config, source, target);
        }
        config.set(oldPath, null);
    }

    /**
     * Only empty target comments are filled, so comments already on the new path stay.
     */
    private static void copyRenamedComments(YamlConfiguration config, String source, String target) {
        if (config.getComments(target).isEmpty()) {
            config.setComments(target, config.getComments(source));
        }
        if (config.getInlineComments(target).isEmpty()) {
            config.setInlineComments(target, config.getInlineComments(source));
        }
    }

    /**
     * Recurses into lists and leaves non-string elements and maps as they are.
     */
    private static Object replacePublicMailboxPlaceholder(Object value) {
        if (value instanceof String text) {
            return text.replace("%postofficename%", "%publicmailboxname%");
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlFileSynchronizer::replacePublicMailboxPlaceholder).toList();
        }
        return value;
    }

    private static void updatePublicMailboxComments(YamlConfiguration config, String path) {
        config.setComments(path, config.getComments(path).stream()
                .map(YamlFileSynchronizer::renamePublicMailboxComment).toList());
        config.setInlineComments(path, config.getInlineComments(path).stream()
                .map(YamlFileSynchronizer::renamePublicMailboxComment).toList());
    }

    /**
     * Replacement order matters: "Post Office NPC" must be handled before "Post Office", or it
     * would become "Public Access Mailbox NPC".
     */
    private static String renamePublicMailboxComment(String comment) {
        if (comment == null) {
            return null;
        }
        return comment
                .replace("%postofficename%", "%publicmailboxname%")
                .replace("post-office-mailboxes", "public-mailboxes")
                .replace("post-office-npcs", "public-access-npcs")
                .replace("post-office.", "public-mailbox.")
                .replace("Post Office NPC", "Public Access NPC")
                .replace("Post Office", "Public Access Mailbox")
                .replace("PO Box", "Public Access Mailbox");
    }

    /**
     * For config.yml, copies renamed update keys, deletes retired keys, rewrites stock sign text
     * only when it still equals the old bundled value, and adds missing defaults. Existing user
     * values are never overwritten by addIfMissing or copyIfMissing.
     */
    private static void migrateKnownAliases(String resourceName, YamlConfiguration currentConfig, int currentVersionNumber) {
        if (!"config.yml".equalsIgnoreCase(resourceName) || currentConfig == null) {
            return;
        }
        copyIfMissing(currentConfig, "update-checker.enabled", "updates.enabled");
        copyIfMissing(currentConfig, "update-checker.check-on-startup", "updates.check-on-startup");
        copyIfMissing(currentConfig, "update-checker.notify-on-join", "updates.notify-admins-on-join");
        currentConfig.set("update-checker.notify-permission", null);
        currentConfig.set("updates.notify-permission", null);
        currentConfig.set("mailbox.admin-mailbox", null);
        currentConfig.set("mailbox.new-mail-notification.vertical-offset", null);
        currentConfig.set("mailbox.new-mail-notification.refresh-interval-seconds", null);
        updateIfMatches(currentConfig, "mailbox.sign-format.line-1", "&c[&aMailboxGUI&c]", "&6[&lMailbox&r&6]");
        updateIfMatches(currentConfig, "public-mailbox.mailboxes.sign-format.line-1",
                "&c[&aMailboxGUI&c]", "&6[&lMailbox&r&6]");
        updateIfMatches(currentConfig, "mailbox.sign-format.line-3", "&bPersonal Mail", "&bPersonal Access");
        // Runs for 0 as well, so a missing or non-numeric version also gets the sign migration.
        if (currentVersionNumber <= 11) {
            applyConfigVersion12SignDefaults(currentConfig);
        }
        migrateAdminServerName(currentConfig, "package.admin-server-name", "package.admin-mail.server-name");
        migrateAdminServerName(currentConfig, "money.admin-server-name", "money.admin-mail.server-name");
        addIfMissing(currentConfig, "package.player-command-send.enabled", false);
        addIfMissing(currentConfig, "package.player-command-send.worlds.enabled", false);
        addIfMissing(currentConfig, "package.player-command-send.worlds.whitelist",
                List.of("worldname1", "worldname2"));
        addIfMissing(currentConfig, "money.player-command-send.enabled", false);
        addIfMissing(currentConfig, "money.player-command-send.worlds.enabled", false);
        addIfMissing(currentConfig, "money.player-command-send.worlds.whitelist",
                List.of("worldname1", "worldname2"));
        addIfMissing(currentConfig, "public-mailbox.mailboxes.new-mail-notification.enabled", true);
        addIfMissing(currentConfig, "public-mailbox.mailboxes.new-mail-notification.item", "PAPER");
        addIfMissing(currentConfig, "mailbox.kit.enabled", true);
        addIfMissing(currentConfig, "mailbox.kit.usage", 1);
        addIfMissing(currentConfig, "mailbox.kit.notification", true);
        addIfMissing(currentConfig, "mailbox.kit.notification-frequency-minutes", 0);
        migrateMailboxKitDefaults(currentConfig);
        addIfMissing(currentConfig, "mailbox.mailbox-check-command.paper-letter-readable", true);
        migrateLoadedShulkerBoxSetting(currentConfig);
        // release-channel comes from updates.channel, then update-checker.channel, then "release";
        // both old keys are removed afterward, whether or not release-channel already existed.
        if (!currentConfig.contains("updates.release-channel")) {
            currentConfig.set("updates.release-channel",
                    currentConfig.getString("updates.channel", currentConfig.getString("update-checker.channel", "release")));
        }
        currentConfig.set("updates.channel", null);
        currentConfig.set("update-checker.channel", null);
        addIfMissing(currentConfig, "money.delivery-delay-seconds", 5);
    }

    /**
     * For paper (false) and then book (true), copies the old flat letter.* keys into the per-type
     * base path from LetterSendSettings.path, leaving values already at the new paths alone. It
     * then deletes the old leaf keys and prunes emptied old sections. The change is found by
     * comparing the serialized text before and after.
     */
    static boolean migrateLetterSettings(YamlConfiguration config) {
        String before = config.saveToString();
        boolean oldCommand = config.getBoolean("letter.player-command-send.enabled", false);
        for (boolean book : new boolean[] { false, true }) {
            String base = LetterSendSettings.path(book);
            copyIfMissing(config, "letter.enabled", base + ".enabled");
            String type = book ? "book" : "paper";
            // The new enabled flag is set only when some old command key exists and the new one
            // does not; it is the old master switch AND the per-type flag.
            boolean hasOldCommand = config.contains("letter.player-command-send.enabled") ||
                    config.contains("letter.player-command-send." + type) ||
                    config.contains("letter.player-command.send." + type);
            if (hasOldCommand && !config.contains(base + ".player-command-send.enabled")) {
                // The per-type flag comes from letter.player-command-send.<type>, then
                // letter.player-command.send.<type>, and otherwise is true for paper and false for
                // book; e.g. master true with no per-type keys gives paper true and book false.
                boolean typeEnabled = config.getBoolean("letter.player-command-send." + type,
                        config.getBoolean("letter.player-command.send." + type, !book));
                config.set(base + ".player-command-send.enabled", oldCommand && typeEnabled);
            }
            copyIfMissing(config, "letter.player-command-send.worlds.enabled",
                    base + ".player-command-send.worlds.enabled");
            copyIfMissing(config, "letter.player-command-send.worlds.whitelist",
                    base + ".player-command-send.worlds.whitelist");
            for (String suffix : List.of("send.enabled", "command-send.enabled", "server-name")) {
                copyIfMissing(config, "letter.admin-mail." + suffix, base + ".admin-mail." + suffix);
            }
            copyIfMissing(config, "letter.admin-server-name", base + ".admin-mail.server-name");
            copyIfMissing(config, "letter.delivery-delay-seconds", base + ".delivery-delay-seconds");
        }
        for (String key : List.of("enabled", "player-command-send.enabled", "player-command-send.paper",
                "player-command-send.book", "player-command-send.worlds.enabled",
                "player-command-send.worlds.whitelist", "player-command.send.paper",
                "player-command.send.book", "admin-mail.send.enabled", "admin-mail.command-send.enabled",
                "admin-mail.server-name", "admin-server-name", "delivery-delay-seconds")) {
            config.set("letter." + key, null);
        }
        // Inner sections come before their parents, e.g. player-command-send.worlds before
        // player-command-send, so a parent emptied by removing its child is pruned in the same
        // pass.
        for (String key : List.of("player-command-send.worlds", "player-command-send", "player-command.send",
                "player-command", "admin-mail.send", "admin-mail.command-send", "admin-mail")) {
            ConfigurationSection section = config.getConfigurationSection("letter." + key);
            if (section != null && section.getKeys(false).isEmpty()) {
                config.set("letter." + key, null);
            }
        }
        return !before.equals(config.saveToString());
    }

    /**
     * Builds the new book layout list from the bundled list, replacing each line equal to a
     * bundled page line with the user's customized value for that line. A value counts as stock if
     * it equals the bundled value or any reference's value. E.g. layout ["X","Y"], bundled title
     * "X" and user title "Z" give ["Z","Y"]. Nothing happens when the user already has the layout
     * or the bundled file has no list.
     */
    static boolean migrateBookLetterLayout(YamlConfiguration current, YamlConfiguration defaults,
            List<YamlConfiguration> stockReferences) {
        String layoutKey = "messages.book-letter-information-page";
        if (current.contains(layoutKey) || !defaults.isList(layoutKey)) {
            return false;
        }
        List<String> layout = new ArrayList<>(defaults.getStringList(layoutKey));
        boolean customized = false;
        for (String suffix : List.of("title", "from", "date", "next")) {
            String key = "messages.book-letter-page-" + suffix;
            if (!current.isString(key)) {
                continue;
            }
            String value = current.getString(key);
            boolean stock = Objects.equals(value, defaults.getString(key));
            for (YamlConfiguration reference : stockReferences) {
                if (reference != null && reference.contains(key)
                        && Objects.equals(value, reference.getString(key))) {
                    stock = true;
                }
            }
            if (stock) {
                continue;
            }
            String defaultLine = defaults.getString(key);
            for (int index = 0; index < layout.size(); index++) {
                if (Objects.equals(layout.get(index), defaultLine)) {
                    layout.set(index, value);
                    customized = true;
                }
            }
        }
        if (customized) {
            current.set(layoutKey, layout);
        }
        return customized;
    }

    /**
     * Rewrites labels and descriptions only when they still exactly equal older bundled wording;
     * lists are compared as a whole, so a single edited line keeps the user's whole list. Returns
     * true if any rewrite happened.
     */
    private static boolean migratePublicAccessDynmapDefaults(String resourceName, YamlConfiguration currentConfig) {
        if (!"config.yml".equalsIgnoreCase(resourceName) || currentConfig == null) {
            return false;
        }
        boolean changed = false;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.marker-set.label", "Mailboxes/PO Boxes/NPC", "Mailboxes/NPCs") || changed;
        // Two older label formats both map to the same new one; the second check cannot match a
        // value the first just rewrote.
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-mailboxes.label-format",
                "%publicmailboxname% PO Box #%number%",
                "Public Access Mailbox: %publicmailboxname%") || changed;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-mailboxes.label-format",
                "Public Mailbox: %publicmailboxname%",
                "Public Access Mailbox: %publicmailboxname%") || changed;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-mailboxes.description",
                List.of(
                        "<b>MailboxGUI Post Office Box</b>",
                        "Post Office: %publicmailboxname%",
                        "PO Box: #%number%",
                        "World: %world%",
                        "Status: %status%"),
                List.of(
                        "<b>MailboxGUI Public Access Mailbox</b>",
                        "Public Access Mailbox Name: %publicmailboxname%",
                        "World: %world%",
                        "Status: %status%")) || changed;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-mailboxes.description",
                List.of(
                        "<b>MailboxGUI Public Mailbox</b>",
                        "Public Mailbox Name: %publicmailboxname%",
                        "World: %world%",
                        "Status: %status%"),
                List.of(
                        "<b>MailboxGUI Public Access Mailbox</b>",
                        "Public Access Mailbox Name: %publicmailboxname%",
                        "World: %world%",
                        "Status: %status%")) || changed;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-access-npcs.label-format",
                "Post Office NPC: %npc%",
                "Public Access NPC: %npc%") || changed;
        changed = updateIfMatchesAndReport(currentConfig,
                "dynmap.markers.public-access-npcs.description",
                List.of("<b>MailboxGUI Post Office NPC</b>", "NPC: %npc%", "NPC ID: %id%", "World: %world%"),
                List.of("<b>MailboxGUI Public Access NPC</b>", "NPC: %npc%", "NPC ID: %id%", "World: %world%")) || changed;
        return changed;
    }

    /**
     * Inverts the old deny flag: a missing old key counts as deny=true, so the new enabled key
     * becomes false. The old key is removed either way.
     */
    private static void migrateLoadedShulkerBoxSetting(YamlConfiguration currentConfig) {
        if (currentConfig == null) {
            return;
        }
        if (!currentConfig.contains("mailbox.loaded-shulker-box.enabled")) {
            boolean denyLoadedShulkerBoxes = currentConfig.getBoolean("package.deny-loaded-shulker-box", true);
            currentConfig.set("mailbox.loaded-shulker-box.enabled", !denyLoadedShulkerBoxes);
        }
        currentConfig.set("package.deny-loaded-shulker-box", null);
    }

    /**
     * A legacy flat kit list becomes a kit named Legacy_Mailbox only when no kits section exists
     * yet; the flat key is removed in every case. Bundled kits are then added key by key, so user
     * edits to them are kept.
     */
    private static void migrateMailboxKitDefaults(YamlConfiguration currentConfig) {
        if (currentConfig == null) {
            return;
        }
        if (currentConfig.isList("mailbox.kit.kit-contents") && !currentConfig.isConfigurationSection("mailbox.kit.kits")) {
            currentConfig.set("mailbox.kit.kits.Legacy_Mailbox.enabled", true);
            currentConfig.set("mailbox.kit.kits.Legacy_Mailbox.kit-contents", currentConfig.getStringList("mailbox.kit.kit-contents"));
        }
        currentConfig.set("mailbox.kit.kit-contents", null);
        addMailboxKitIfMissing(currentConfig, "Classic_Mailbox", true, List.of("CHEST:1", "OAK_SIGN:1", "OAK_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Classic_Barrel", true, List.of("BARREL:1", "DARK_OAK_SIGN:1", "DARK_OAK_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Copper_Chest", true, List.of("WAXED_COPPER_CHEST:1", "ACACIA_SIGN:1", "ACACIA_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Wall_Shelf_Mailbox", true, List.of("MANGROVE_SHELF:1", "MANGROVE_SIGN:1"));
        addMailboxKitIfMissing(currentConfig, "Green_Shulker", false, List.of("GREEN_SHULKER_BOX:1", "SPRUCE_SIGN:1", "SPRUCE_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Pink_Shulker", false, List.of("PINK_SHULKER_BOX:1", "CHERRY_SIGN:1", "CHERRY_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Dropper", false, List.of("DROPPER:1", "PALE_OAK_SIGN:1", "PALE_OAK_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Dispenser_Kit", false, List.of("DISPENSER:1", "CHERRY_SIGN:1", "CHERRY_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Ender_Chest", false, List.of("ENDER_CHEST:1", "WARPED_SIGN:1", "WARPED_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Chiseled_Bookshelf", false, List.of("CHISELED_BOOKSHELF:1", "ACACIA_SIGN:1", "ACACIA_FENCE:1"));
        addMailboxKitIfMissing(currentConfig, "Crafter", false, List.of("CRAFTER:1", "BAMBOO_SIGN:1", "BAMBOO_FENCE:1"));
    }

    /**
     * Each key is checked on its own, e.g. a kit with enabled false but no contents gets the
     * contents added and stays disabled.
     */
    private static void addMailboxKitIfMissing(YamlConfiguration config, String kitName, boolean enabled, List<String> contents) {
        String path = "mailbox.kit.kits." + kitName;
        addIfMissing(config, path + ".enabled", enabled);
        addIfMissing(config, path + ".kit-contents", contents);
    }

    /**
     * Only signs still matching both lines of the older bundled layout are moved to the newer
     * third and fourth lines.
     */
    private static void applyConfigVersion12SignDefaults(YamlConfiguration config) {
        migrateBundledLegacySign(config, "mailbox.sign-format", "%player%", "&bMailbox &c#&6%number%", "&bPersonal Access");
        migrateBundledLegacySign(config, "public-mailbox.mailboxes.sign-format", "%publicmailboxname%", "&6PO Box #%number%", "&6Public Access");
    }

    /**
     * Changes the sign only when all four lines still match the old bundled values (line-1 in
     * either of its two old forms), so any customized sign is left alone; line-2 is kept as it is.
     */
    private static void migrateBundledLegacySign(YamlConfiguration config, String path, String name,
            String oldThirdLine, String newThirdLine) {
        String first = config.getString(path + ".line-1");
        if (("&6[&lMailbox&r&6]".equals(first) || "&c[&aMailboxGUI&c]".equals(first))
                && name.equals(config.getString(path + ".line-2"))
                && oldThirdLine.equals(config.getString(path + ".line-3"))
                && "".equals(config.getString(path + ".line-4"))) {
            config.set(path + ".line-1", "&6[&lMailbox&r&6]");
            config.set(path + ".line-3", newThirdLine);
            config.set(path + ".line-4", "&7Right Click");
        }
    }

    /**
     * Blank or non-numeric input gives 0, e.g. " 12 " gives 12 and "12a" gives 0.
     */
    private static int parseVersionNumber(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Copies the value but leaves the old key in place; null arguments do nothing.
     */
    private static void copyIfMissing(YamlConfiguration config, String oldPath, String newPath) {
        if (config == null || oldPath == null || newPath == null) {
            return;
        }
        if (config.contains(oldPath) && !config.contains(newPath)) {
            config.set(newPath, config.get(oldPath));
        }
    }

    private static void addIfMissing(YamlConfiguration config, String path, Object value) {
        if (config == null || path == null) {
            return;
        }
        if (!config.contains(path)) {
            config.set(path, value);
        }
    }

    /**
     * Like copyIfMissing, but the old key is removed even when the new one already existed.
     */
    private static void migrateAdminServerName(YamlConfiguration config, String oldPath, String newPath) {
        if (config == null || oldPath == null || newPath == null) {
            return;
        }
        if (!config.contains(newPath) && config.contains(oldPath)) {
            config.set(newPath, config.get(oldPath));
        }
        config.set(oldPath, null);
    }

    /**
     * Compares the string form with a "" fallback; a value is replaced only on an exact match.
     */
    private static void updateIfMatches(YamlConfiguration config, String path, String expectedValue, String newValue) {
        if (config == null || path == null || expectedValue == null || newValue == null) {
            return;
        }
        if (!config.contains(path)) {
            return;
        }
        String currentValue = config.getString(path, "");
        if (expectedValue.equals(currentValue)) {
            config.set(path, newValue);
        }
    }

    /**
     * Compares the raw stored value with Objects.equals, so types must match as well.
     */
    private static void updateIfMatches(YamlConfiguration config, String path, Object expectedValue, Object newValue) {
        if (config == null || path == null || expectedValue == null || newValue == null) {
            return;
        }
        if (!config.contains(path)) {
            return;
        }
        if (Objects.equals(config.get(path), expectedValue)) {
            config.set(path, newValue);
        }
    }

    /**
     * Same matching rule as updateIfMatches, but returns whether a replacement was made, so
     * callers can feed the save decision.
     */
    private static boolean updateIfMatchesAndReport(YamlConfiguration config, String path, Object expectedValue, Object newValue) {
        if (config == null || path == null || expectedValue == null || newValue == null) {
            return false;
        }
        if (config.contains(path) && Objects.equals(config.get(path), expectedValue)) {
            config.set(path, newValue);
            return true;
        }
        return false;
    }

    /**
     * First pass over the bundled keys: the version key keeps the bundled value but merges
     * comments, sections copy user comments, keys missing from the user's file keep the bundled
     * value and force a save, and other leaves take the user's value and comments. Second pass:
     * user keys absent from the bundled file are copied over unless obsolete. E.g. current {a:1,
     * extra:2} and bundled {a:5, b:3} give a:1, b:3, extra:2 with needsSave true.
     */
    private static MergeResult mergeCurrentValuesIntoDefaultTemplate(YamlConfiguration currentConfig, YamlConfiguration defaultConfig, String versionPath) {
        boolean needsSave = false;
        for (String key : defaultConfig.getKeys(true)) {
            if (key.equals(versionPath)) {
                // gui-config-version comments are handled separately by
                // preserveGuiDocumentComments.
                if (!"gui-config-version".equals(key)) {
                    defaultConfig.setComments(key, mergeDocumentComments(defaultConfig.getComments(key),
                            currentConfig.getComments(key)));
                    if (!currentConfig.getInlineComments(key).isEmpty()) {
                        defaultConfig.setInlineComments(key, currentConfig.getInlineComments(key));
                    }
                }
                continue;
            }
            if (defaultConfig.isConfigurationSection(key)) {
                if (currentConfig.isConfigurationSection(key)) {
                    preserveComments(currentConfig, defaultConfig, key);
                }
                continue;
            }
            if (!currentConfig.contains(key)) {
                needsSave = true;
                continue;
            }
            // A user section at a bundled scalar path keeps the bundled scalar, and
            // containsObsoleteKeys also reports it as removed.
            if (currentConfig.isConfigurationSection(key)) {
                // Keep the bundled value and comments if users replace a scalar with a section.
                needsSave = true;
                continue;
            }
            Object currentValue = currentConfig.get(key);
            Object defaultValue = defaultConfig.get(key);
            if (!Objects.equals(currentValue, defaultValue)) {
                defaultConfig.set(key, currentValue);
            }
            preserveComments(currentConfig, defaultConfig, key);
        }

        // Checked before the second pass, while the user's config still shows the obsolete keys
        // and shape changes.
        boolean removedObsoleteKeys = containsObsoleteKeys(currentConfig, defaultConfig);
        for (String key : currentConfig.getKeys(true)) {
            if (key.equals(versionPath)) {
                continue;
            }
            if (!defaultConfig.contains(key) && !isExplicitlyObsoleteConfigKey(key)) {
                defaultConfig.set(key, currentConfig.get(key));
                preserveComments(currentConfig, defaultConfig, key);
                needsSave = true;
            }
        }
        needsSave = needsSave || removedObsoleteKeys;
        return new MergeResult(needsSave, removedObsoleteKeys);
    }

    /**
     * Replaces comments only when the source has some, so an uncommented user key keeps the
     * bundled comments.
     */
    private static void preserveComments(YamlConfiguration source, YamlConfiguration target, String key) {
        if (!source.getComments(key).isEmpty()) {
            target.setComments(key, source.getComments(key));
        }
        if (!source.getInlineComments(key).isEmpty()) {
            target.setInlineComments(key, source.getInlineComments(key));
        }
    }

    /**
     * Keeps bundled header and footer lines first, then appends user lines not already present.
     */
    static void preserveDocumentComments(YamlConfiguration source, YamlConfiguration target) {
        target.options().setHeader(mergeDocumentComments(target.options().getHeader(),
                source.options().getHeader()));
        target.options().setFooter(mergeDocumentComments(target.options().getFooter(),
                source.options().getFooter()));
    }

    /**
     * Duplicates are removed by equality against everything merged so far, so a blank line already
     * present is not added again.
     */
    private static List<String> mergeDocumentComments(List<String> defaults, List<String> current) {
        ArrayList<String> merged = new ArrayList<>(defaults);
        for (String line : current) {
            if (!merged.contains(line)) {
                merged.add(line);
            }
        }
        return merged;
    }

    /**
     * True when any obsolete key exists, or a shared key is a section on one side and a scalar on
     * the other.
     */
    private static boolean containsObsoleteKeys(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        for (String key : currentConfig.getKeys(true)) {
            if (isExplicitlyObsoleteConfigKey(key)) {
                return true;
            }
            if (defaultConfig.contains(key) && currentConfig.isConfigurationSection(key) != defaultConfig.isConfigurationSection(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dot in the prefix keeps e.g. "package.size-in-rows-extra" from matching.
     */
    private static boolean isExplicitlyObsoleteConfigKey(String key) {
        for (String obsoleteKey : OBSOLETE_CONFIG_KEYS) {
            if (obsoleteKey.equals(key) || key.startsWith(obsoleteKey + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * No version path always allows synchronization. The bundled version must be a non-negative
     * integer, a missing installed key is allowed, and an installed version must be an integer no
     * higher than the bundled one. E.g. bundled 12 and installed 13 gives false; installed "abc"
     * gives false.
     */
    public static boolean canSynchronizeVersion(YamlConfiguration current, YamlConfiguration defaults, String versionPath) {
        if (versionPath == null || versionPath.isBlank()) {
            return true;
        }
        BigInteger bundled = nonNegativeVersion(defaults.get(versionPath));
        if (bundled == null) {
            return false;
        }
        Object value = current.get(versionPath);
        // A key present with a null value is not treated as missing; nonNegativeVersion returns
        // null for it, so synchronization is refused.
        if (value == null && !current.contains(versionPath)) {
            return true;
        }
        BigInteger installed = nonNegativeVersion(value);
        return installed != null && installed.compareTo(bundled) <= 0;
    }

    /**
     * Accepts only Numbers and Strings made of digits, so 12.0, -1 or "v12" give null; BigInteger
     * keeps long digit strings from overflowing.
     */
    private static BigInteger nonNegativeVersion(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) {
            return null;
        }
        String text = value.toString().trim();
        if (!text.matches("[0-9]+")) {
            return null;
        }
        return new BigInteger(text);
    }

    /**
     * Gives "" for a missing version path or value, which callers treat as no version.
     */
    private static String getVersionValue(YamlConfiguration config, String versionPath) {
        if (versionPath == null || versionPath.isBlank()) {
            return "";
        }
        Object value = config.get(versionPath);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Produces names such as config.backup-v12-<timestamp>-<random>.yml in the folder from
     * BackupMaintenance, splitting the extension at the last dot; a name without a dot gets no
     * extension, and a blank version becomes "unknown". Returns false on any failure, which stops
     * the write.
     */
    private static boolean backupExistingFile(MailboxGUIPlugin plugin, File targetFile, String resourceName, String currentVersion) {
        String safeVersion = currentVersion == null || currentVersion.isBlank() ? "unknown" : currentVersion;
        String timestamp = LocalDateTime.now().format(BACKUP_FORMAT);
        String fileName = targetFile.getName();
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
        File backupFolder = BackupMaintenance.getBackupFolder(plugin, "yaml-sync");
        try {
            if (!backupFolder.exists() && !backupFolder.mkdirs()) {
                plugin.getLogger().severe("Failed to create YAML sync backup folder: " + backupFolder.getPath());
                return false;
            }
            java.nio.file.Path backupFile = Files.createTempFile(
                    backupFolder.toPath(), baseName + ".backup-v" + safeVersion + "-" + timestamp + "-", extension);
            // REPLACE_EXISTING is needed because createTempFile has already created an empty file
            // at that path.
            Files.copy(targetFile.toPath(), backupFile,
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to back up " + resourceName);
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads the bundled resource with comments so they can be carried into the output; a missing
     * or unparsable resource throws IllegalStateException.
     */
    private static YamlConfiguration loadDefaultConfiguration(MailboxGUIPlugin plugin, String resourceName) {
        InputStream inputStream = plugin.getResource(resourceName);
        if (inputStream == null) {
            throw new IllegalStateException("Missing bundled resource: " + resourceName);
        }
        YamlConfiguration config = new YamlConfiguration();
        config.options().parseComments(true);
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            config.load(reader);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("Failed to load bundled resource: " + resourceName, e);
        }
    }

    /**
     * needsSave drives the write; removedObsoleteKeys adds a separate startup notice.
     */
    private record MergeResult(boolean needsSave, boolean removedObsoleteKeys) {
    }

}
