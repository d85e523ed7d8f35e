/* Stand-in for the dynmap API type org.dynmap.markers.Marker, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap.markers;

/** One point marker in a set. */
public interface Marker {
    String getMarkerID();

    String getLabel();

    String getDescription();

    void setDescription(String description);

    /** Removes the marker from its set. */
    void deleteMarker();
}
