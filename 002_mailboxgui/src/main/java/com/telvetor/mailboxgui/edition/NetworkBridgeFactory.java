/*
 * Chooses the network bridge at startup. It loads the premium bridge class by name through the
 * plugin's class loader and constructs it with the plugin. It falls back to the free bridge if
 * that class is absent, cannot load or construct, or does not implement NetworkBridge.
 */
package com.telvetor.mailboxgui.edition;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

public final class NetworkBridgeFactory {
    private static final String PREMIUM_BRIDGE_CLASS = "com.telvetor.mailboxgui.premium.PremiumNetworkBridge";

    private NetworkBridgeFactory() {
    }

    public static NetworkBridge create(MailboxGUIPlugin plugin) {
        try {
            // Passing true runs the class's static initializers now, so their failures surface
            // here as LinkageError.
            Class<?> bridgeClass = Class.forName(PREMIUM_BRIDGE_CLASS, true, plugin.getClass().getClassLoader());
            Object instance = bridgeClass.getConstructor(MailboxGUIPlugin.class).newInstance(plugin);
            if (instance instanceof NetworkBridge networkBridge) {
                return networkBridge;
            }
            plugin.getLogger().warning("Premium network bridge class did not implement NetworkBridge. Starting as free edition.");
        } catch (ClassNotFoundException ignored) {
            return new FreeNetworkBridge(plugin);
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("Premium network bridge could not be loaded. Starting as free edition: " + e.getMessage());
        }
        return new FreeNetworkBridge(plugin);
    }
}
