/*
 * Immutable choice of which backends a network delivery reaches: the whole network, only the
 * current backend, a listed set, all but a listed set, or a named group. Each factory goes through
 * the one private constructor, which normalises every backend id and the group name to trimmed
 * lower case. Callers can therefore compare tokens directly. The two argument-free targets are
 * shared instances.
 */
package com.telvetor.mailboxgui.api.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class NetworkDeliveryTarget {
    public enum Type {
        WHOLE_NETWORK,
        CURRENT_BACKEND_ONLY,
        ONLY_BACKENDS,
        EXCLUDE_BACKENDS,
        BACKEND_GROUP
    }

    private static final NetworkDeliveryTarget WHOLE_NETWORK =
            new NetworkDeliveryTarget(Type.WHOLE_NETWORK, List.of(), List.of(), null);
    private static final NetworkDeliveryTarget CURRENT_BACKEND_ONLY =
            new NetworkDeliveryTarget(Type.CURRENT_BACKEND_ONLY, List.of(), List.of(), null);

    private final Type type;
    private final List<String> allowedBackends;
    private final List<String> excludedBackends;
    private final String backendGroup;

    /**
     * A null type falls back to WHOLE_NETWORK. The lists are normalised and then wrapped
     * read-only, and a blank group becomes null.
     */
    private NetworkDeliveryTarget(Type type, List<String> allowedBackends, List<String> excludedBackends, String backendGroup) {
        this.type = type == null ? Type.WHOLE_NETWORK : type;
        this.allowedBackends = Collections.unmodifiableList(normalizeList(allowedBackends));
        this.excludedBackends = Collections.unmodifiableList(normalizeList(excludedBackends));
        this.backendGroup = normalizeToken(backendGroup);
    }

    public static NetworkDeliveryTarget wholeNetwork() {
        return WHOLE_NETWORK;
    }

    public static NetworkDeliveryTarget currentBackendOnly() {
        return CURRENT_BACKEND_ONLY;
    }

    public static NetworkDeliveryTarget onlyBackends(List<String> backendIds) {
        return new NetworkDeliveryTarget(Type.ONLY_BACKENDS, backendIds, List.of(), null);
    }

    public static NetworkDeliveryTarget excludeBackends(List<String> backendIds) {
        return new NetworkDeliveryTarget(Type.EXCLUDE_BACKENDS, List.of(), backendIds, null);
    }

    public static NetworkDeliveryTarget backendGroup(String groupName) {
        return new NetworkDeliveryTarget(Type.BACKEND_GROUP, List.of(), List.of(), groupName);
    }

    public Type getType() {
        return type;
    }

    public List<String> getAllowedBackends() {
        return allowedBackends;
    }

    public List<String> getExcludedBackends() {
        return excludedBackends;
    }

    public String getBackendGroup() {
        return backendGroup;
    }

    public boolean isWholeNetwork() {
        return type == Type.WHOLE_NETWORK;
    }

    /**
     * Normalises each entry, then drops nulls, blanks and later duplicates while keeping
     * first-seen order: [" Lobby", "lobby", ""] gives [lobby]. A null list yields an empty one.
     */
    private static List<String> normalizeList(List<String> values) {
        List<String> normalized = new ArrayList<>();
        if (values == null) return normalized;
        for (String value : values) {
            String token = normalizeToken(value);
            if (token != null && !normalized.contains(token)) normalized.add(token);
        }
        return normalized;
    }

    /**
     * Lowercases in Locale.ROOT so the result does not vary with the default locale; null or blank
     * input gives null.
     */
    private static String normalizeToken(String value) {
        return value == null || value.isBlank() ? null : value.trim().toLowerCase(Locale.ROOT);
    }
}
