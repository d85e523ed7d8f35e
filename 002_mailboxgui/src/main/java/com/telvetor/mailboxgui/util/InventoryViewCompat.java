/*
 * Calls `InventoryView.getTopInventory` and `getTitle` through reflection. Each no-argument public
 * method is looked up once by name and cached in a concurrent map, so calls bind to whatever
 * `InventoryView` type the running server supplies. Every failure, including a null view or a null
 * result, surfaces as `IllegalStateException`, except `Error`s thrown inside the target method.
 */
package com.telvetor.mailboxgui.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class InventoryViewCompat {
    private static final ConcurrentMap<String, Method> METHODS = new ConcurrentHashMap<>();

    private InventoryViewCompat() {
    }

    public static Inventory getTopInventory(InventoryView view) {
        return invoke(resolve("getTopInventory"), view, Inventory.class);
    }

    public static String getTitle(InventoryView view) {
        return invoke(resolve("getTitle"), view, String.class);
    }

    private static Method resolve(String name) {
        // `computeIfAbsent` stores nothing when `findMethod` throws, so a failed lookup is retried
        // on the next call.
        return METHODS.computeIfAbsent(name, InventoryViewCompat::findMethod);
    }

    private static Method findMethod(String name) {
        try {
            return InventoryView.class.getMethod(name);
        } catch (ReflectiveOperationException | SecurityException failure) {
            throw new IllegalStateException("InventoryView API method unavailable: " + name, failure);
        }
    }

    private static <T> T invoke(Method method, InventoryView view, Class<T> resultType) {
        if (view == null) {
            throw new IllegalStateException("Cannot call InventoryView." + method.getName() + " on a null view");
        }
        try {
            Object result = method.invoke(view);
            // A null result is rejected, so callers never receive null.
            if (result == null) {
                throw new IllegalStateException("InventoryView." + method.getName() + " returned null");
            }
            return resultType.cast(result);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            // `Error`s from the target pass through unchanged. Any other cause is wrapped, with
            // the target's exception kept as the cause.
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("InventoryView." + method.getName() + " failed", cause);
        } catch (ReflectiveOperationException | IllegalArgumentException | ClassCastException failure) {
            throw new IllegalStateException("Cannot invoke InventoryView." + method.getName(), failure);
        }
    }
}
