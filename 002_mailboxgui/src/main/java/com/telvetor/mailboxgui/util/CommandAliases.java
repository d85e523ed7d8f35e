/*
 * Translates the plugin's command words between a canonical English grammar and per-language
 * aliases, in both directions. bundled reads two YAML resources into shared tables of routes,
 * locale aliases, extra accepted forms, argument labels, flags and synonyms, then validate rejects
 * missing aliases and collisions. normalize maps a typed, possibly localized argument array back
 * to canonical words by walking the route table one position at a time, with extra handling for
 * send commands' recipients, flags and payload tokens. complete builds on normalize to offer
 * localized tab suggestions, while render and renderMessage go the other way and rewrite canonical
 * help text into the chosen language.
 */
package com.telvetor.mailboxgui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads and applies localized command grammars. */
public final class CommandAliases {
  /**
   * Route path to the canonical words allowed next; a path is admin or player followed by
   * "/"-joined lowercase earlier arguments, and a last segment * acts as a wildcard for any
   * argument at that depth.
   */
  private final Map<String, Set<String>> routes = new LinkedHashMap<>();
  /**
   * Per language, the primary alias shown for each canonical word; validate requires an entry for
   * every word of every context in each language listed here.
   */
  private final Map<String, Map<String, String>> locales = new LinkedHashMap<>();
  /**
   * Per language, extra input forms accepted for a canonical word besides its primary alias; they
   * are matched but never returned by alias.
   */
  private final Map<String, Map<String, Set<String>>> accepted = new LinkedHashMap<>();
  /**
   * Per language, translations for placeholder labels inside <>, [] or {}, keyed by lowercase
   * label and used by renderArguments.
   */
  private final Map<String, Map<String, String>> arguments = new LinkedHashMap<>();
  /**
   * The short forms -f, -d and -t are also treated as flags by the code below without being listed
   * here.
   */
  private final Set<String> flags = new LinkedHashSet<>();
  /**
   * Commands whose first argument after the root is a comma-separated recipient list followed by
   * flags and payload tokens.
   */
  private final Set<String> sends = new LinkedHashSet<>();
  /**
   * Payload tags include their trailing colon, as in r:, and return values are the words accepted
   * after a return tag.
   */
  private final Set<String> audiences = new LinkedHashSet<>();
  private final Set<String> payloadTags = new LinkedHashSet<>();
  private final Set<String> returnValues = new LinkedHashSet<>();
  /**
   * Maps an alternative form to the canonical word it stands for, so two spellings count as one
   * word in lookups and collision checks.
   */
  private final Map<String, String> synonyms = new LinkedHashMap<>();
  /**
   * Replaced in bundled or through roots(); only render uses it, to recognize and display root
   * commands.
   */
  private RootCommandAliases roots = RootCommandAliases.bundled(CommandAliases.class.getClassLoader());
  /**
   * Whitespace-free runs; render copies the whitespace between matches unchanged.
   */
  private static final Pattern TOKEN = Pattern.compile("\\S+");
  private static final Pattern COLORS = CommandSyntaxText.FORMATTING;

  /**
   * Later resources only add to or overwrite earlier entries, and validation runs once after both
   * are merged so collisions between the two files are caught.
   */
  public static CommandAliases bundled(ClassLoader loader) {
    CommandAliases aliases = new CommandAliases();
    aliases.roots = RootCommandAliases.bundled(loader);
    aliases.load(loader.getResourceAsStream("command-aliases.yml"));
    aliases.load(loader.getResourceAsStream("premium/command-aliases.yml"));
    aliases.validate();
    return aliases;
  }

