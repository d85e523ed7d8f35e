/* Stand-in for the dynmap API type org.dynmap.DynmapCommonAPIListener, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A hook waiting for dynmap's API. Listeners register statically; a listener registered while
 * the API is up is told at once, and every registered one is told when dynmap enables or
 * disables its API later.
 */
public abstract class DynmapCommonAPIListener {
    private static final List<DynmapCommonAPIListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static DynmapCommonAPI currentApi;

    public abstract void apiEnabled(DynmapCommonAPI api);

    public void apiDisabled(DynmapCommonAPI api) {
    }

    public static void register(DynmapCommonAPIListener listener) {
        LISTENERS.add(listener);
        DynmapCommonAPI api = currentApi;
        if (api != null) {
            listener.apiEnabled(api);
        }
    }

    public static boolean unregister(DynmapCommonAPIListener listener) {
        return LISTENERS.remove(listener);
    }

    /** Called by the dynmap stand-in when it enables its API. */
    public static void notifyApiEnabled(DynmapCommonAPI api) {
        currentApi = api;
        for (DynmapCommonAPIListener listener : LISTENERS) {
            listener.apiEnabled(api);
        }
    }

    /** Called by the dynmap stand-in when it disables its API. */
    public static void notifyApiDisabled(DynmapCommonAPI api) {
        if (currentApi == api) {
            currentApi = null;
        }
        for (DynmapCommonAPIListener listener : LISTENERS) {
            listener.apiDisabled(api);
        }
    }
}
