/*
 * Immutable summary of what one send route allows: mail types, package modes, and lists of
 * configuration, dependency and permission failures. Null collections become empty and others are
 * copied immutably, so the query methods never see null.
 */
package com.telvetor.mailboxgui.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public record MailSendCapability(
        MailSendRoute route,
        Set<MailSendType> availableTypes,
        Set<PackageSendMode> packageModes,
        List<String> configurationFailures,
        List<String> dependencyFailures,
        List<String> permissionFailures
) {

    public MailSendCapability {
        availableTypes = availableTypes == null ? Set.of() : Set.copyOf(availableTypes);
        packageModes = packageModes == null ? Set.of() : Set.copyOf(packageModes);
        configurationFailures = configurationFailures == null ? List.of() : List.copyOf(configurationFailures);
        dependencyFailures = dependencyFailures == null ? List.of() : List.copyOf(dependencyFailures);
        permissionFailures = permissionFailures == null ? List.of() : List.copyOf(permissionFailures);
    }

    public boolean isAvailable(MailSendType type) {
        return availableTypes.contains(type);
    }

    public boolean hasAnyAvailableMailType() {
        return !availableTypes.isEmpty();
    }

    public boolean hasPackageMode(PackageSendMode mode) {
        return packageModes.contains(mode);
    }

    public int availableTypeCount() {
        return availableTypes.size();
    }

    public MailSendType onlyAvailableType() {
        // Returns the single type only when exactly one is available; none or several, for example
        // LETTER and PACKAGE, give null.
        return availableTypes.size() == 1 ? availableTypes.iterator().next() : null;
    }

    public static MailSendCapability empty(MailSendRoute route) {
        // Starts with no types or modes, so hasAnyAvailableMailType is false and onlyAvailableType
        // is null.
        return new MailSendCapability(route, EnumSet.noneOf(MailSendType.class),
                EnumSet.noneOf(PackageSendMode.class), List.of(), List.of(), List.of());
    }
}
