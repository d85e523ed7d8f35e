/*
 * Sources a mail can be tagged with, plus LEGACY_UNKNOWN as a separate value.
 */
package com.telvetor.mailboxgui.model;

public enum InternalMailOrigin {
    PLAYER,
    ADMIN,
    API,
    SYSTEM,
    LEGACY_UNKNOWN
}
