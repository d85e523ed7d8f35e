/* Stand-in for the dynmap API type org.dynmap.DynmapCommonAPI, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

/** What dynmap hands its listeners once it is up. */
public interface DynmapCommonAPI {
    MarkerAPI getMarkerAPI();
}
