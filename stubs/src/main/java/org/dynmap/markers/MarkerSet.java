/* Stand-in for the dynmap API type org.dynmap.markers.MarkerSet, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap.markers;

import java.util.Set;

/** A map layer holding markers by id. */
public interface MarkerSet {
    String getMarkerSetLabel();

    void setMarkerSetLabel(String label);

    void setHideByDefault(boolean hide);

    void setLayerPriority(int priority);

    /** A copy, so callers may delete markers while walking it. */
    Set<Marker> getMarkers();

    /** A new marker, or null when the id is taken or the icon is not allowed in this set. */
    Marker createMarker(String id, String label, boolean markup, String world, double x, double y, double z,
                        MarkerIcon icon, boolean persistent);
}
