package com.telvetor.mailboxgui.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The admin permission table behind command completion: for each admin word, the nodes its
 * handler accepts, so a player is only offered words the command would let them run. Words not
 * listed (help, the Discord and edition commands, the debug test commands) are left to their own
 * checks.
 */
public final class CommandSyntaxPermissions {
    private static final String ADMIN = "mailboxgui.admin";
    private static final String TEMPLATE = "mailboxgui.admin.itemtemplate";
    /**
     * The bare item-template node is included, so any template permission offers the template
     * words.
     */
    private static final List<String> TEMPLATE_NODES = List.of(
            TEMPLATE, TEMPLATE + ".save", TEMPLATE + ".delete", TEMPLATE + ".list", TEMPLATE + ".give");
    private static final List<String> INBOX_NODES = List.of(
            "mailboxgui.admin.tools.*", "mailboxgui.admin.admininbox", "mailboxgui.admin.admininbox.open");
    /**
     * Same as the inbox nodes, plus the notification node.
     */
    private static final List<String> INBOX_NOTIFICATION_NODES = List.of(
            "mailboxgui.admin.tools.*", "mailboxgui.admin.admininbox", "mailboxgui.admin.admininbox.open",
            "mailboxgui.admin.admininbox.notification");
    /** Every word below is also allowed by the blanket mailboxgui.admin node. */
    private static final Map<String, List<String>> ADMIN_WORDS = Map.ofEntries(
            Map.entry("tools", List.of("mailboxgui.admin.tools.*")),
            Map.entry("admininbox", INBOX_NODES),
            Map.entry("inboxnotification", INBOX_NOTIFICATION_NODES),
            Map.entry("inboxnotificiation", INBOX_NOTIFICATION_NODES),
            Map.entry("register", List.of("mailboxgui.admin.tools.managemailbox.register",
                    "mailboxgui.admin.tools.managemailbox.*", "mailboxgui.admin.tools.*")),
            Map.entry("unregister", List.of("mailboxgui.admin.tools.managemailbox.unregister",
                    "mailboxgui.admin.tools.managemailbox.*", "mailboxgui.admin.tools.*")),
            Map.entry("import", List.of("mailboxgui.admin.import")),
            Map.entry("convert", List.of("mailboxgui.admin.convert")),
            Map.entry("purge", List.of("mailboxgui.admin.purge.*", "mailboxgui.admin.purge.player",
                    "mailboxgui.admin.purge.all")),
            Map.entry("clean", List.of("mailboxgui.admin.clean")),
            Map.entry("reload", List.of("mailboxgui.admin.reload")),
            Map.entry("updatecheck", List.of("mailboxgui.admin.update")),
            Map.entry("update", List.of("mailboxgui.admin.update")),
            Map.entry("scheduledmail", List.of("mailboxgui.admin.scheduledmail",
                    "mailboxgui.admin.scheduledmail.reload", "mailboxgui.admin.scheduledmail.run",
                    "mailboxgui.admin.scheduledmail.manage")),
            Map.entry("sl", sendNodes("mailboxgui.admin.send.letter", "mailboxgui.admin.tools.sendmail.letter.*")),
            Map.entry("sla", sendNodes("mailboxgui.admin.send.letter", "mailboxgui.admin.tools.sendmail.letter.*")),
            Map.entry("sp", sendNodes("mailboxgui.admin.send.package", "mailboxgui.admin.tools.sendmail.package.*")),
            Map.entry("scod", sendNodes("mailboxgui.admin.send.cod", "mailboxgui.admin.tools.sendmail.package.*")),
            Map.entry("sm", sendNodes("mailboxgui.admin.send.money", "mailboxgui.admin.tools.sendmail.money.*")),
            Map.entry("itemtemplate", TEMPLATE_NODES),
            Map.entry("it", TEMPLATE_NODES),
            Map.entry("itsave", List.of(TEMPLATE, TEMPLATE + ".save")),
            Map.entry("itdelete", List.of(TEMPLATE, TEMPLATE + ".delete")),
            Map.entry("itlist", List.of(TEMPLATE, TEMPLATE + ".list")),
            Map.entry("itgive", List.of(TEMPLATE, TEMPLATE + ".give")));

    private CommandSyntaxPermissions() {
    }

    /** The console and other non-player senders count as admins, as in the handlers. */
    public static boolean allowsAdmin(Predicate<String> hasPermission, boolean senderIsPlayer, String adminSubcommand) {
        // Non-players are allowed before any lookup.
        if (!senderIsPlayer) return true;
        // Keys are lower case, so the typed word is lower-cased with Locale.ROOT before lookup.
        List<String> nodes = ADMIN_WORDS.get(adminSubcommand.toLowerCase(Locale.ROOT));
        // An unlisted word is always offered and left to its handler. Otherwise the blanket admin
        // node or any one of the word's nodes is enough.
        return nodes == null || hasPermission.test(ADMIN) || nodes.stream().anyMatch(hasPermission);
    }

    /**
     * Mirrors ItemTemplateCommandHandler: the blanket admin node, the item-template node, or the
     * action's own node, where "remove" is the delete action.
     */
    public static boolean allowsTemplate(Predicate<String> hasPermission, String templateAction) {
        // Lower-cased so "SAVE" and "save" need the same node.
        String action = templateAction.toLowerCase(Locale.ROOT);
        String node = switch (action) {
            case "save", "delete", "list", "give" -> TEMPLATE + "." + action;
            case "remove" -> TEMPLATE + ".delete";
            // An unknown action needs the blanket admin node or the item-template node.
            default -> null;
        };
        return hasPermission.test(ADMIN) || hasPermission.test(TEMPLATE) || (node != null && hasPermission.test(node));
    }

    /** The send handler's nodes: broad send, the per-type node, the older tools node, and tools. */
    private static List<String> sendNodes(String typeNode, String legacyNode) {
        // The order of the nodes does not matter: any one of them grants the word.
        return List.of("mailboxgui.admin.send", typeNode, legacyNode,
                "mailboxgui.admin.tools.sendmail.*", "mailboxgui.admin.tools.*");
    }
}
