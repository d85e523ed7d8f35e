/* Stand-in for the PlaceholderAPI plug-in, which no registry here serves: the registered expansions by identifier. */
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/**
 * PlaceholderAPI as MailboxGUI sees it: expansions register here (through
 * PlaceholderExpansion.register) and PlaceholderAPI.setPlaceholders resolves through them.
 * Identifiers match case-insensitively; a new expansion with a taken identifier replaces the old.
 */
public class PlaceholderApiStandIn extends StandInPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderApiStandIn() {
        super("PlaceholderAPI", "2.11.6-standin");
    }

    public boolean registerExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        expansions.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** False when this expansion is not the one registered under its identifier. */
    public boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** Disabling PlaceholderAPI drops every expansion, persistent or not, as its shutdown does. */
    @Override
    public void onDisable() {
        expansions.clear();
        super.onDisable();
    }
}
