package com.telvetor.mailboxgui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The root command labels from the bundled command-roots.yml, each with its role and language.
 * English labels are the plugin.yml command and its aliases, so they always work; labels of other
 * languages exist only once LocalizedRootRegistration has put them into the command map, which is
 * why only the ones reported through available() are recognized in texts or displayed.
 */
public final class RootCommandAliases {
    private static final String ENGLISH = "en";
    /** Language, then role, then labels; the first label of a role is the displayed one. */
    private final Map<String, Map<String, List<String>>> labels = new LinkedHashMap<>();
    private final Map<String, String> roles = new HashMap<>();
    private final Map<String, String> languages = new HashMap<>();
    private final List<Root> entries = new ArrayList<>();
    /** Replaced as a whole, because completion and messages may read it from other threads. */
    private volatile Set<String> available = Set.of();

    /** A translated root label and the English root ("mb" or "mba") it stands for. */
    public record Root(String token, String canonical) {
    }

    private RootCommandAliases() {
    }

    /**
     * CommandAliases calls this for its default table as well as for the bundled one, so it only
     * reads the resource and tolerates its absence (no roots are known then).
     */
    public static RootCommandAliases bundled(ClassLoader loader) {
        RootCommandAliases roots = new RootCommandAliases();
        InputStream stream = loader.getResourceAsStream("command-roots.yml");
        if (stream == null) return roots;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            ConfigurationSection table = YamlConfiguration.loadConfiguration(reader).getConfigurationSection("roots");
            if (table == null) return roots;
            for (String language : table.getKeys(false)) {
                ConfigurationSection byRole = table.getConfigurationSection(language);
                if (byRole == null) continue;
                for (String role : byRole.getKeys(false)) {
                    for (String token : byRole.getStringList(role)) roots.add(localeCode(language), role, lower(token));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read bundled command roots", e);
        }
        return roots;
    }

    /** A label listed twice keeps its first role and language. */
    private void add(String language, String role, String token) {
        if (roles.containsKey(token)) return;
        roles.put(token, role);
        languages.put(token, language);
        labels.computeIfAbsent(language, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(role, ignored -> new ArrayList<>()).add(token);
        if (!language.equals(ENGLISH)) entries.add(new Root(token, canonicalRole(role)));
    }

    /** The translated roots to register; English roots come from plugin.yml. */
    public Collection<Root> entries() {
        return Collections.unmodifiableList(entries);
    }

    public void available(Set<String> registeredTokens) {
        available = registeredTokens.stream().map(RootCommandAliases::lower).collect(Collectors.toUnmodifiableSet());
    }

    public boolean recognized(String label) {
        String token = token(label);
        return roles.containsKey(token) && (ENGLISH.equals(languages.get(token)) || available.contains(token));
    }

    /**
     * The role a label was typed with: "mba" for the admin root, "mb" for every other label, so an
     * unknown label never gets admin handling.
     */
    public String canonical(String label) {
        String role = roles.get(token(label));
        return role == null ? "mb" : canonicalRole(role);
    }

    /** The language of a typed root; English for English and unknown labels. */
    public String language(String label) {
        return languages.getOrDefault(token(label), ENGLISH);
    }

    /**
     * The label to show for a role in a language: its first registered label, else the English
     * one, else the role itself.
     */
    public String display(String language, String role) {
        String code = localeCode(language);
        for (String token : labels.getOrDefault(code, Map.of()).getOrDefault(role, List.of())) {
            if (code.equals(ENGLISH) || available.contains(token)) return token;
        }
        List<String> english = labels.getOrDefault(ENGLISH, Map.of()).getOrDefault(role, List.of());
        return english.isEmpty() ? role : english.get(0);
    }

    private static String canonicalRole(String role) {
        return role.equals("mba") ? "mba" : "mb";
    }

    /** The server passes "/mailboxgui:mba" with its namespace as the label. */
    private static String token(String label) {
        String token = lower(label);
        return token.startsWith("mailboxgui:") ? token.substring("mailboxgui:".length()) : token;
    }

    private static String lower(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /** Same form as CommandAliases: lower case, "_" for "-", and "ptbr" as "pt_br". */
    private static String localeCode(String value) {
        String code = lower(value).replace('-', '_');
        return code.equals("ptbr") ? "pt_br" : code;
    }
}
