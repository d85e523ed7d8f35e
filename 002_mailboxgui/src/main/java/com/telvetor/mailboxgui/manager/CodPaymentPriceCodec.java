/*
 * Converts a CodPaymentPrice to bytes and back through Bukkit object streams, so item stacks keep
 * their full data. The layout is a version tag, the money amount, an item count and then that many
 * item objects, and deserialize reads them in the same order. An empty price maps to an empty byte
 * array and back. Any stream failure is logged and yields empty bytes or an empty price.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodPaymentPrice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class CodPaymentPriceCodec {
    /**
     * Written first and compared on read; bytes with any other tag decode to an empty price rather
     * than being misread.
     */
    private static final String FORMAT_VERSION = "MGUI_COD_PRICE_V1";

    private final MailboxGUIPlugin plugin;

    public CodPaymentPriceCodec(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public byte[] serialize(CodPaymentPrice price) {
        // Empty bytes stand for an empty price, matching the first check in deserialize so the two
        // round-trip.
        if (price == null || price.isEmpty()) {
            return new byte[0];
        }

        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             BukkitObjectOutputStream objectOutput = new BukkitObjectOutputStream(output)) {
            objectOutput.writeUTF(FORMAT_VERSION);
            objectOutput.writeDouble(Math.max(0.0D, price.getVaultAmount()));

            List<ItemStack> itemCurrencyContents = price.getItemCurrencyContents();
            objectOutput.writeInt(itemCurrencyContents.size());
            for (ItemStack itemStack : itemCurrencyContents) {
                // Null entries are still written so the count above matches the number of objects
                // that follow.
                objectOutput.writeObject(itemStack == null ? null : itemStack.clone());
            }

            objectOutput.flush();
            return output.toByteArray();
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to serialize COD payment price.", exception);
            return new byte[0];
        }
    }

    public CodPaymentPrice deserialize(byte[] serializedPrice) {
        if (serializedPrice == null || serializedPrice.length == 0) {
            return CodPaymentPrice.empty();
        }

        try (ByteArrayInputStream input = new ByteArrayInputStream(serializedPrice);
             BukkitObjectInputStream objectInput = new BukkitObjectInputStream(input)) {
            String version = objectInput.readUTF();
            if (!FORMAT_VERSION.equals(version)) {
                return CodPaymentPrice.empty();
            }

            double vaultAmount = Math.max(0.0D, objectInput.readDouble());
            // Negative stored values are clamped to zero.
            int itemCount = Math.max(0, objectInput.readInt());
            List<ItemStack> itemCurrencyContents = new ArrayList<>();
            for (int index = 0; index < itemCount; index++) {
                Object value = objectInput.readObject();
                // Each counted object is read even when it is skipped, which keeps the stream
                // aligned; nulls, non-item objects and air stacks are dropped.
                if (value instanceof ItemStack itemStack && !itemStack.getType().isAir()) {
                    itemCurrencyContents.add(itemStack.clone());
                }
            }
            return new CodPaymentPrice(vaultAmount, itemCurrencyContents);
        } catch (IOException | ClassNotFoundException exception) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to deserialize COD payment price.", exception);
            return CodPaymentPrice.empty();
        }
    }
}
