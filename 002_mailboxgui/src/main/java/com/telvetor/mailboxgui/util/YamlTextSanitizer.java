/*
 * Strips characters that YAML does not allow in text. A string with no such characters comes back
 * as the same instance; otherwise a filtered copy is returned. Null and empty input pass through
 * unchanged.
 */
package com.telvetor.mailboxgui.util;

public final class YamlTextSanitizer {

    private YamlTextSanitizer() {
    }

    public static String removeInvalidYamlControlCharacters(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        StringBuilder filtered = null;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (isInvalidYamlControlCharacter(ch)) {
                if (filtered == null) {
                    filtered = new StringBuilder(value.length());
                    filtered.append(value, 0, i);
                }
                continue;
            }
            if (filtered != null) {
                filtered.append(ch);
            }
        }
        return filtered == null ? value : filtered.toString();
    }

    private static boolean isInvalidYamlControlCharacter(char ch) {
        // Covers control characters below 0x20 except tab, LF and CR, plus DEL and the C1 range
        // 0x7F–0x9F. The test is per UTF-16 char, so surrogate halves are kept.
        return (ch < 0x20 && ch != '\n' && ch != '\r' && ch != '\t') || (ch >= 0x7F && ch <= 0x9F);
    }
}
