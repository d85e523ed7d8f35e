/*
 * Collects a recipient typed in chat for a mail or inbox-check action, then passes the resolved
 * mailbox owner or owners to the matching letter, package, money or admin manager. begin stores a
 * Context for the player's UUID, closes the inventory and sends a prompt. handleChatInput then
 * treats that player's next chat lines as recipient input until one resolves or the player types
 * "cancel", which reopens the selection screen at the saved page. Admin letter, package and money
 * actions accept a comma-separated list plus the keywords allplayers and onlineplayers; other
 * actions take one exact name, and unresolved names trigger up to six suggestions.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class TypedRecipientInputManager {

    public enum Action {
        PLAYER_LETTER,
        PLAYER_PACKAGE,
        PLAYER_MONEY,
        ADMIN_LETTER,
        ADMIN_PACKAGE,
        ADMIN_MONEY,
        ADMIN_INBOX_CHECK
    }

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * Pending input per player UUID; an entry here means that player's next chat message is read
     * as a recipient rather than ignored by this class.
     */
    private final Map<UUID, Context> waiting = new ConcurrentHashMap<>();

    public TypedRecipientInputManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    public boolean isWaiting(UUID playerUuid) {
        return playerUuid != null && waiting.containsKey(playerUuid);
    }

    public void begin(Player player, Action action, int returnPage) {
        if (player == null || action == null) {
            return;
        }
        // put replaces any earlier pending action for the same player, so only the latest begin
        // call is answered.
        waiting.put(player.getUniqueId(), new Context(action, returnPage));
        player.closeInventory();
        final String messageKey;
        // Only the three admin mail actions get the list-style prompt; ADMIN_INBOX_CHECK falls
        // through to the single-name prompt.
        if (isAdminMultiMailAction(action)) {
            messageKey = "typed-recipient-admin-multi-prompt";
        } else {
            messageKey = "typed-recipient-player-prompt";
        }
        player.sendMessage(plugin.getMessageManager().getMessage(player, messageKey));
    }

    public void handleChatInput(Player player, String message) {
        if (player == null) {
            return;
        }
        Context context = waiting.get(player.getUniqueId());
        if (context == null) {
            return;
        }
        // Blank input after normalization is rejected but the entry stays in the map, so the
        // player can simply type again.
        String input = ChatInputSanitizer.normalizeControlInput(message);
        if (input.isBlank()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-invalid"));
            return;
        }
        // Checked case-insensitively before any lookup, so "Cancel" or "CANCEL" also abandons
        // input instead of being looked up as a name.
        if (input.equalsIgnoreCase("cancel")) {
            waiting.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-cancelled"));
            reopenSelection(player, context);
            return;
        }
        if (isAdminMultiMailAction(context.action)) {
            handleAdminMultiRecipientInput(player, input, context);
            return;
        }

        // On a miss the player stays waiting and receives suggestions built from the typed text.
        MailboxData target = resolveExactTarget(player, input, context.action);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-not-found")
                    .replace("%target%", input));
            sendRecipientSuggestions(player, input, context.action);
            return;
        }

        // The entry is removed only after a successful lookup and before routing, so later chat
        // lines are no longer read as recipients.
        waiting.remove(player.getUniqueId());
        routeSingleTarget(player, target.getOwnerUuid(), context);
    }

    /**
     * Each comma-separated part is resolved in order, keywords expand to several targets, and
     * targets are kept unique by owner UUID. For "Alex, onlineplayers, alex", Alex is added once
     * and online players are added unless already present.
     */
    private void handleAdminMultiRecipientInput(Player player, String input, Context context) {
        List<String> requestedNames = parseRequestedNames(input);
        if (requestedNames.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-invalid"));
            return;
        }

        List<MailboxData> matchedTargets = new ArrayList<>();
        List<String> missingNames = new ArrayList<>();
        for (String requestedName : requestedNames) {
            if (requestedName.equalsIgnoreCase("allplayers")) {
                addAllStoredTargets(matchedTargets);
                continue;
            }
            if (requestedName.equalsIgnoreCase("onlineplayers")) {
                addOnlineTargets(player, matchedTargets, context.action);
                continue;
            }
            MailboxData target = resolveExactTarget(player, requestedName, context.action);
            if (target == null) {
                missingNames.add(requestedName);
                continue;
            }
            if (!containsTarget(matchedTargets, target.getOwnerUuid())) {
                matchedTargets.add(target);
            }
        }

        // All-or-nothing: if any single name fails, nothing is routed and the player remains
        // waiting to retype the whole list.
        if (!missingNames.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-admin-not-found")
                    .replace("%targets%", String.join(", ", missingNames)));
            for (String missingName : missingNames) {
                sendRecipientSuggestions(player, missingName, context.action);
            }
            return;
        }

        // Reachable when every part was a keyword that yielded nobody, for example "onlineplayers"
        // when no online player resolves.
        if (matchedTargets.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-invalid"));
            return;
        }

        waiting.remove(player.getUniqueId());
        routeAdminTargets(player, matchedTargets, context);
    }

    public void clear(Player player) {
        if (player == null) {
            return;
        }
        waiting.remove(player.getUniqueId());
    }

    private void sendRecipientSuggestions(Player player, String input, Action action) {
        List<String> suggestions = findRecipientSuggestions(player, input, action, 6);
        if (suggestions.isEmpty()) {
            return;
        }

        String separator = plugin.getMessageManager().getRawMessage(player, "typed-recipient-suggestions-separator");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "typed-recipient-suggestions")
                .replace("%suggestions%", String.join(separator, suggestions)));
    }

    /**
     * Builds up to limit names in three passes: stored targets whose name starts with the input,
     * then names from the player-data import manager, then stored targets containing the input
     * anywhere. seenNames holds lowercased names shared by all passes, so a name found by an
     * earlier pass is not repeated. With input "al" and stored names Alex and Sal, Alex comes from
     * the first pass and Sal from the third.
     */
    private List<String> findRecipientSuggestions(Player player, String input, Action action, int limit) {
        List<String> suggestions = new ArrayList<>();
        Set<String> seenNames = new LinkedHashSet<>();
        if (input == null || input.isBlank() || limit <= 0) {
            return suggestions;
        }

        // Prefix matches first, then player data, then substring matches
        addStoredRecipientSuggestions(suggestions, seenNames, input, action, limit, true);
        addPlayerDataSuggestions(suggestions, seenNames, input, limit);
        addStoredRecipientSuggestions(suggestions, seenNames, input, action, limit, false);
        return suggestions;
    }

    private void addStoredRecipientSuggestions(List<String> suggestions,
                                               Set<String> seenNames,
                                               String input,
                                               Action action,
                                               int limit,
                                               boolean startsWithOnly) {
        // Input is already non-blank here; trimming and lowercasing with Locale.ROOT make matching
        // case-insensitive independent of server locale.
        String needle = input.trim().toLowerCase(Locale.ROOT);
        for (MailboxData candidate : getCandidateTargets(null, action)) {
            if (suggestions.size() >= limit) {
                return;
            }
            String candidateName = getCandidateName(candidate);
            if (candidateName == null) {
                continue;
            }

            String lowerName = candidateName.toLowerCase(Locale.ROOT);
            boolean matches = startsWithOnly ? lowerName.startsWith(needle) : lowerName.contains(needle);
            // seenNames.add returns false for a name already suggested in any letter case, so
            // duplicates across passes are dropped.
            if (matches && seenNames.add(lowerName)) {
                suggestions.add(candidateName);
            }
        }
    }

    private void addPlayerDataSuggestions(List<String> suggestions, Set<String> seenNames, String input, int limit) {
        // Skipped entirely when the import manager is absent or the earlier pass already filled
        // the limit.
        if (suggestions.size() >= limit || plugin.getPlayerDataImportManager() == null) {
            return;
        }

        // Only the remaining slots are requested; Math.max keeps the count from going negative.
        for (String suggestion : plugin.getPlayerDataImportManager().suggestPlayerNames(input, Math.max(0, limit - suggestions.size()))) {
            if (suggestions.size() >= limit) {
                return;
            }
            if (suggestion != null && !suggestion.isBlank() && seenNames.add(suggestion.toLowerCase(Locale.ROOT))) {
                suggestions.add(suggestion);
            }
        }
    }

    private String getCandidateName(MailboxData candidate) {
        // Candidates with no usable last-known name are skipped by both suggestion passes.
        if (candidate == null || candidate.getLastKnownName() == null || candidate.getLastKnownName().isBlank()) {
            return null;
        }
        return candidate.getLastKnownName();
    }

    /**
     * Splits on commas and drops empty parts, so "a, ,b," yields [a, b]; an input of only commas
     * yields an empty list.
     */
    private List<String> parseRequestedNames(String input) {
        List<String> names = new ArrayList<>();
        if (input == null || input.isBlank()) {
            return names;
        }
        for (String part : input.split(",")) {
            String trimmed = part == null ? "" : part.trim();
            if (!trimmed.isBlank()) {
                names.add(trimmed);
            }
        }
        return names;
    }

    /**
     * Adds every stored delivery target with an owner UUID that is not already in the list,
     * keeping list order stable.
     */
    private void addAllStoredTargets(List<MailboxData> matchedTargets) {
        if (matchedTargets == null) {
            return;
        }
        for (MailboxData target : mailboxManager.getAvailableDeliveryTargets()) {
            if (target != null && target.getOwnerUuid() != null && !containsTarget(matchedTargets, target.getOwnerUuid())) {
                matchedTargets.add(target);
            }
        }
    }

    /**
     * Each online player is resolved by current name through the same lookup as typed names, so
     * they are added only when that lookup returns mailbox data.
     */
    private void addOnlineTargets(Player player, List<MailboxData> matchedTargets, Action action) {
        if (matchedTargets == null) {
            return;
        }
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer == null) {
                continue;
            }
            MailboxData target = resolveExactTarget(player, onlinePlayer.getName(), action);
            if (target != null && target.getOwnerUuid() != null && !containsTarget(matchedTargets, target.getOwnerUuid())) {
                matchedTargets.add(target);
            }
        }
    }

    private boolean containsTarget(List<MailboxData> targets, UUID ownerUuid) {
        if (targets == null || ownerUuid == null) {
            return false;
        }
        for (MailboxData target : targets) {
            if (target != null && ownerUuid.equals(target.getOwnerUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null or blank input without any lookup; otherwise the result of the import
     * manager's lookup on the trimmed name.
     */
    private MailboxData resolveExactTarget(Player player, String input, Action action) {
        if (input == null || input.isBlank()) {
            return null;
        }
        return plugin.getPlayerDataImportManager().resolveOrImportPlayerByName(input.trim());
    }

    private Iterable<MailboxData> getCandidateTargets(Player player, Action action) {
        return mailboxManager.getAvailableDeliveryTargets();
    }

    /**
     * Decides both the prompt text and whether chat input is parsed as a list.
     */
    private boolean isAdminMultiMailAction(Action action) {
        return action == Action.ADMIN_LETTER || action == Action.ADMIN_PACKAGE || action == Action.ADMIN_MONEY;
    }

    /**
     * Maps each action to the manager step that continues the flow with the chosen owner UUID;
     * ADMIN_INBOX_CHECK opens that inbox at page 0.
     */
    private void routeSingleTarget(Player player, UUID targetUuid, Context context) {
        switch (context.action) {
            case PLAYER_LETTER -> plugin.getLetterManager().selectTargetAndPromptMessage(player, targetUuid);
            case PLAYER_PACKAGE -> plugin.getPackageManager().selectTargetAndOpenCompose(player, targetUuid);
            case PLAYER_MONEY -> plugin.getMoneyMailManager().selectTargetAndPromptAmount(player, targetUuid);
            case ADMIN_LETTER -> plugin.getServerLetterManager().selectLetterTargetAndPromptMessage(player, targetUuid);
            case ADMIN_PACKAGE -> plugin.getServerLetterManager().selectPackageTargetAndOpenCompose(player, targetUuid);
            case ADMIN_MONEY -> plugin.getServerLetterManager().selectMoneyTargetAndPromptAmount(player, targetUuid);
            case ADMIN_INBOX_CHECK -> plugin.getAdminManager().openInboxView(player, targetUuid, 0);
        }
    }

    /**
     * The three multi-mail actions receive the whole list; any other action uses only the first
     * target's owner UUID.
     */
    private void routeAdminTargets(Player player, List<MailboxData> targets, Context context) {
        switch (context.action) {
            case ADMIN_LETTER -> plugin.getServerLetterManager().selectLetterTargetsAndPromptMessage(player, targets);
            case ADMIN_PACKAGE -> plugin.getServerLetterManager().selectPackageTargetsAndOpenCompose(player, targets);
            case ADMIN_MONEY -> plugin.getServerLetterManager().selectMoneyTargetsAndPromptAmount(player, targets);
            default -> {
                if (!targets.isEmpty()) {
                    routeSingleTarget(player, targets.get(0).getOwnerUuid(), context);
                }
            }
        }
    }

    /**
     * Restores the screen the player came from, using the page stored when begin was called.
     */
    private void reopenSelection(Player player, Context context) {
        switch (context.action) {
            case PLAYER_LETTER -> plugin.getLetterManager().openTargetSelection(player, context.returnPage);
            case PLAYER_PACKAGE -> plugin.getPackageManager().openTargetSelection(player, context.returnPage);
            case PLAYER_MONEY -> plugin.getMoneyMailManager().openTargetSelection(player, context.returnPage);
            case ADMIN_LETTER -> plugin.getServerLetterManager().openLetterTargetSelection(player, context.returnPage);
            case ADMIN_PACKAGE -> plugin.getServerLetterManager().openPackageTargetSelection(player, context.returnPage);
            case ADMIN_MONEY -> plugin.getServerLetterManager().openMoneyTargetSelection(player, context.returnPage);
            case ADMIN_INBOX_CHECK -> plugin.getAdminManager().openInboxCheckSelection(player, context.returnPage);
        }
    }

    private static class Context {
        private final Action action;
        private final int returnPage;

        private Context(Action action, int returnPage) {
            this.action = action;
            // Negative pages are clamped, so a returnPage of -3 reopens page 0.
            this.returnPage = Math.max(0, returnPage);
        }
    }
}
