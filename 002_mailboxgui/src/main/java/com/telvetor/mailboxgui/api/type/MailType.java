/*
 * Declares three mail kinds, letter, package and money, as bare enum constants with no fields or
 * methods.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailType {
    LETTER,
    PACKAGE,
    MONEY
}
