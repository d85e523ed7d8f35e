/* Stand-in for the dynmap API type org.dynmap.markers.MarkerAPI, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap.markers;

import java.util.Set;

/** Marker sets by id and the icons markers may use. */
public interface MarkerAPI {
    /** The set with this id, or null. */
    MarkerSet getMarkerSet(String id);

    /** A new set, or null when the id is taken; iconLimit null allows every icon. */
    MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent);

    /** The icon with this id, or null. */
    MarkerIcon getMarkerIcon(String id);
}
