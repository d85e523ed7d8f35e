/*
 * Kinds of mail: letters, packages, COD variants, money mail and LEGACY_UNKNOWN.
 */
package com.telvetor.mailboxgui.model;

public enum InternalMailType {
    PAPER_LETTER,
    BOOK_LETTER,
    PACKAGE,
    COD_PACKAGE,
    RETURNED_COD_PACKAGE,
    COD_ITEM_CURRENCY_PAYMENT,
    MONEY_MAIL,
    LEGACY_UNKNOWN
}
