/*
 * Mail kinds a send route can offer: letter, package or money mail.
 */
package com.telvetor.mailboxgui.model;

public enum MailSendType {
    LETTER,
    PACKAGE,
    MONEY_MAIL
}
