/*
 * Checks MailTextFormatting with fixed inputs. legacy turns ampersand codes, hex and
 * MiniMessage-style tags into section codes while leaving placeholders alone; plain strips
 * formatting. replaceIsolated inserts a value whose colours do not leak into the text after it.
 */
package com.telvetor.mailboxgui.api.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Mail and message text: legacy & codes, hex, MiniMessage tags, placeholders kept, isolated values. */
class MailTextFormattingTest {

    @Test
    void legacyAndMiniMessageBecomeSectionCodesAndPlaceholdersSurvive() {
        assertEquals("§aHi §x§f§f§0§0§0§0Red §lB", MailTextFormatting.legacy("&aHi &#ff0000Red &lB"));
        assertEquals("§cHi§r <player> %name% {id}", MailTextFormatting.legacy("<red>Hi</red> <player> %name% {id}"));
        // A two-colour gradient over two letters gives each letter one endpoint colour.
        assertEquals("§ca§9b", MailTextFormatting.legacy("<gradient:red:blue>ab</gradient>"));
        assertEquals("Hi <player> %name%", MailTextFormatting.plain("<red>Hi</red> <player> %name%"));
        assertEquals("Hex B", MailTextFormatting.plain("&x&f&f&0&0&0&0Hex &lB"));
        // An unknown tag stays as literal text.
        assertEquals("<unknowntag>x", MailTextFormatting.legacy("<unknowntag>x"));
        // The inserted value's colour is ended with a reset, and the surrounding yellow is applied
        // again after it.
        assertEquals("§eHello §cBob§r§e!", MailTextFormatting.replaceIsolated("&eHello %name%!", "%name%", "&cBob"));
        assertEquals("§e§lHello Bob!", MailTextFormatting.replaceIsolated("&e&lHello %name%!", "%name%", "Bob"));
    }
}
