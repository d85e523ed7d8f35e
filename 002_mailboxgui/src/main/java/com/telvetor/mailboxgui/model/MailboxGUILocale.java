/*
 * Maps each supported language code to the messages file for that language, and turns loosely
 * written user input into one of these locales, falling back to ENGLISH.
 */
package com.telvetor.mailboxgui.model;

import java.util.Locale;

public enum MailboxGUILocale {

    ENGLISH("en", "messages_en.yml"),
    SPANISH("es", "messages_es.yml"),
    FRENCH("fr", "messages_fr.yml"),
    GERMAN("de", "messages_de.yml"),
    SWEDISH("sv", "messages_sv.yml"),
    DUTCH("nl", "messages_nl.yml"),
    ITALIAN("it", "messages_it.yml"),
    JAPANESE("ja", "messages_ja.yml"),
    KOREAN("ko", "messages_ko.yml"),
    POLISH("pl", "messages_pl.yml"),
    PORTUGUESE_BRAZIL("pt_br", "messages_pt_br.yml"),
    RUSSIAN("ru", "messages_ru.yml"),
    UKRAINIAN("uk", "messages_uk.yml"),
    CHINESE_SIMPLIFIED("zh_cn", "messages_zh_cn.yml"),
    CHINESE_TRADITIONAL("zh_tw", "messages_zh_tw.yml"),
    CHINESE_HONG_KONG("zh_hk", "messages_zh_hk.yml");

    private final String code;
    private final String fileName;

    MailboxGUILocale(String code, String fileName) {
        this.code = code;
        this.fileName = fileName;
    }

    public String getCode() {
        return code;
    }

    public String getFileName() {
        return fileName;
    }

    public static MailboxGUILocale fromCode(String code) {
        if (code == null || code.isBlank()) {
            // Null or blank input gives ENGLISH, as does any code with no match below.
            return ENGLISH;
        }

        // Trims, lowercases and swaps hyphens for underscores, so "zh-TW" becomes "zh_tw" and
        // matches CHINESE_TRADITIONAL.
        String normalized = code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Bare "pt" and "ptbr" both map to the only Portuguese entry, pt_br.
        if (normalized.equals("ptbr") || normalized.equals("pt")) {
            normalized = "pt_br";
        }

        for (MailboxGUILocale locale : values()) {
            if (locale.code.equals(normalized)) {
                return locale;
            }
        }

        return ENGLISH;
    }
}
