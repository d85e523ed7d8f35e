/* Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInServer;

/**
 * A stack of items: type, amount and meta. The meta is kept only when something is set in it, so
 * an item whose meta was emptied again equals a plain one. Its map form (serialize) is what the
 * YAML configuration, the Bukkit object streams and the byte form store.
 */
public class ItemStack implements Cloneable {
    /** Data version written as "v": the one the stand-in server reports. */
    private static final int DATA_VERSION = StandInServer.DATA_VERSION;

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    /** Changes the type; meta entries that the new type cannot carry are dropped. */
    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        if (meta != null) {
            meta = type.isAir() ? null : keep(ItemMeta.deserialize(type, meta.serialize()));
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (a new empty one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? ItemMeta.forType(type) : meta.clone();
    }

    /**
     * Stores a copy of the meta, converted to this type's kind of meta; null removes it. A meta of
     * another special kind (a book meta on paper) or any meta on air is refused.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        Class<?> wanted = ItemMeta.forType(type).getClass();
        if (itemMeta.getClass() != ItemMeta.class && itemMeta.getClass() != wanted) {
            return false;
        }
        meta = keep(ItemMeta.deserialize(type, itemMeta.serialize()));
        return true;
    }

    private static ItemMeta keep(ItemMeta candidate) {
        return candidate.serialize().isEmpty() ? null : candidate;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /** Same type and meta; the amount does not matter. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && (meta == null ? other.meta == null : meta.equals(other.meta));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = 31 * hash + type.hashCode();
        hash = 31 * hash + amount;
        hash = 31 * hash + (meta == null ? 0 : meta.hashCode());
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** {v, type, amount (left out when 1), meta (only when set)}. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("v", DATA_VERSION);
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (meta != null) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    /** Rebuilds an item from serialize()'s map; IllegalArgumentException for an unknown type or bad meta. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material material = Material.getMaterial(String.valueOf(map.get("type")));
        if (material == null) {
            throw new IllegalArgumentException("Unknown item type: " + map.get("type"));
        }
        Object rawAmount = map.get("amount");
        ItemStack item = new ItemStack(material, rawAmount instanceof Number number ? number.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap && !material.isAir()) {
            item.meta = keep(ItemMeta.deserialize(material, metaMap));
        }
        return item;
    }

    /** The item as gzip-compressed JSON of its map form. */
    public byte[] serializeAsBytes() {
        // The bytes are gzip JSON here, not Bukkit's compressed NBT, so bytes written by a real
        // server do not read back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(bytes), StandardCharsets.UTF_8)) {
            new Gson().toJson(serialize(), writer);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Reads what serializeAsBytes() wrote; IllegalArgumentException when the bytes are not such an item. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes)), StandardCharsets.UTF_8)) {
            Object value = fromJson(JsonParser.parseReader(reader));
            if (!(value instanceof Map<?, ?>)) {
                throw new IllegalArgumentException("Not an item");
            }
            return deserialize((Map<String, Object>) value);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Unreadable item bytes", exception);
        }
    }

    /** JSON back to the map form; every number in it is an int. */
    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element instanceof JsonObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (element instanceof JsonArray array) {
            List<Object> list = new ArrayList<>();
            for (JsonElement child : array) {
                list.add(fromJson(child));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsInt();
        }
        return primitive.getAsString();
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
