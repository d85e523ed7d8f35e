/*
 * Ways a package can be sent: standard, or one of three COD variants.
 */
package com.telvetor.mailboxgui.model;

public enum PackageSendMode {
    STANDARD_PACKAGE,
    VAULT_COD,
    ITEM_CURRENCY_COD,
    COMBINED_COD
}
