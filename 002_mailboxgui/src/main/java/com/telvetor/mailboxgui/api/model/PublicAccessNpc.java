/*
 * Plain holder pairing an id and name with one location.
 */
package com.telvetor.mailboxgui.api.model;

public record PublicAccessNpc(String id, String name, MailboxLocation location) {}
