/*
 * Outcome of a package compatibility check: a status, a reason text and whether the package can be
 * claimed.
 */
package com.telvetor.mailboxgui.model;

public record PackageCompatibilityResult(Status status, String reason, boolean claimable) {

    public PackageCompatibilityResult(Status status, String reason) {
        // Without an explicit flag, only COMPATIBLE is claimable; the three-argument form can pair
        // any status with any flag.
        this(status, reason, status == Status.COMPATIBLE);
    }

    public static PackageCompatibilityResult compatible() {
        return new PackageCompatibilityResult(Status.COMPATIBLE, "Package is compatible.", true);
    }

    public enum Status {
        COMPATIBLE,
        LEGACY_PACKAGE_WITHOUT_MANIFEST,
        MISSING_MANIFEST,
        TARGETED_TO_OTHER_BACKEND,
        MATERIAL_UNSUPPORTED,
        DATA_VERSION_UNSUPPORTED,
        COD_PAYMENT_UNREADABLE,
        PACKAGE_UNREADABLE
    }
}
