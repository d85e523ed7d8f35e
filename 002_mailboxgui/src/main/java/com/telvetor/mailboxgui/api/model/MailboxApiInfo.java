/*
 * Describes the mailbox API and the plugin behind it. Null version or edition strings become
 * "unknown", and the capability set is copied unmodifiable or made empty.
 */
package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.ApiCapability;

import java.util.Set;

public record MailboxApiInfo(String apiVersion, String pluginVersion, String edition,
                             boolean primaryThreadRequired, int packageContentLimit,
                             Set<ApiCapability> capabilities) {
    public MailboxApiInfo {
        apiVersion = apiVersion == null ? "unknown" : apiVersion;
        pluginVersion = pluginVersion == null ? "unknown" : pluginVersion;
        edition = edition == null ? "unknown" : edition;
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }

    /**
     * The null test is needed because an immutable set from Set.copyOf throws on contains(null).
     */
    public boolean supports(ApiCapability capability) {
        return capability != null && capabilities.contains(capability);
    }
}
