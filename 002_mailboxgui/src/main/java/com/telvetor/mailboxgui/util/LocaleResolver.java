/*
 * Maps a client locale string to a supported `MailboxGUILocale`. It returns null for blank or
 * unrecognized input, which leaves the fallback choice to the caller.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.util.Locale;

public final class LocaleResolver {
    private LocaleResolver() {}

    /** Resolves common Minecraft client locale identifiers such as en_us, en_GB, and pt-BR. */
    public static MailboxGUILocale resolve(String clientLocale) {
        if (clientLocale == null || clientLocale.isBlank()) return null;
        // Trimming, lowercasing and turning hyphens into underscores makes "pt-BR" become `pt_br`
        // and "en_GB" become `en_gb` before matching.
        String normalized = clientLocale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Portuguese matches only the Brazilian forms and a bare `pt`, so `pt_pt` returns null.
        // The other languages below accept any region by prefix but need the underscore, so a bare
        // `en` also returns null.
        if (normalized.equals("ptbr") || normalized.equals("pt_br") || normalized.equals("pt")) return MailboxGUILocale.PORTUGUESE_BRAZIL;
        if (normalized.startsWith("en_")) return MailboxGUILocale.ENGLISH;
        if (normalized.startsWith("es_")) return MailboxGUILocale.SPANISH;
        if (normalized.startsWith("fr_")) return MailboxGUILocale.FRENCH;
        if (normalized.startsWith("de_")) return MailboxGUILocale.GERMAN;
        if (normalized.startsWith("sv_")) return MailboxGUILocale.SWEDISH;
        if (normalized.startsWith("nl_")) return MailboxGUILocale.DUTCH;
        if (normalized.startsWith("it_")) return MailboxGUILocale.ITALIAN;
        if (normalized.startsWith("ja_")) return MailboxGUILocale.JAPANESE;
        if (normalized.startsWith("ko_")) return MailboxGUILocale.KOREAN;
        if (normalized.startsWith("pl_")) return MailboxGUILocale.POLISH;
        if (normalized.startsWith("ru_")) return MailboxGUILocale.RUSSIAN;
        if (normalized.startsWith("uk_")) return MailboxGUILocale.UKRAINIAN;
        // Chinese is matched by exact region, so `zh_sg` returns null.
        if (normalized.equals("zh_cn")) return MailboxGUILocale.CHINESE_SIMPLIFIED;
        if (normalized.equals("zh_tw")) return MailboxGUILocale.CHINESE_TRADITIONAL;
        if (normalized.equals("zh_hk")) return MailboxGUILocale.CHINESE_HONG_KONG;
        return null;
    }
}
