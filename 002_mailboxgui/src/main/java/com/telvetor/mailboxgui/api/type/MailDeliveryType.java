/*
 * Kinds of mail: letters, packages, COD variants and money mail.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailDeliveryType {
    LETTER,
    BOOK_LETTER,
    PACKAGE,
    COD_PACKAGE,
    RETURNED_COD_PACKAGE,
    COD_ITEM_CURRENCY_PAYMENT,
    MONEY_MAIL
}
