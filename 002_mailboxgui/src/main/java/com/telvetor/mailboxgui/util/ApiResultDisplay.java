/*
 * Turns English result and warning strings into translated text. The static block registers two
 * kinds of entries, each keyed as "api-result-detail-" plus a suffix: fixed messages found by
 * exact text, and regex rules whose captured numbers fill `%name%` placeholders. A lookup tries an
 * exact match first, then each rule in order, and returns the input unchanged when nothing
 * matches. A translator result counts as missing when it is null, blank, equal to the key, or
 * contains "Missing message: <key>"; the English default is then used instead.
 */
package com.telvetor.mailboxgui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiResultDisplay {
    /**
     * `parameters` names the capture groups in order, so the name at index i receives group i+1.
     */
    private record Rule(Pattern pattern, String key, String english, List<String> parameters) {}

    /**
     * Keyed by the full English message text, not by the key, so a lookup needs the text to match
     * exactly; registering the same text twice keeps only the later key.
     */
    private static final Map<String, String> EXACT = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so `englishDefaults` lists keys in registration order.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    /**
     * Rules are tried in list order and the first full match wins.
     */
    private static final List<Rule> RULES = new ArrayList<>();

    static {
        exact("letter-request-null", "Letter request cannot be null.");
        exact("letter-cancelled", "Letter send was cancelled by an API event listener.");
        exact("expiration-invalid", "Expiration duration is invalid.");
        exact("letters-disabled", "Letters are disabled.");
        exact("letter-message-blank", "Letter message cannot be blank.");
        exact("recipient-required", "At least one recipient is required.");
        exact("book-request-null", "Book letter request cannot be null.");
        exact("book-cancelled", "Book letter send was cancelled by an API event listener.");
        exact("book-title-blank", "Book letter title cannot be blank.");
        exact("book-message-blank", "Book letter message cannot be blank.");
        exact("book-create-failed", "Book letter item could not be created.");
        exact("package-request-null", "Package request cannot be null.");
        exact("package-cancelled", "Package send was cancelled by an API event listener.");
        exact("packages-disabled", "Packages are disabled.");
        exact("cod-economy-required", "Vault/economy Cash on Demand packages require Vault economy support.");
        exact("cod-item-currency-disabled", "Item-currency Cash on Demand packages are disabled.");
        exact("cod-sender-required", "COD sender return requires a sender UUID.");
        exact("admin-inbox-disabled", "Shared Admin Inbox return handling is disabled.");
        exact("cod-return-requires-cod", "Admin Inbox COD return settings require a COD package.");
        exact("cod-nested-package", "Nested MailboxGUI packages cannot be used as COD item currency.");
        exact("cod-loaded-shulker", "Non-empty shulker boxes cannot be used as COD item currency.");
        exact("package-xp-disabled", "Package experience items are disabled.");
        exact("package-xp-create-failed", "Package experience item could not be created.");
        exact("package-empty", "Package contents cannot be empty.");
        exact("package-nested", "Nested MailboxGUI packages are not allowed.");
        exact("package-loaded-shulker", "Non-empty shulker boxes are not allowed.");
        exact("package-create-failed", "Package item could not be created.");
        exact("money-request-null", "Money request cannot be null.");
        exact("money-cancelled", "Money send was cancelled by an API event listener.");
        exact("money-disabled", "Money mail is disabled.");
        exact("money-economy-required", "Money mail requires Vault economy support.");
        exact("money-amount-invalid", "Money amount must be greater than zero.");
        exact("mail-create-failed", "Mail item could not be created.");
        exact("inbox-save-failed", "Mailbox data could not be saved.");
        exact("delayed-queue-failed", "Delayed mail could not be queued for persistent delivery.");
        exact("recipient-null", "Recipient cannot be null.");
        exact("recipient-npc", "Citizens NPCs cannot receive player mail.");
        exact("recipient-not-found", "Recipient was not found in MailboxGUI data.");
        exact("recipient-unregistered", "Recipient does not have a registered mailbox.");
        exact("single-server-only", "This edition supports single-server delivery only.");
        rule("package-slot-limit",
                "Package exceeds the configured package limit. Requested ([0-9]+) content slot\\(s\\), but this server only allows ([0-9]+)\\.",
                "Package exceeds the configured package limit. Requested %requested% content slots; this server allows %limit%.",
                "requested", "limit");
        rule("cod-slot-limit",
                "COD item-currency price exceeds the configured package limit. Requested ([0-9]+) item-currency slot\\(s\\), but this server only allows ([0-9]+)\\.",
                "COD item-currency price exceeds the configured package limit. Requested %requested% item-currency slots; this server allows %limit%.",
                "requested", "limit");
        rule("queued-delay", "Queued for persistent delivery in ([0-9]+) second\\(s\\)\\.",
                "Queued for persistent delivery in %seconds% seconds.", "seconds");
    }

    private ApiResultDisplay() {
    }

    /**
     * Registers the text in both directions: English to key for lookup, and key to English as the
     * fallback default.
     */
    private static void exact(String suffix, String english) {
        String key = "api-result-detail-" + suffix;
        EXACT.put(english, key);
        DEFAULTS.put(key, english);
    }

    /**
     * Rules go into `DEFAULTS` but not into `EXACT`, so their text is reached only through the
     * regex; the patterns escape `(`, `)` and `.` so that these characters match literally.
     */
    private static void rule(String suffix, String pattern, String english, String... parameters) {
        String key = "api-result-detail-" + suffix;
        DEFAULTS.put(key, english);
        RULES.add(new Rule(Pattern.compile(pattern), key, english, List.of(parameters)));
    }

    /**
     * Returns a read-only view; the maps are filled only during static initialisation.
     */
    public static Map<String, String> englishDefaults() {
        return Collections.unmodifiableMap(DEFAULTS);
    }

    /**
     * A null or blank original returns `genericFallback` as given, without passing it through the
     * translator.
     */
    public static String reason(String original, String genericFallback, Function<String, String> translator) {
        return original == null || original.isBlank() ? genericFallback : knownOrOriginal(original, translator);
    }

    public static String warning(String original, Function<String, String> translator) {
        // Null becomes an empty string; any other text, including a blank one, goes through the
        // lookup and comes back unchanged if nothing matches.
        return original == null ? "" : knownOrOriginal(original, translator);
    }

    /**
     * Builds the key from the status in lower case, with underscores turned into hyphens: prefix
     * "p-" and status NOT_FOUND give "p-not-found". If that key is missing, the result is the
     * translation of prefix plus "invalid-request", returned without a missing check.
     */
    public static String enumValue(String prefix, String status, Function<String, String> translator) {
        String key = prefix + status.toLowerCase(Locale.ROOT).replace('_', '-');
        String value = translator.apply(key);
        return missing(key, value) ? translator.apply(prefix + "invalid-request") : value;
    }

    /**
     * Covers translators that return null, blank text, the key itself, or an embedded "Missing
     * message" notice.
     */
    private static boolean missing(String key, String value) {
        return value == null || value.isBlank() || value.equals(key) || value.contains("Missing message: " + key);
    }

    /**
     * Worked example: "Queued for persistent delivery in 30 second(s)." matches the queued-delay
     * rule, group 1 "30" is bound to "seconds", and the template "…in %seconds% seconds." becomes
     * "…in 30 seconds.".
     */
    private static String knownOrOriginal(String original, Function<String, String> translator) {
        String key = EXACT.get(original);
        if (key != null) return translated(key, DEFAULTS.get(key), translator);
        for (Rule rule : RULES) {
            Matcher matcher = rule.pattern().matcher(original);
            // `matches()` requires the whole string to match, so text before or after the pattern
            // makes the rule fail.
            if (!matcher.matches()) continue;
            String template = translated(rule.key(), rule.english(), translator);
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < rule.parameters().size(); i++) values.put(rule.parameters().get(i), matcher.group(i + 1));
            // Only lower-case names are treated as placeholders; a name with no captured value is
            // put back verbatim as `%name%`.
            Matcher placeholders = Pattern.compile("%([a-z]+)%").matcher(template);
            StringBuffer output = new StringBuffer();
            while (placeholders.find()) placeholders.appendReplacement(output, Matcher.quoteReplacement(values.getOrDefault(placeholders.group(1), placeholders.group())));
            placeholders.appendTail(output);
            return output.toString();
        }
        // Text that matches no registered message passes through untranslated.
        return original;
    }

    /**
     * Falls back to the registered English when the translator has no usable text for the key.
     */
    private static String translated(String key, String english, Function<String, String> translator) {
        String value = translator.apply(key);
        return missing(key, value) ? english : value;
    }
}
