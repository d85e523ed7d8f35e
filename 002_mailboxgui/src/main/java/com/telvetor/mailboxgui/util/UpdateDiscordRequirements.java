/*
 * Holds the Discord integration requirements a release publishes, a minimum version and an
 * integration protocol, either of which may be absent. It judges an installed integration against
 * them. The constructor rejects malformed values, and assess turns what is installed into one of
 * four Satisfaction outcomes.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;

public record UpdateDiscordRequirements(String minimumVersion, Integer integrationProtocol) {
    /**
     * A null field means not published. A present version must pass validVersion, and a present
     * protocol must be at least 1.
     */
    public UpdateDiscordRequirements {
        if ((minimumVersion != null && !validVersion(minimumVersion))
                || (integrationProtocol != null && integrationProtocol < 1)) {
            throw new IllegalArgumentException("Invalid release Discord requirements");
        }
    }

    public enum Satisfaction { SATISFIED, UPDATE_REQUIRED, UNVERIFIED, NOT_INSTALLED }
    /**
     * Rejects null and any value with surrounding whitespace, then accepts exactly what the
     * DiscordCompatibilityRequirements constructor accepts as a version.
     */
    public static boolean validVersion(String version) {
        if (version == null || !version.equals(version.trim())) return false;
        try { new DiscordCompatibilityRequirements(version, 1, 1); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }
    public boolean published() { return minimumVersion != null || integrationProtocol != null; }
    /**
     * Checks run in order: not installed first, then a too-old version, then a protocol mismatch,
     * and only then whether enough is known to call the result satisfied.
     */
    public Satisfaction assess(boolean installed, String version, Integer protocol) {
        if (!installed) return Satisfaction.NOT_INSTALLED;
        // Only the VERSION_TOO_OLD reason counts here; any other reason falls through to the later
        // checks.
        if (minimumVersion != null && new DiscordCompatibilityRequirements(
                minimumVersion, 1, Integer.MAX_VALUE).reason(version, 1)
                == DiscordCompatibilityRequirements.Reason.VERSION_TOO_OLD) {
            return Satisfaction.UPDATE_REQUIRED;
        }
        // Equality is checked, not ordering, so a reported protocol 4 against a required 3 also
        // gives UPDATE_REQUIRED. An unknown reported protocol skips this check.
        if (integrationProtocol != null && protocol != null && !integrationProtocol.equals(protocol)) {
            return Satisfaction.UPDATE_REQUIRED;
        }
        // SATISFIED needs both requirements published plus a valid reported version and protocol.
        // A release that publishes only a protocol can at best be UNVERIFIED.
        if (minimumVersion == null || integrationProtocol == null || !validVersion(version)
                || (integrationProtocol != null && protocol == null)) return Satisfaction.UNVERIFIED;
        return Satisfaction.SATISFIED;
    }
}
