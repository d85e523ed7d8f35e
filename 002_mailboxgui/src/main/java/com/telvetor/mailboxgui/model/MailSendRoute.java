/*
 * Entry points a mail can be sent from: player GUI or commands, admin tools or command, and API.
 */
package com.telvetor.mailboxgui.model;

public enum MailSendRoute {
    PLAYER_GUI,
    PLAYER_LETTER_COMMAND,
    PLAYER_PACKAGE_COMMAND,
    PLAYER_MONEY_COMMAND,
    ADMIN_TOOLS,
    ADMIN_COMMAND,
    API
}
