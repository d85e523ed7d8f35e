package com.telvetor.mailboxgui.api.model;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * The DiscBridge releases and integration protocols this MailboxGUI build works with. A companion
 * is supported only when its version parses, is at least the minimum, and its protocol lies in
 * the accepted range. Kept free of plugin internals because it is part of the public API.
 */
public final class DiscordCompatibilityRequirements {

    /**
     * Dotted numbers with an optional "-suffix", e.g. 1.2.0 or 1.2.0-SNAPSHOT; surrounding spaces
     * make a version invalid. Declared before CURRENT, which is checked against it.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.]+)?");

    /**
     * Protocol 1 is the only integration protocol the API defines (MailboxDiscordApi's default), so
     * every DiscBridge release that speaks it is accepted.
     */
    public static final DiscordCompatibilityRequirements CURRENT =
            new DiscordCompatibilityRequirements("1.0.0", 1, 1);

    /**
     * Why a companion is or is not supported. INVALID_VERSION is kept apart from VERSION_TOO_OLD
     * so that an unparsable installed version is not mistaken for a definite too-old result.
     */
    public enum Reason {
        SUPPORTED,
        INVALID_VERSION,
        VERSION_TOO_OLD,
        UNSUPPORTED_PROTOCOL
    }

    /**
     * Always matches VERSION because the constructor rejects anything else, so compareVersions can
     * parse each numeric part without checking it first.
     */
    private final String minimumVersion;
    private final int minProtocol;
    private final int maxProtocol;

    public DiscordCompatibilityRequirements(String minimumVersion, int minProtocol, int maxProtocol) {
        // A null or malformed minimum fails here, when the object is built, instead of making
        // every later reason() call report INVALID_VERSION.
        if (!isValidVersion(minimumVersion)) {
            throw new IllegalArgumentException("Invalid minimum DiscBridge version: " + minimumVersion);
        }
        this.minimumVersion = minimumVersion;
        this.minProtocol = minProtocol;
        this.maxProtocol = maxProtocol;
    }

    /**
     * The version is checked before the protocol, so an old release reports VERSION_TOO_OLD even
     * when its protocol is also out of range.
     */
    public Reason reason(String installedVersion, int protocol) {
        if (!isValidVersion(installedVersion)) {
            return Reason.INVALID_VERSION;
        }
        if (compareVersions(installedVersion, minimumVersion) < 0) {
            return Reason.VERSION_TOO_OLD;
        }
        // The range is inclusive at both ends, so CURRENT (1, 1) accepts exactly protocol 1.
        if (protocol < minProtocol || protocol > maxProtocol) {
            return Reason.UNSUPPORTED_PROTOCOL;
        }
        return Reason.SUPPORTED;
    }

    public boolean supports(String installedVersion, int protocol) {
        return reason(installedVersion, protocol) == Reason.SUPPORTED;
    }

    private static boolean isValidVersion(String version) {
        return version != null && VERSION.matcher(version).matches();
    }

    /**
     * Compares the numeric parts only; a missing part counts as 0 (1.2 equals 1.2.0) and the
     * suffix is ignored, so 1.2.0-SNAPSHOT meets a 1.2.0 minimum.
     */
    private static int compareVersions(String first, String second) {
        // The limit of 2 splits only at the first hyphen, so the whole suffix is dropped:
        // "1.2.0-rc.1" leaves "1.2.0".
        String[] firstParts = first.split("-", 2)[0].split("\\.");
        String[] secondParts = second.split("-", 2)[0].split("\\.");
        // The shorter version is padded with zeros: comparing 1.2 with 1.2.0 runs three rounds,
        // and the third compares 0 with 0.
        int length = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < length; i++) {
            // Parts are compared as numbers of any length, so 10 is newer than 9 and very large
            // parts cannot overflow.
            BigInteger a = new BigInteger(i < firstParts.length ? firstParts[i] : "0");
            BigInteger b = new BigInteger(i < secondParts.length ? secondParts[i] : "0");
            int comparison = a.compareTo(b);
            if (comparison != 0) {
                // The first differing part decides: 1.10.0 against 1.9.5 stops at the second part,
                // where 10 > 9.
                return comparison;
            }
        }
        // Versions whose numeric parts are equal count as equal whatever their suffixes, so
        // reason() lets them meet the minimum.
        return 0;
    }
}
