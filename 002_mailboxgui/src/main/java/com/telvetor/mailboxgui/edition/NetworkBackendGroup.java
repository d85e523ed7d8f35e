package com.telvetor.mailboxgui.edition;

import java.util.List;

/** Edition-neutral backend-group configuration used by the App bridge contract. */
public record NetworkBackendGroup(String name, List<String> members) {
    public NetworkBackendGroup {
        // A null member list becomes empty and others are copied unmodifiable, so members() is
        // never null and later changes to the caller's list do not show. List.copyOf throws on a
        // null element.
        members = members == null ? List.of() : List.copyOf(members);
    }
}
