/*
 * Implements DynmapHook with empty methods and both readiness queries answering false, so callers
 * can invoke any hook method unconditionally when no map integration is active.
 */
package com.telvetor.mailboxgui.hook;

/**
 * No-op implementation of DynmapHook.
 */
public class NoopDynmapHook implements DynmapHook {

    @Override
    public void enable() {
        // No-op.
    }

    @Override
    public void reload() {
        // No-op.
    }

    @Override
    public void shutdown() {
        // No-op.
    }

    @Override
    public boolean isHookEnabled() {
        return false;
    }

    @Override
    public boolean isMarkerApiReady() {
        // Always false, so any readiness check against this hook fails.
        return false;
    }

    @Override
    public void refreshMarkersAfterRegister() {
        // No-op.
    }

    @Override
    public void refreshMarkersAfterUnregister() {
        // No-op.
    }

    @Override
    public void refreshMarkers() {
        // No-op.
    }
}
