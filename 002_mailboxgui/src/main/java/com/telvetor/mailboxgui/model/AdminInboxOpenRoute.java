/*
 * Distinguishes opening the admin inbox by command from opening it through admin tools.
 */
package com.telvetor.mailboxgui.model;

public enum AdminInboxOpenRoute {
    COMMAND,
    ADMIN_TOOLS
}
