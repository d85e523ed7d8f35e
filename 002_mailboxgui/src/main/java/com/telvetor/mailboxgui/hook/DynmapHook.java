/*
 * Declares the lifecycle, readiness queries and marker refresh operations that a Dynmap
 * integration exposes to the plugin.
 */
package com.telvetor.mailboxgui.hook;

/**
 * Internal hook contract for Dynmap operations.
 */
public interface DynmapHook {
    void enable();

    void reload();

    void shutdown();

    boolean isHookEnabled();

    boolean isMarkerApiReady();

    void refreshMarkersAfterRegister();

    void refreshMarkersAfterUnregister();

    void refreshMarkers();
}
