package com.telvetor.mailboxgui.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Minecraft release such as 1.21.4 or 26.1, read from the server's version strings or a package
 * manifest. Both the old "1.x.y" and the newer "26.x" numbering parse, so release ranges can be
 * checked across the change. The lenient dotted-number comparison also serves plugin release
 * versions in the update checker, so it is kept here once.
 */
public final class MinecraftServerVersion implements Comparable<MinecraftServerVersion> {

    /** Server.getVersion() names the build first and the release last, as "(MC: 1.21.4)". */
    private static final Pattern MC_TAG = Pattern.compile("\\(MC:\\s*([^)]*)\\)");
    /**
     * Two or three numbers at the start, e.g. the "1.21.4" of Server.getBukkitVersion()'s
     * "1.21.4-R0.1-SNAPSHOT"; text that does not start that way is not a release.
     */
    private static final Pattern RELEASE = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?(?![\\d.])");

    private final int[] parts;

    private MinecraftServerVersion(int[] parts) {
        this.parts = parts;
    }

    /** Empty when the text holds no release number, so callers can fall back or skip. */
    public static Optional<MinecraftServerVersion> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        Matcher tag = MC_TAG.matcher(text);
        String release = (tag.find() ? tag.group(1) : text).trim();
        Matcher matcher = RELEASE.matcher(release);
        if (!matcher.lookingAt()) {
            return Optional.empty();
        }
        return Optional.of(new MinecraftServerVersion(parseParts(matcher.group())));
    }

    /** 1 for 1.21.4, 26 for 26.1. */
    public int getMajor() {
        return parts[0];
    }

    /** 21 for 1.21.4, 1 for 26.1. */
    public int getMinor() {
        return parts[1];
    }

    /** Both bounds are inclusive. */
    public boolean isInRange(MinecraftServerVersion min, MinecraftServerVersion max) {
        return compareTo(min) >= 0 && compareTo(max) <= 0;
    }

    @Override
    public int compareTo(MinecraftServerVersion other) {
        return compareParts(parts, other.parts);
    }

    /**
     * Compares two version strings number by number; anything after the first "-" is ignored and
     * unreadable parts count as 0, so 6.0.0-beta equals 6.0.0.
     */
    public static int compare(String first, String second) {
        return compareParts(parseParts(first), parseParts(second));
    }

    /** A missing part counts as 0, so 1.21 equals 1.21.0. */
    private static int compareParts(int[] firstParts, int[] secondParts) {
        int maxLength = Math.max(firstParts.length, secondParts.length);

        for (int i = 0; i < maxLength; i++) {
            int firstValue = i < firstParts.length ? firstParts[i] : 0;
            int secondValue = i < secondParts.length ? secondParts[i] : 0;

            if (firstValue != secondValue) {
                return Integer.compare(firstValue, secondValue);
            }
        }

        return 0;
    }

    private static int[] parseParts(String version) {
        if (version == null || version.isBlank()) {
            return new int[] {0};
        }

        String cleanVersion = version.trim().split("-", 2)[0];
        String[] pieces = cleanVersion.split("\\.");
        int[] parts = new int[pieces.length];

        for (int i = 0; i < pieces.length; i++) {
            parts[i] = parsePart(pieces[i]);
        }

        return parts;
    }

    private static int parsePart(String input) {
        if (input == null || input.isBlank()) {
            return 0;
        }

        String digits = input.replaceAll("[^0-9]", "");
        if (digits.isBlank()) {
            return 0;
        }

        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
