/* Stand-in for the dynmap plug-in, which no registry here serves: marker sets and markers kept in memory, with a text dump. */
package standin.plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/**
 * dynmap as MailboxGUI sees it: enabling tells every DynmapCommonAPIListener that the API is up
 * (and listeners registering later are told at once); disabling tells them it is gone. Nothing
 * is drawn; describeMarkers() lists what a map would show, for the host's `markers` line.
 */
public class DynmapStandIn extends StandInPlugin implements DynmapCommonAPI {
    /** A few of dynmap's built-in icon ids, including the ones MailboxGUI falls back to. */
    private static final List<String> BUILT_IN_ICONS = List.of("default", "chest", "walk", "house", "sign", "pin");

    private final MemoryMarkerApi markerApi = new MemoryMarkerApi();

    public DynmapStandIn() {
        super("dynmap", "3.7-standin");
    }

    @Override
    public MarkerAPI getMarkerAPI() {
        return markerApi;
    }

    @Override
    public void onEnable() {
        super.onEnable();
        DynmapCommonAPIListener.notifyApiEnabled(this);
    }

    @Override
    public void onDisable() {
        DynmapCommonAPIListener.notifyApiDisabled(this);
        super.onDisable();
    }

    /**
     * One line per marker set (id, label, hidden, priority), each followed by one indented line
     * per marker (id, label, world, x y z, icon, description), in creation order.
     */
    public List<String> describeMarkers() {
        List<String> lines = new ArrayList<>();
        for (MemorySet set : markerApi.sets.values()) {
            lines.add("set " + set.id + " \"" + set.label + "\" hidden=" + set.hideByDefault
                    + " priority=" + set.layerPriority);
            for (MemoryMarker marker : set.markers.values()) {
                lines.add("  marker " + marker.id + " \"" + marker.label + "\" " + marker.world
                        + String.format(Locale.ROOT, " %.1f %.1f %.1f", marker.x, marker.y, marker.z)
                        + " icon=" + marker.icon.id
                        + (marker.description == null ? "" : " description=\"" + marker.description + "\""));
            }
        }
        return lines;
    }

    /** Marker sets by id, in creation order, and the built-in icons. */
    private static final class MemoryMarkerApi implements MarkerAPI {
        private final Map<String, MemorySet> sets = new LinkedHashMap<>();
        private final Map<String, MemoryIcon> icons = new LinkedHashMap<>();

        private MemoryMarkerApi() {
            // Only these six icons exist here, while real dynmap ships many more built-in icons,
            // so getMarkerIcon gives null for any other id in this stub.
            for (String id : BUILT_IN_ICONS) {
                icons.put(id, new MemoryIcon(id));
            }
        }

        @Override
        public MarkerSet getMarkerSet(String id) {
            return sets.get(id);
        }

        @Override
        public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent) {
            // The persistent flag is ignored. Real dynmap saves persistent sets across restarts,
            // but sets here last only while the server runs.
            if (id == null || sets.containsKey(id)) {
                return null;
            }
            MemorySet set = new MemorySet(id, label, iconLimit);
            sets.put(id, set);
            return set;
        }

        @Override
        public MarkerIcon getMarkerIcon(String id) {
            return icons.get(id);
        }
    }

    private static final class MemoryIcon implements MarkerIcon {
        private final String id;

        private MemoryIcon(String id) {
            this.id = id;
        }
    }

    private static final class MemorySet implements MarkerSet {
        private final String id;
        private final Set<MarkerIcon> iconLimit;
        private final Map<String, MemoryMarker> markers = new LinkedHashMap<>();
        private String label;
        private boolean hideByDefault;
        private int layerPriority;

        private MemorySet(String id, String label, Set<MarkerIcon> iconLimit) {
            this.id = id;
            this.label = label == null ? id : label;
            this.iconLimit = iconLimit == null ? null : new LinkedHashSet<>(iconLimit);
        }

        @Override
        public String getMarkerSetLabel() {
            return label;
        }

        @Override
        public void setMarkerSetLabel(String label) {
            this.label = label;
        }

        @Override
        public void setHideByDefault(boolean hide) {
            this.hideByDefault = hide;
        }

        @Override
        public void setLayerPriority(int priority) {
            this.layerPriority = priority;
        }

        @Override
        public Set<Marker> getMarkers() {
            return new LinkedHashSet<>(markers.values());
        }

        @Override
        public Marker createMarker(String id, String label, boolean markup, String world, double x, double y, double z,
                                   MarkerIcon icon, boolean persistent) {
            // The markup and persistent flags are ignored here. Real dynmap treats a markup label
            // as HTML and keeps persistent markers across restarts.
            if (id == null || markers.containsKey(id) || !(icon instanceof MemoryIcon markerIcon)
                    || (iconLimit != null && !iconLimit.contains(icon))) {
                return null;
            }
            MemoryMarker marker = new MemoryMarker(this, id, label, world, x, y, z, markerIcon);
            markers.put(id, marker);
            return marker;
        }
    }

    private static final class MemoryMarker implements Marker {
        private final MemorySet set;
        private final String id;
        private final String label;
        private final String world;
        private final double x;
        private final double y;
        private final double z;
        private final MemoryIcon icon;
        private String description;

        private MemoryMarker(MemorySet set, String id, String label, String world, double x, double y, double z,
                             MemoryIcon icon) {
            this.set = set;
            this.id = id;
            this.label = label;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.icon = icon;
        }

        @Override
        public String getMarkerID() {
            return id;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void deleteMarker() {
            set.markers.remove(id, this);
        }
    }
}
