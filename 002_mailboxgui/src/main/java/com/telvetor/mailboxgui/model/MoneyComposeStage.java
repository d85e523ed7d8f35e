/*
 * Stages of a money compose session; new sessions begin at SELECTING_MESSAGE_MODE.
 */
package com.telvetor.mailboxgui.model;

public enum MoneyComposeStage {
    SELECTING_MESSAGE_MODE,
    WAITING_FOR_MESSAGE,
    WAITING_FOR_AMOUNT
}
