/*
 * Compose steps, each naming the input the session expects next.
 */
package com.telvetor.mailboxgui.model;

public enum PackageComposeStage {
    WAITING_FOR_TARGET,
    WAITING_FOR_ITEMS,
    WAITING_FOR_MESSAGE,
    WAITING_FOR_COD_AMOUNT,
    WAITING_FOR_EXPERIENCE_AMOUNT
}
