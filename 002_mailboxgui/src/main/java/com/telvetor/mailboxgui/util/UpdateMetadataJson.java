/*
 * Turns a release response into a JSON object and reads update metadata from it. `first` returns
 * the first non-blank text found among several candidate keys. `discordRequirements` reads
 * DiscBridge requirements from two places: top-level keys and a nested `compatibility.discbridge`
 * object. It checks the type and format of each value, and throws `IllegalArgumentException` when
 * the two places disagree. Parsing happens once in the constructor, and both readers share the
 * resulting object.
 */
package com.telvetor.mailboxgui.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class UpdateMetadataJson {

    private final JsonObject fields;

    /**
     * Only a top-level JSON object is accepted, so arrays, primitives and JSON null fail here
     * rather than in the readers.
     */
    public UpdateMetadataJson(String releaseJson) {
        JsonElement parsed = JsonParser.parseString(releaseJson);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Release response must be a JSON object");
        }
        this.fields = parsed.getAsJsonObject();
    }

    /**
     * Keys are tried in the order given. Objects, arrays and JSON null are skipped, and a value
     * that is blank after trimming counts as absent. If no key yields text, the result is ""
     * rather than null.
     */
    public String first(String... keys) {
        for (String key : keys) {
            JsonElement value = fields.get(key);
            if (value != null && value.isJsonPrimitive()) {
                String text = value.getAsString().trim();
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        return "";
    }

    public UpdateDiscordRequirements discordRequirements() {
        // Stays null when there is no `discbridge` block, and `requirement` treats null as "no
        // value".
        JsonObject nested = null;
        if (fields.has("compatibility")) {
            JsonElement element = fields.get("compatibility");
            // A `compatibility` key that is present but holds a non-object is an error, not
            // silently ignored.
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("compatibility must be an object");
            }
            if (element.getAsJsonObject().has("discbridge")) {
                JsonElement value = element.getAsJsonObject().get("discbridge");
                if (!value.isJsonObject()) {
                    throw new IllegalArgumentException("compatibility.discbridge must be an object");
                }
                nested = value.getAsJsonObject();
            }
        }
        // Top-level keys are the canonical source and the nested keys are aliases; each is
        // validated before the two are merged.
        String version = requirement(fields, "minimum_discbridge_version", false);
        String protocol = requirement(fields, "discord_integration_protocol", true);
        String nestedVersion = requirement(nested, "minimum_version", false);
        String nestedProtocol = requirement(nested, "integration_protocol", true);
        version = merge(version, nestedVersion);
        protocol = merge(protocol, nestedProtocol);
        // The protocol has already matched a positive digit pattern and passed `parseInt`, so
        // `Integer.valueOf` cannot fail here.
        return new UpdateDiscordRequirements(
            version,
            protocol == null ? null : Integer.valueOf(protocol));
    }

    /**
     * If both values are present they must be equal strings: "2" and "2" give "2", but "2" and "3"
     * throw. Otherwise the one that is present wins, and null results when both are absent.
     */
    private static String merge(String canonical, String alias) {
        if (canonical != null && alias != null && !canonical.equals(alias)) {
            throw new IllegalArgumentException("Conflicting DiscBridge compatibility metadata");
        }
        return canonical == null ? alias : canonical;
    }
    /**
     * Returns null when the object or key is absent. A present key must be a JSON number when
     * `number` is true, otherwise a JSON string.
     */
    private static String requirement(JsonObject object, String key, boolean number) {
        if (object == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (number ? !primitive.isNumber() : !primitive.isString()) {
            throw new IllegalArgumentException("Invalid " + key + " type");
        }
        String value = primitive.getAsString();
        if (number) {
            // Rejects zero, leading zeros, signs and decimal forms.
            if (!value.matches("[1-9][0-9]*")) {
                throw new IllegalArgumentException("Invalid " + key);
            }
            // The pattern allows any length, so `parseInt` rejects values beyond int range, such
            // as 3000000000.
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid " + key, exception);
            }
        } else if (!UpdateDiscordRequirements.validVersion(value)) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return value;
    }
}
