package com.telvetor.mailboxgui.itemmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The item-model component of ItemMeta (setItemModel, getItemModel, hasItemModel), which only
 * newer server APIs have. It is reached reflectively, like the tooltip-style setter in
 * GuiAppearanceManager, so the plugin loads on older APIs; a missing method surfaces as an
 * unchecked exception, which the callers turn into keeping the built-in appearance.
 */
public final class ItemModelComponent {
    private ItemModelComponent() {
    }

    public static void apply(ItemMeta meta, NamespacedKey model) {
        invoke(meta, "setItemModel", new Class<?>[]{NamespacedKey.class}, model);
    }

    /** Null when the meta carries no item model. */
    public static NamespacedKey read(ItemMeta meta) {
        // The cast unboxes the result of hasItemModel, and getItemModel is called only when a
        // model is present.
        if (!(boolean) invoke(meta, "hasItemModel", new Class<?>[0])) return null;
        return (NamespacedKey) invoke(meta, "getItemModel", new Class<?>[0]);
    }

    public static boolean matches(ItemMeta meta, NamespacedKey model) {
        // A meta without a model never matches, because equals(null) is false. A null model throws
        // NullPointerException.
        return model.equals(read(meta));
    }

    private static Object invoke(ItemMeta meta, String name, Class<?>[] parameterTypes, Object... arguments) {
        try {
            // The method is looked up on the public ItemMeta interface, not on the meta's class,
            // so the call does not depend on the implementation class being accessible.
            Method method = ItemMeta.class.getMethod(name, parameterTypes);
            return method.invoke(meta, arguments);
        } catch (InvocationTargetException failure) {
            // The server's own exception is passed on unchanged, so the caller's message names it.
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            // A checked exception from the server is wrapped in an unchecked one, and it stays
            // attached as the cause.
            throw new IllegalStateException(name + " failed", failure.getCause());
        } catch (ReflectiveOperationException failure) {
            // NoSuchMethodException and IllegalAccessException end up here, so an older API that
            // lacks the method fails with an unchecked exception.
            throw new IllegalStateException(name + " is unavailable on this server API", failure);
        }
    }
}