  /**
   * A missing resource is ignored. List sections are unioned into the existing sets, while locale,
   * argument and synonym entries replace earlier values with the same key.
   */
  private void load(InputStream stream) {
    if (stream == null) return;
    try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
      ConfigurationSection grammar = yaml.getConfigurationSection("routes");
      if (grammar != null) for (String path : grammar.getKeys(false))
        routes.computeIfAbsent(path, ignored -> new LinkedHashSet<>()).addAll(grammar.getStringList(path));
      flags.addAll(yaml.getStringList("flags"));
      sends.addAll(yaml.getStringList("send-commands"));
      audiences.addAll(yaml.getStringList("audiences"));
      payloadTags.addAll(yaml.getStringList("payload-tags"));
      returnValues.addAll(yaml.getStringList("return-values"));
      ConfigurationSection synonymsSection = yaml.getConfigurationSection("canonical-synonyms");
      if (synonymsSection != null) for (String key : synonymsSection.getKeys(false)) synonyms.put(key, synonymsSection.getString(key));

      ConfigurationSection languages = yaml.getConfigurationSection("locales");
      if (languages != null) for (String language : languages.getKeys(false)) {
        ConfigurationSection values = languages.getConfigurationSection(language);
        Map<String, String> target = locales.computeIfAbsent(language, ignored -> new LinkedHashMap<>());
        for (String key : values.getKeys(false)) target.put(key, values.getString(key));
      }
      ConfigurationSection alternatives = yaml.getConfigurationSection("aliases");
      if (alternatives != null) for (String language : alternatives.getKeys(false)) {
        ConfigurationSection values = alternatives.getConfigurationSection(language);
        Map<String, Set<String>> target = accepted.computeIfAbsent(language, ignored -> new LinkedHashMap<>());
        for (String key : values.getKeys(false))
          target.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).addAll(values.getStringList(key));
      }
      ConfigurationSection labels = yaml.getConfigurationSection("arguments");
      if (labels != null) for (String language : labels.getKeys(false)) {
        ConfigurationSection values = labels.getConfigurationSection(language);
        Map<String, String> target = arguments.computeIfAbsent(language, ignored -> new LinkedHashMap<>());
        for (String key : values.getKeys(false)) target.put(key, values.getString(key));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read bundled command aliases", e);
    }
  }

  /**
   * Checks each language against each context: every route's word set plus flags, audiences,
   * payload tags and return values. Within one context, no two words of different identity may
   * share a lowercase form, and every word needs a single-token primary alias, since parsing
   * splits on whitespace.
   */
  public void validate() {
    for (Map.Entry<String, Map<String, String>> language : locales.entrySet()) {
      List<Set<String>> contexts = new ArrayList<>(routes.values());
      contexts.add(flags);
      contexts.add(audiences);
      contexts.add(payloadTags);
      contexts.add(returnValues);
      for (Set<String> context : contexts) {
        Map<String, String> used = new HashMap<>();
        // Seeding with the canonical words themselves makes an alias that equals another canonical
        // word of the same context a collision too.
        for (String canonical : context) used.put(lower(canonical), canonical);
        for (String canonical : context) {
          String alias = language.getValue().get(canonical);
          if (alias == null
              || alias.isBlank()
              || alias.chars().anyMatch(Character::isWhitespace))
            throw new IllegalStateException(
                "Missing/invalid command alias: " + language.getKey() + ":" + canonical);
          // forms also yields accepted extras and synonyms, so those are checked for whitespace
          // and clashes as well.
          for (String form : forms(language.getKey(), canonical)) {
            if (form.isBlank() || form.chars().anyMatch(Character::isWhitespace))
              throw new IllegalStateException(
                  "Invalid command alias: " + language.getKey() + ":" + canonical);
            String previous = used.putIfAbsent(lower(form), canonical);
            // Forms that resolve to the same word through synonyms do not count as a clash.
            if (previous != null && !identity(previous).equals(identity(canonical)))
              throw new IllegalStateException(
                  "Command alias collision: " + language.getKey() + ":" + form);
          }
        }
      }
    }
  }

  public Set<String> languages() {
    return Collections.unmodifiableSet(locales.keySet());
  }

  /**
   * normalize and complete don't consult this table; only render does.
   */
  public void roots(RootCommandAliases roots) {
    this.roots = roots;
  }

  /**
   * Only the exact code en returns the word unchanged; a code such as en_us is looked up like any
   * language. The key is the lowercase word, and a missing language or entry falls back to the
   * word itself.
   */
  public String alias(String language, String canonical) {
    if (localeCode(language).equals("en")) return canonical;
    return locales
        .getOrDefault(localeCode(language), Map.of())
        .getOrDefault(lower(canonical), canonical);
  }

  /**
   * Collects every spelling accepted for a word in one language: the primary alias (or the word
   * itself when none), the accepted extras, and each synonym key whose target has the same
   * identity; the primary alias comes first.
   */
  private Set<String> forms(String language, String canonical) {
    String code = localeCode(language);
    Set<String> result = new LinkedHashSet<>();
    result.add(locales.getOrDefault(code, Map.of()).getOrDefault(canonical, canonical));
    result.addAll(accepted.getOrDefault(code, Map.of()).getOrDefault(canonical, Set.of()));
    synonyms.forEach(
        (form, target) -> {
          if (identity(target).equals(identity(canonical))) result.add(form);
        });
    return result;
  }

  /**
   * Tries in turn the token itself, its synonym target, case-insensitive forms in the requested
   * language, then forms in every language. The last pass returns a word only when exactly one
   * identity matches; zero or several matches, such as one alias used by two languages for
   * different words, leave the token as typed.
   */
  private String canonical(String language, String token, Set<String> allowed) {
    if (allowed.contains(lower(token))) return identity(lower(token));
    if (allowed.contains(identity(lower(token)))) return identity(lower(token));
    for (String word : allowed)
      if (forms(language, word).stream().anyMatch(token::equalsIgnoreCase))
        return identity(word);
    Set<String> matches = new LinkedHashSet<>();
    for (String locale : locales.keySet())
      for (String word : allowed)
        if (forms(locale, word).stream().anyMatch(token::equalsIgnoreCase))
          matches.add(identity(word));
    return matches.size() == 1 ? matches.iterator().next() : token;
  }

  private String identity(String value) {
    return synonyms.getOrDefault(value, value);
  }

  private Set<String> allowed(String[] args, int index, boolean admin) {
    String path = admin ? "admin" : "player";
    for (int i = 0; i < index; i++) path += "/" + lower(args[i]);
    Set<String> exact = routes.get(path);
    if (exact != null) return exact;
    int last = path.lastIndexOf('/');
    return last < 0 ? Set.of() : routes.getOrDefault(path.substring(0, last) + "/*", Set.of());
  }

  public String[] normalize(String language, boolean admin, String[] input) {
    return normalize(language, admin, input, Set.of());
  }

  public String[] normalize(
      String language, boolean admin, String[] input, Set<String> literalRecipients) {
    return normalize(language, admin, input, literalRecipients, Set.of());
  }

  /**
   * Returns a new array; the input is not modified. Literal recipients and kit names stay
   * untranslated so player or kit names that happen to match an alias survive.
   */
  public String[] normalize(
      String language,
      boolean admin,
      String[] input,
      Set<String> literalRecipients,
      Set<String> literalKitNames) {
    String[] args = input.clone();
    // Positions are resolved left to right in the same array, so allowed sees earlier tokens
    // already canonical even for localized input. The only skip is a non-admin kit argument at
    // position 1 that matches a literal kit name and is not page.
    for (int i = 0; i < args.length; i++)
      if (admin
          || i != 1
          || !args[0].equals("kit")
          || args[i].equalsIgnoreCase("page")
          || literalKitNames.stream().noneMatch(args[i]::equalsIgnoreCase))
        args[i] = canonical(language, args[i], allowed(args, i, admin));
    // A non-admin command starting with admin shifts the send grammar one position right.
    int root = !admin && args.length > 0 && args[0].equals("admin") ? 1 : 0;
    if ((admin || root == 1) && args.length > root && sends.contains(args[root])) {
      if (args.length > root + 1) {
        // The -1 limit keeps empty entries, so a trailing comma survives the join.
        String[] recipients = args[root + 1].split(",", -1);
        for (int i = 0; i < recipients.length; i++) {
          String recipient = recipients[i];
          if (literalRecipients.stream().noneMatch(recipient::equalsIgnoreCase))
            recipients[i] = canonical(language, recipient, audiences);
        }
        args[root + 1] = String.join(",", recipients);
      }
      // quote holds an open quote character until a token ending in it closes the run, and value
      // marks that the next token belongs to a bare flag; tokens in either state are never
      // translated.
      char quote = 0;
      boolean value = false;
      for (int i = root + 2; i < args.length; i++) {
        String token = args[i];
        if (quote != 0) {
          if (token.endsWith(String.valueOf(quote))) quote = 0;
          continue;
        }
        if (value) {
          quote = openingQuote(token);
          value = false;
          continue;
        }
        quote = openingQuote(token);
        // Tokens starting with a quote are free text even when they also close on the same token.
        if (quote != 0 || token.startsWith("\"") || token.startsWith("'")) continue;
        int equals = token.indexOf('=');
        String name = equals < 0 ? token : token.substring(0, equals);
        String normalized = canonical(language, name, flags);
        // Unknown tokens in sp and scod are payload tokens; in other send commands they are left
        // as typed.
        if (!flags.contains(normalized) && !Set.of("-f", "-d", "-t").contains(normalized)) {
          if (Set.of("sp", "scod").contains(args[root]))
            args[i] = normalizePayload(language, token, literalRecipients);
          continue;
        }
        // Only the flag name is replaced and an =value suffix is kept verbatim; a bare flag then
        // claims the next token, and an inline value that opens a quote keeps the following tokens
        // quoted.
        args[i] = normalized + (equals < 0 ? "" : token.substring(equals));
        if (equals < 0) value = true;
        else quote = openingQuote(token.substring(equals + 1));
      }
    }
    return args;
  }

  /**
   * A token without a colon, or whose prefix (colon included) is not a payload tag, is returned as
   * is.
   */
  private String normalizePayload(
      String language, String token, Set<String> literalRecipients) {
    int colon = token.indexOf(':');
    if (colon < 0) return token;
    String prefix = canonical(language, token.substring(0, colon + 1), payloadTags);
    if (!payloadTags.contains(prefix)) return token;
    String value = token.substring(colon + 1);
    // Price entries are comma-separated and may carry their own tags; only a template tag is
    // rewritten, e.g. in p:5,t:box the entry 5 stays and a localized template tag in the second
    // entry becomes canonical.
    if (Set.of("p:", "price:").contains(prefix)) {
      String[] entries = value.split(",", -1);
      for (int i = 0; i < entries.length; i++) {
        int separator = entries[i].indexOf(':');
        if (separator >= 0) {
          String tag = canonical(language, entries[i].substring(0, separator + 1), payloadTags);
          if (Set.of("t:", "template:").contains(tag))
            entries[i] = tag + entries[i].substring(separator + 1);
        }
      }
      value = String.join(",", entries);
    }
    // A return value naming a literal recipient stays as typed; otherwise it is resolved against
    // the return values.
    if (Set.of("r:", "return:").contains(prefix)
        && literalRecipients.stream().noneMatch(value::equalsIgnoreCase))
      value = canonical(language, value, returnValues);
    return prefix + value;
  }

  /** Returns the quote character if the token opens a quoted value that it does not close, else 0. */
  private static char openingQuote(String token) {
    if (token.isEmpty()) return 0;
    char first = token.charAt(0);
    // Examples: "abc gives the double quote, "abc" gives 0, and a lone " opens a quote since its
    // first character is also its last.
    return (first == '\'' || first == '"') && (token.length() == 1 || token.charAt(token.length() - 1) != first)
        ? first
        : 0;
  }

  /**
   * Suggests completions for the last input token from canonical or literal candidates, adding
   * localized forms of grammar words, flags, audiences and payload tags that match the typed
   * prefix, without duplicates and in first-seen order.
   */
  public List<String> complete(
      String language, boolean admin, String[] input, List<String> candidates) {
    // With nothing typed candidates pass through; this also guards the normalized[0] access below.
    if (input.length == 0) return candidates;
    String[] normalized = normalize(language, admin, input);
    Set<String> grammar = allowed(normalized, input.length - 1, admin);
    int root = !admin && normalized[0].equals("admin") ? 1 : 0;
    boolean sending =
        (admin || root == 1) && normalized.length > root && sends.contains(normalized[root]);
    boolean recipientPosition = sending && input.length == root + 2;
    boolean payloadPosition = sending && input.length > root + 2
        && isSendPayloadPosition(normalized, root);
    // Outside recipient and payload positions the last token is a flag value, so only value
    // candidates are offered.
    if (sending && !recipientPosition && !payloadPosition) {
      String pending = pendingValueFlag(normalized, root);
      // Free-text flags and quoted runs get no suggestions.
      if (pending.equals("quoted")
          || Set.of("--from", "--message", "--title", "-f", "-t").contains(pending)) return List.of();
      List<String> values = new ArrayList<>();
      String current = input[input.length - 1];
      int equals = current.indexOf('=');
      String valuePrefix = equals < 0 ? current : current.substring(equals + 1);
      for (String candidate : candidates) {
        if (candidate.startsWith("--") || candidate.contains(":")) continue;
        // Delay values accept only digits, expire values only a number with a unit such as 30m or
        // 2hr, or none.
        if (Set.of("--delay", "-d").contains(pending) && !candidate.matches("[0-9]+")) continue;
        if (pending.equals("--expire") && !candidate.matches("[0-9]+(?:s|m|h|hr|d)|none"))
          continue;
        if (lower(candidate).startsWith(lower(valuePrefix)))
          values.add((equals < 0 ? "" : current.substring(0, equals + 1)) + candidate);
      }
      return values;
    }
    String prefix = lower(input[input.length - 1]);
    Set<String> output = new LinkedHashSet<>();
    for (String candidate : candidates) {
      if (sending && !recipientPosition && !payloadPosition
          && (flags.contains(lower(candidate)) || candidate.startsWith("--"))) continue;
      if (lower(candidate).startsWith(prefix)) output.add(candidate);
      // Localized forms are added only for words the grammar allows here, flags inside a send
      // command, and audiences at the recipient position.
      if (grammar.contains(lower(candidate))
          || (sending && flags.contains(lower(candidate)))
          || (recipientPosition && audiences.contains(lower(candidate)))) {
        for (String translated : forms(language, candidate)) {
          boolean kitPosition =
              !admin && input.length == 2 && normalized[0].equals("kit");
          // At recipient and kit-name positions, a translation equal to another literal candidate,
          // such as a player or kit name, is skipped.
          if ((recipientPosition || kitPosition)
              && !translated.equalsIgnoreCase(candidate)
              && candidates.stream().anyMatch(translated::equalsIgnoreCase)) continue;
          if (lower(translated).startsWith(prefix)) output.add(translated);
        }
      }
      // In sp and scod payload positions, tagged candidates are shown with the localized tag and,
      // for return tags, the localized return value.
      if (payloadPosition && Set.of("sp", "scod").contains(normalized[root])) {
        int colon = candidate.indexOf(':');
        if (colon >= 0 && payloadTags.contains(candidate.substring(0, colon + 1))) {
          String tag = candidate.substring(0, colon + 1);
          String value = candidate.substring(colon + 1);
          if (Set.of("r:", "return:").contains(tag) && returnValues.contains(lower(value)))
            value = alias(language, lower(value));
          String translated = alias(language, tag) + value;
          if (lower(translated).startsWith(prefix)) output.add(translated);
        }
      }
    }
    return new ArrayList<>(output);
  }

  /**
   * Replays the send scan over all tokens but the last and returns false if a quote is still open,
   * a bare flag awaits its value, the last token starts a quote, or it is an inline --name=value.
   * Flag names are compared as given, so the caller passes normalized tokens.
   */
  private boolean isSendPayloadPosition(String[] args, int root) {
    char quote = 0;
    boolean value = false;
    for (int i = root + 2; i < args.length - 1; i++) {
      String token = args[i];
      if (quote != 0) {
        if (token.endsWith(String.valueOf(quote))) quote = 0;
        continue;
      }
      if (value) {
        quote = openingQuote(token);
        value = false;
        continue;
      }
      quote = openingQuote(token);
      if (quote != 0 || token.startsWith("'") || token.startsWith("\"")) continue;
      int equals = token.indexOf('=');
      String flag = equals < 0 ? token : token.substring(0, equals);
      if (flags.contains(flag) || Set.of("-f", "-d", "-t").contains(flag)) {
        if (equals < 0) value = true;
        else quote = openingQuote(token.substring(equals + 1));
      }
    }
    String current = args[args.length - 1];
    return quote == 0
        && !value
        && !current.startsWith("'")
        && !current.startsWith("\"")
        && (!current.startsWith("--") || !current.contains("="));
  }

  /**
   * Returns "quoted" when the last token lies in or opens a quoted run, the flag name when it is a
   * bare flag's value or that flag's inline value, and otherwise the empty string; e.g. [..,
   * --delay, 5] with 5 last gives --delay, as does a bare --delay as the last token.
   */
  private String pendingValueFlag(String[] args, int root) {
    char quote = 0;
    String pending = "";
    for (int i = root + 2; i < args.length; i++) {
      String token = args[i];
      boolean current = i == args.length - 1;
      if (quote != 0) {
        if (current) return "quoted";
        if (token.endsWith(String.valueOf(quote))) quote = 0;
        continue;
      }
      if (!pending.isEmpty()) {
        if (current) return pending;
        quote = openingQuote(token);
        pending = "";
        continue;
      }
      quote = openingQuote(token);
      if (current && (quote != 0 || token.startsWith("'") || token.startsWith("\"")))
        return "quoted";
      int equals = token.indexOf('=');
      String flag = equals < 0 ? token : token.substring(0, equals);
      if (flags.contains(flag) || Set.of("-f", "-d", "-t").contains(flag)) {
        if (equals < 0) pending = flag;
        else {
          if (current) return flag;
          quote = openingQuote(token.substring(equals + 1));
        }
      }
    }
    return pending;
  }

  /**
   * Help and send texts that lack their command are rendered behind a synthetic prefix so the
   * grammar walk starts at the right route, then the rendered prefix's length is cut off. Null
   * text gives null.
   */
  public String renderMessage(String language, String key, String text) {
    if (text == null) return null;
    String path = key.startsWith("messages.") ? key.substring("messages.".length()) : key;
    if (path.equals("help-command-admin-send-cod-admin")) {
      String prefix = "/mba scod <recipients> ";
      return render(language, prefix + text).substring(render(language, prefix).length());
    }
    if (path.startsWith("help-command-") && !CommandSyntaxText.plain(text).contains("/")) {
      String root = path.startsWith("help-command-admin-") ? "/mba " : "/mb ";
      // These three player help lines are words under send, so send joins the context.
      if (Set.of("help-command-letter", "help-command-package", "help-command-money")
          .contains(path)) root += "send ";
      return render(language, root + text).substring(render(language, root).length());
    }
    String rendered = render(language, text);
    // Flag names are replaced only as whole words or right after a & or § code, and only when
    // followed by the end, whitespace, punctuation, = or another such code.
    if (path.startsWith("adminsend-") || path.startsWith("help-desc-admin-send-")) {
      for (String flag : flags)
        rendered =
            rendered.replaceAll(
                "(?:(?<![\\p{L}\\p{N}_-])|(?<=[&\u00a7][0-9a-fk-or]))"
                    + Pattern.quote(flag)
                    + "(?=$|[\\s=.,;:!?<>\\[\\]]|[&\u00a7][0-9a-fk-or])",
                Matcher.quoteReplacement(alias(language, flag)));
      // Fragments with payload tags or flags but no command of their own are then rendered behind
      // /mba sp <recipients> to localize those too.
      if (!CommandSyntaxText.plain(text).contains("/")
          && (text.contains("t:") || text.contains("r:") || text.contains("--"))) {
        String prefix = "/mba sp <recipients> ";
        rendered = render(language, prefix + rendered).substring(render(language, prefix).length());
      }
    }
    return rendered;
  }

  /**
   * A recognized /root starts a grammar path, each later token is resolved against the route for
   * that path and replaced with its alias, and whitespace between tokens is copied unchanged.
   * Flags, quoted values, payload tags, bracketed audiences and alternative groups such as <a|b>
   * are translated too, with placeholder labels passed to renderArguments.
   */
  public String render(String language, String text) {
    if (text == null) return text;
    Matcher matcher = TOKEN.matcher(text);
    StringBuilder result = new StringBuilder();
    // Null until a root is seen; holds the path so far, restarts at each new root and ends at a
    // lone -.
    List<String> grammar = null;
    boolean admin = false;
    char quote = 0;
    boolean flagValue = false;
    // Words of an open alternative group and its bracket depth, which may span several tokens, as
    // in [a | b].
    Set<String> alternativeChoices = Set.of();
    int alternativeDepth = 0;
    int end = 0;
    while (matcher.find()) {
      String raw = matcher.group();
      // Formatting codes are removed for matching but kept in raw, and trailing punctuation is
      // ignored, so /mb, still matches.
      String plain = COLORS.matcher(raw).replaceAll("");
      String structural = plain.replaceFirst("[.,;:!?\\)\\]\\}]+$", "");
      String replacement = raw;
      // A token made only of formatting codes is copied and does not advance the grammar.
      if (plain.isEmpty()) {
        result.append(text, end, matcher.start()).append(raw);
        end = matcher.end();
        continue;
      }
      // Roots are only recognized outside quotes and flag values; /mailbox and /mailboxgui keep
      // the mailbox display role, other roots use their canonical role.
      if (quote == 0 && !flagValue && structural.startsWith("/")
          && roots.recognized(structural.substring(1))) {
        grammar = new ArrayList<>();
        String role = roots.canonical(structural.substring(1));
        admin = role.equals("mba");
        String displayRole =
            structural.equalsIgnoreCase("/mailbox") || structural.equalsIgnoreCase("/mailboxgui")
                ? "mailbox"
                : role;
        replacement = raw.replace(structural,
            "/" + roots.display(CommandLanguageContext.rootLanguage(localeCode(language)), displayRole));
        quote = 0;
        flagValue = false;
      } else if (grammar != null) {
        // Quoted runs and flag values join the path but are not translated, apart from placeholder
        // labels.
        if (quote != 0 || flagValue || plain.startsWith("\"") || plain.startsWith("'")) {
          if (quote != 0) {
            if (plain.endsWith(String.valueOf(quote))) quote = 0;
          } else quote = openingQuote(plain);
          flagValue = false;
          grammar.add(plain);
          result.append(text, end, matcher.start()).append(renderArguments(language, raw));
          end = matcher.end();
          continue;
        }
        // A lone - ends the command syntax, so the description after it stays as written.
        if (plain.equals("-")) {
          grammar = null;
          result.append(text, end, matcher.start()).append(raw);
          end = matcher.end();
          continue;
        }
        // Both canonical words and placeholder tokens go into the path, so the next lookup can hit
        // a literal route or fall back to a * wildcard.
        String[] previous = grammar.toArray(String[]::new);
        Set<String> choices = allowed(previous, previous.length, admin);
        String word = canonical(language, structural, choices);
        // The alias replaces only the structural part, keeping surrounding punctuation and codes.
        if (choices.contains(word)) {
          replacement = raw.replace(structural, alias(language, word));
          grammar.add(word);
        } else if (!((plain.startsWith("[") || plain.startsWith("<") || plain.startsWith("{"))
            && plain.contains("|"))) {
          int equals = plain.indexOf('=');
          String name = equals < 0 ? plain : plain.substring(0, equals);
          // A flag, or an optional group starting with [--, gets each flag name inside localized;
          // a flag without = makes the next token its value.
          if (flags.contains(name) || plain.startsWith("[--")) {
            for (String flag : flags)
              replacement =
                  replacement.replaceAll(
                      Pattern.quote(flag) + "(?=$|[=\\]><}|])",
                      Matcher.quoteReplacement(alias(language, flag)));
            if (equals < 0) flagValue = true;
            else quote = openingQuote(plain.substring(equals + 1));
          }
          grammar.add(plain);
        } else {
          // A bracketed group containing | opens an alternative set with the words allowed here;
          // an already open set is kept.
          if (alternativeChoices.isEmpty()) {
            alternativeChoices = choices;
            alternativeDepth = 0;
          }
          grammar.add(plain);
        }
        // For a return tag with a known return value the value is localized along with the tag.
        int colon = plain.indexOf(':');
        if (colon >= 0 && payloadTags.contains(plain.substring(0, colon + 1))) {
          String tag = plain.substring(0, colon + 1);
          String value = plain.substring(colon + 1);
          if (Set.of("r:", "return:").contains(tag) && returnValues.contains(value))
            replacement = raw.replace(plain, alias(language, tag) + alias(language, value));
          else replacement = raw.replace(tag, alias(language, tag));
        }
        if (plain.startsWith("<") || plain.startsWith("[") || plain.startsWith("{"))
          for (String audience : audiences)
            replacement =
                replacement.replaceAll(
                    "(?<=[<{\\[|])" + Pattern.quote(audience) + "(?=[|>}\\]])",
                    Matcher.quoteReplacement(alias(language, audience)));
      }
      // While a group is open, its words between brackets or | are localized in this and the
      // following tokens.
      if (!alternativeChoices.isEmpty()) {
        for (String choice : alternativeChoices)
          replacement =
              replacement.replaceAll(
                  "(?<=[<{\\[|])" + Pattern.quote(choice) + "(?=[|>}\\]]|$)",
                  Matcher.quoteReplacement(alias(language, choice)));
        // Depth counts opening minus closing brackets, e.g. <x|y> nets 0 and closes the group on
        // the same token, while [x leaves 1 until a later ].
        for (char character : plain.toCharArray()) {
          if (character == '<' || character == '[' || character == '{') {
            alternativeDepth++;
          }
          if (character == '>' || character == ']' || character == '}') {
            alternativeDepth--;
          }
        }
        if (alternativeDepth <= 0) alternativeChoices = Set.of();
      }
      result
          .append(text, end, matcher.start())
          .append(grammar == null ? replacement : renderArguments(language, replacement));
      end = matcher.end();
    }
    return result.append(text.substring(end)).toString();
  }

  private static String lower(String value) {
    return value.toLowerCase(Locale.ROOT);
  }

  /**
   * Labels are translated only in the text between formatting codes, so a code is never read as
   * part of a label. English and tokens without brackets pass through.
   */
  private String renderArguments(String language, String token) {
    if (localeCode(language).equals("en")) return token;
    Map<String, String> labels = arguments.getOrDefault(localeCode(language), Map.of());
    if (labels.isEmpty() || (!token.contains("<") && !token.contains("[") && !token.contains("{"))) {
      return token;
    }
    Matcher formatting = COLORS.matcher(token);
    StringBuilder result = new StringBuilder();
    int end = 0;
    while (formatting.find()) {
      result.append(renderArgumentLabels(token.substring(end, formatting.start()), labels));
      result.append(formatting.group());
      end = formatting.end();
    }
    return result.append(renderArgumentLabels(token.substring(end), labels)).toString();
  }

  /**
   * A label is an identifier after <, {, [, :, comma or | and before >, }, ], comma, :, | or . or
   * the end; e.g. <player> is looked up as player and kept when the language has no entry.
   */
  private static String renderArgumentLabels(String text, Map<String, String> labels) {
    Matcher matcher =
        Pattern.compile("(?<=[<{\\[:,|])([A-Za-z][A-Za-z0-9_-]*)(?=[>}\\],:|.]|$)")
            .matcher(text);
    return matcher.replaceAll(
        match -> Matcher.quoteReplacement(
            labels.getOrDefault(lower(match.group(1)), match.group(1))));
  }

  /**
   * pt-BR becomes pt_br, and the bare ptbr is mapped to pt_br as well.
   */
  private static String localeCode(String value) {
    String code = lower(value).replace('-', '_');
    return code.equals("ptbr") ? "pt_br" : code;
  }
}
