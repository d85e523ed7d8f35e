/*
 * Form of a composed letter: CLASSIC, the session default, or BOOK.
 */
package com.telvetor.mailboxgui.model;

public enum LetterComposeType {
    CLASSIC,
    BOOK
}
