package com.telvetor.mailboxgui.edition;

import java.util.UUID;

/** Immutable subset of network player data consumed outside the network package. */
public record NetworkPlayerRecord(UUID uuid,
                                  String playerName,
                                  String lastSeenServerId,
                                  String lastSeenServerDisplayName,
                                  String lastSeenWorld,
                                  boolean online,
                                  long lastSeenAt,
                                  long heartbeatAt) {}
