/*
 * Steps of letter composition; a new session starts at WAITING_FOR_TARGET.
 */
package com.telvetor.mailboxgui.model;

public enum LetterComposeStage {
    WAITING_FOR_TARGET,
    WAITING_FOR_MESSAGE,
    WAITING_FOR_BOOK_DRAFT,
    WAITING_FOR_BOOK_REVIEW
}
