/* Part of the stand-in for the Bukkit API (no server here): the persistent data container that item meta carries. */
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Keeps values in insertion order with their stored type, copies arrays and nested containers on
 * the way in and out (so callers never share state with the container), and turns itself into a
 * map of strings for the item formats (YAML, object streams, bytes), which keeps every type exact.
 */
public final class MemoryPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("The key, type and value cannot be null");
        }
        P primitive = type.toPrimitive(value, this);
        values.put(key, copyValue(primitive));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value stored under " + key + " is a "
                    + stored.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copyValue(stored)), this);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new MemoryPersistentDataContainer();
    }

    /** A deep copy. */
    public MemoryPersistentDataContainer copy() {
        MemoryPersistentDataContainer copy = new MemoryPersistentDataContainer();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof byte[] bytes) {
            return bytes.clone();
        }
        if (value instanceof int[] ints) {
            return ints.clone();
        }
        if (value instanceof long[] longs) {
            return longs.clone();
        }
        if (value instanceof PersistentDataContainer container) {
            return asMemory(container).copy();
        }
        if (value instanceof PersistentDataContainer[] containers) {
            PersistentDataContainer[] copy = new PersistentDataContainer[containers.length];
            for (int i = 0; i < containers.length; i++) {
                copy[i] = asMemory(containers[i]).copy();
            }
            return copy;
        }
        return value;
    }

    private static MemoryPersistentDataContainer asMemory(PersistentDataContainer container) {
        if (container instanceof MemoryPersistentDataContainer memory) {
            return memory;
        }
        throw new IllegalArgumentException("Unsupported container implementation: " + container);
    }

    /**
     * Key text to {type, value}: numbers and text as strings, byte arrays as Base64, number
     * arrays as lists of strings, containers as nested maps.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            Object value = entry.getValue();
            row.put("type", typeName(value));
            row.put("value", encode(value));
            result.put(entry.getKey().toString(), row);
        }
        return result;
    }

    private static String typeName(Object value) {
        if (value instanceof Byte) return "BYTE";
        if (value instanceof Short) return "SHORT";
        if (value instanceof Integer) return "INT";
        if (value instanceof Long) return "LONG";
        if (value instanceof Float) return "FLOAT";
        if (value instanceof Double) return "DOUBLE";
        if (value instanceof String) return "STRING";
        if (value instanceof byte[]) return "BYTE_ARRAY";
        if (value instanceof int[]) return "INT_ARRAY";
        if (value instanceof long[]) return "LONG_ARRAY";
        if (value instanceof PersistentDataContainer) return "TAG_CONTAINER";
        if (value instanceof PersistentDataContainer[]) return "TAG_CONTAINER_ARRAY";
        throw new IllegalArgumentException("Unsupported persistent value " + value.getClass());
    }

    private static Object encode(Object value) {
        if (value instanceof byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        if (value instanceof int[] ints) {
            List<String> list = new ArrayList<>();
            for (int element : ints) list.add(Integer.toString(element));
            return list;
        }
        if (value instanceof long[] longs) {
            List<String> list = new ArrayList<>();
            for (long element : longs) list.add(Long.toString(element));
            return list;
        }
        if (value instanceof PersistentDataContainer container) {
            return asMemory(container).serialize();
        }
        if (value instanceof PersistentDataContainer[] containers) {
            List<Object> list = new ArrayList<>();
            for (PersistentDataContainer element : containers) list.add(asMemory(element).serialize());
            return list;
        }
        return value.toString();
    }

    /** Reads what serialize() wrote; IllegalArgumentException on anything else. */
    public static MemoryPersistentDataContainer deserialize(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Expected a map of persistent values");
        }
        MemoryPersistentDataContainer container = new MemoryPersistentDataContainer();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
            if (key == null || !(entry.getValue() instanceof Map<?, ?> row)) {
                throw new IllegalArgumentException("Invalid persistent value " + entry.getKey());
            }
            container.values.put(key, decode(String.valueOf(row.get("type")), row.get("value")));
        }
        return container;
    }

    private static Object decode(String type, Object value) {
        String text = String.valueOf(value);
        return switch (type) {
            case "BYTE" -> Byte.valueOf(text);
            case "SHORT" -> Short.valueOf(text);
            case "INT" -> Integer.valueOf(text);
            case "LONG" -> Long.valueOf(text);
            case "FLOAT" -> Float.valueOf(text);
            case "DOUBLE" -> Double.valueOf(text);
            case "STRING" -> text;
            case "BYTE_ARRAY" -> Base64.getDecoder().decode(text);
            case "INT_ARRAY" -> list(value).stream().mapToInt(element -> Integer.parseInt(String.valueOf(element))).toArray();
            case "LONG_ARRAY" -> list(value).stream().mapToLong(element -> Long.parseLong(String.valueOf(element))).toArray();
            case "TAG_CONTAINER" -> deserialize(value);
            case "TAG_CONTAINER_ARRAY" -> list(value).stream().map(MemoryPersistentDataContainer::deserialize)
                    .toArray(PersistentDataContainer[]::new);
            default -> throw new IllegalArgumentException("Unknown persistent type " + type);
        };
    }

    private static List<?> list(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        throw new IllegalArgumentException("Expected a list");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MemoryPersistentDataContainer that) || !values.keySet().equals(that.values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {entry.getValue()}, new Object[] {that.values.get(entry.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }
}
