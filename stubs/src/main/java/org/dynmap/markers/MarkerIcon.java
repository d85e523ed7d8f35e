/* Stand-in for the dynmap API type org.dynmap.markers.MarkerIcon, which no registry here serves: only the members MailboxGUI calls. */
package org.dynmap.markers;

/** An icon markers can show; MailboxGUI only looks icons up by id and hands them back. */
public interface MarkerIcon {
}
