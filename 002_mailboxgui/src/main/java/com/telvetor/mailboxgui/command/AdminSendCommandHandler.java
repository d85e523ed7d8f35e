/*
 * Handles the admin mail-sending shortcuts sl, sla, sp, scod and sm. For each one it checks
 * availability and permissions, parses recipients, flags and payload tokens from the raw argument
 * array, then builds a letter, book letter, package or money request and submits it through the
 * plugin's mail API. Every handler calls parseBaseInput first, which resolves recipients and
 * extracts --from, --message, --delay, --expire and network target flags, leaving the rest as
 * payload tokens for the type-specific parser. Results come back to the sender as a localized
 * summary. Tab completion offers the same syntax and hides options whose send type is unavailable.
 */
package com.telvetor.mailboxgui.command;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.type.CodReturnDestination;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.edition.NetworkPlayerRecord;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.MailDurationParseResult;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PackageSendMode;
import com.telvetor.mailboxgui.util.AdminSendSyntaxMessages;
import com.telvetor.mailboxgui.util.ApiResultDisplay;
import com.telvetor.mailboxgui.util.CommandAliases;
import com.telvetor.mailboxgui.util.CommandSyntaxLocale;
import com.telvetor.mailboxgui.util.MailDurationParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no per-command state between calls; every parse result lives in the private records at the
 * end of the class and is passed from step to step.
 */
public final class AdminSendCommandHandler {
    /**
     * Recorded as the source plugin name on every request this class builds.
     */
    private static final String SOURCE_NAME = "MailboxGUI Command";

    private final MailboxGUIPlugin plugin;
    private final CommandAliases commandAliases;
    private final MailboxManager mailboxManager;

    public AdminSendCommandHandler(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        // The alias set is fetched once here and reused by usage() to render the target-option
        // part of usage messages.
        this.commandAliases = plugin.getCommandSyntaxSupport().aliases();
        this.mailboxManager = mailboxManager;
    }

    /**
     * Case-insensitive test for the five shortcut words that handle() dispatches; null is not a
     * shortcut.
     */
    public boolean isSendShortcut(String value) {
        if (value == null) return false;

        return value.equalsIgnoreCase("sl")
                || value.equalsIgnoreCase("sla")
                || value.equalsIgnoreCase("sp")
                || value.equalsIgnoreCase("scod")
                || value.equalsIgnoreCase("sm");
    }

    /**
     * Returns false only when args is empty or the first word is not a shortcut, which leaves the
     * command unclaimed. Every recognized shortcut returns true even when it fails, because the
     * handlers report their own errors. sp and scod share one handler, told apart by the cod flag.
     */
    public boolean handle(CommandSender sender, String[] args) {
        if (args.length == 0 || !isSendShortcut(args[0])) return false;

        // Lower-cased with Locale.ROOT so the switch matches regardless of the server locale's
        // case rules.
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        return switch (subCommand) {
            case "sl" -> handleSendLetter(sender, args);
            case "sla" -> handleSendBookLetter(sender, args);
            case "sp" -> handleSendPackage(sender, args, false);
            case "scod" -> handleSendPackage(sender, args, true);
            case "sm" -> handleSendMoney(sender, args);
            default -> false;
        };
    }

    /**
     * Builds suggestions by argument position: index 1 is the recipient, and index 2 onward is
     * flags and payload. Suggestions are not narrowed by what the sender has already typed.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        List<String> suggestions = new ArrayList<>();

        // A letter or book-letter shortcut whose letter type is unavailable for this sender gets
        // no suggestions at any position.
        if (args.length > 0
                && (args[0].equalsIgnoreCase("sl") || args[0].equalsIgnoreCase("sla"))
                && !plugin.getMailSendCapabilityResolver().isLetterAvailable(
                sender,
                MailSendRoute.ADMIN_COMMAND,
                args[0].equalsIgnoreCase("sla")
        )) {
            return suggestions;
        }

        // Second word: the three bulk keywords that parseRecipients expands, the local online
        // players, then whatever the network bridge adds for recipients.
        if (args.length == 2) {
            suggestions.add("allplayers");
            suggestions.add("onlineplayers");
            suggestions.add("offlineplayers");

            for (Player player : plugin.getServer().getOnlinePlayers()) {
                suggestions.add(player.getName());
            }

            addNetworkOnlinePlayerCompletions(sender, suggestions);
            return suggestions;
        }

        // From the third word on, the same list is offered at every position, because
        // parseBaseInput accepts flags and payload in any order.
        if (args.length >= 3) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);

            if (subCommand.equals("sl") || subCommand.equals("sla")) {
                suggestions.add("--from");
                suggestions.add("--delay");
                suggestions.add("--expire");
                addNetworkTargetCompletions(sender, suggestions);
                // Sample duration values shown alongside the flags.
                suggestions.add("10m");
                suggestions.add("1hr");
                suggestions.add("1d");
                suggestions.add("'message'");
                if (subCommand.equals("sla")) {
                    suggestions.add("--title");
                    suggestions.add("ServerEvent");
                }
                return suggestions;
            }

            if (subCommand.equals("sm")) {
                // Money mail offers nothing when it is unavailable on the admin route; that
                // availability is resolved without a sender.
                if (!isAdminMoneyCommandAvailable()) {
                    return suggestions;
                }

                suggestions.add("--from");
                suggestions.add("--message");
                suggestions.add("--delay");
                suggestions.add("--expire");
                addNetworkTargetCompletions(sender, suggestions);
                suggestions.add("10m");
                suggestions.add("1hr");
                suggestions.add("1d");
                suggestions.add("100");
                suggestions.add("1000");
                return suggestions;
            }

            // COD availability is resolved here with a null sender, unlike the sender-specific
            // capability that handleSendPackage checks.
            if (subCommand.equals("scod")
                    && !isAdminCodCommandAvailable(plugin.getMailSendCapabilityResolver()
                    .resolve(null, MailSendRoute.ADMIN_COMMAND))) {
                return suggestions;
            }

            if (subCommand.equals("sp") || subCommand.equals("scod")) {
                suggestions.add("--from");
                suggestions.add("--message");
                suggestions.add("--delay");
                suggestions.add("--expire");
                addNetworkTargetCompletions(sender, suggestions);
                suggestions.add("10m");
                suggestions.add("1hr");
                suggestions.add("1d");

                if (subCommand.equals("scod")) {
                    // Example price tags in the shapes parseCodPrice looks for, followed by r:
                    // return targets; r:admin is suggested only when the admin inbox is enabled,
                    // which is the same condition parseCodReturnRecipient enforces.
                    suggestions.add("p:1000");
                    suggestions.add("p:diamond:3,gold_nugget:2");
                    suggestions.add("p:1000,diamond:3,t:<id>:1");
                    suggestions.add("r:<player>");

                    if (plugin.isAdminInboxEnabled()) {
                        suggestions.add("r:admin");
                    }
                }

                addTemplateSuggestions(suggestions);
                suggestions.add("xp:100");
                suggestions.add("stone:64");
                suggestions.add("diamond:1");
                suggestions.add("diamond_sword:1");
            }
        }

        return suggestions;
    }

    /**
     * Hands the network part of recipient suggestions to the bridge.
     */
    private void addNetworkOnlinePlayerCompletions(CommandSender sender, List<String> suggestions) {
        plugin.getNetworkBridge().addEditionRecipientCompletions(sender, suggestions);
    }

    private boolean containsIgnoreCase(List<String> values, String candidate) {
        if (values == null || candidate == null) return false;

        for (String value : values) {
            if (candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Suggests up to five real template ids as t:<id>:1, in the order the manager returns them.
     * When no template manager exists or it has no templates, the t:<id>:1 placeholder is
     * suggested instead.
     */
    private void addTemplateSuggestions(List<String> suggestions) {
        if (plugin.getItemTemplateManager() == null) {
            suggestions.add("t:<id>:1");
            return;
        }

        List<String> templateIds = plugin.getItemTemplateManager().getTemplateIds();

        if (templateIds.isEmpty()) {
            suggestions.add("t:<id>:1");
            return;
        }

        int limit = 5;
        int added = 0;

        for (String templateId : templateIds) {
            suggestions.add("t:" + templateId + ":1");
            added++;

            if (added >= limit) {
                break;
            }
        }
    }

    /**
     * Hands network target flag suggestions to the bridge.
     */
    private void addNetworkTargetCompletions(CommandSender sender, List<String> suggestions) {
        plugin.getNetworkBridge().addEditionSendCompletions(sender, suggestions);
    }

    /**
     * Checks run in this order: letter availability, permission, base parsing, then message
     * extraction. The first failure sends its message and ends the command with true.
     */
    private boolean handleSendLetter(CommandSender sender, String[] args) {
        if (!plugin.getMailSendCapabilityResolver()
                .isLetterAvailable(sender, MailSendRoute.ADMIN_COMMAND, false)) {
            sender.sendMessage(message(sender, "adminsend-letter-unavailable"));
            return true;
        }

        if (!hasSendPermission(sender, "mailboxgui.admin.send.letter", "mailboxgui.admin.tools.sendmail.letter.*")) {
            sender.sendMessage(message(sender, "adminsend-letter-no-permission"));
            return true;
        }

        ParsedBaseInput base = parseBaseInput(sender, args, usageLetter(sender));
        if (base == null) return true;

        // Letters carry their text in the payload, so a --message flag is treated as wrong syntax
        // rather than used as the text.
        if (base.message() != null) {
            sender.sendMessage(ChatColor.RED + usageLetter(sender));
            return true;
        }

        if (base.payloadTokens().isEmpty()) {
            sender.sendMessage(ChatColor.RED + usageLetter(sender));
            return true;
        }

        String fromDisplayName = base.fromDisplayName();
        List<String> payload = new ArrayList<>(base.payloadTokens());

        // Without --from, an unquoted first word becomes the sender name whenever more words
        // follow. '/mba sl Alex Server Hello there' gives sender Server and text 'Hello there',
        // and '/mba sl Alex Hello there' likewise takes Hello as the sender. A quoted first word,
        // or a single word, stays part of the message.
        if (fromDisplayName == null && payload.size() >= 2 && !startsWithQuote(payload.get(0))) {
            fromDisplayName = payload.remove(0);
        }

        // The tokens are joined with single spaces before the quotes are stripped, so 'Hello
        // there', split into two arguments by the command parser, comes back as Hello there.
        String mailMessage = stripWrappingQuotes(joinTokens(payload));
        if (mailMessage.isBlank()) {
            sender.sendMessage(message(sender, "adminsend-letter-message-blank"));
            return true;
        }

        // Runs after the blank check so that an empty message gets its own error.
        if (!MailMessageRules.isValid(mailMessage)) {
            sender.sendMessage(raw(sender, "mail-message-invalid"));
            return true;
        }

        LetterMailRequest request = LetterMailRequest.builder()
                .recipients(base.recipients())
                .fromDisplayName(fromDisplayName)
                .message(mailMessage)
                .deliveryDelaySeconds(base.delaySeconds())
                .notifyRecipients(true)
                .recipientPolicy(RecipientPolicy.CREATE_IF_MISSING)
                .sourcePluginName(SOURCE_NAME)
                .networkDeliveryTarget(base.networkDeliveryTarget())
                .build();

        // Only the concrete implementation accepts the expiration. Through any other API object,
        // the --expire value is not passed on.
        MailboxSendResult result = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl apiImpl
                ? apiImpl.sendLetter(request, base.expirationDurationSeconds())
                : plugin.getMailboxGUIApi().sendLetter(request);
        sendResultSummary(sender, result);
        return true;
    }

    /**
     * Same check order as handleSendLetter, with the book variant of the availability test. Title
     * and body come from parseBookLetterPayload, and no sender name is taken from the payload, so
     * the sender name can only come from --from.
     */
    private boolean handleSendBookLetter(CommandSender sender, String[] args) {
        if (!plugin.getMailSendCapabilityResolver()
                .isLetterAvailable(sender, MailSendRoute.ADMIN_COMMAND, true)) {
            sender.sendMessage(message(sender, "adminsend-letter-unavailable"));
            return true;
        }
        if (!hasSendPermission(sender,
                "mailboxgui.admin.send.letter",
                "mailboxgui.admin.tools.sendmail.letter.*")) {
            sender.sendMessage(message(sender, "adminsend-book-letter-no-permission"));
            return true;
        }

        ParsedBaseInput base = parseBaseInput(sender, args, usageBookLetter(sender));
        if (base == null) return true;

        if (base.message() != null) {
            sender.sendMessage(ChatColor.RED + usageBookLetter(sender));
            return true;
        }
        if (base.payloadTokens().isEmpty()) {
            sender.sendMessage(ChatColor.RED + usageBookLetter(sender));
            return true;
        }

        ParsedBookLetterPayload book = parseBookLetterPayload(sender, base.payloadTokens());
        if (book == null) return true;

        BookLetterMailRequest request = BookLetterMailRequest.builder()
                .recipients(base.recipients())
                .fromDisplayName(base.fromDisplayName())
                .title(book.title())
                .message(book.message())
                .deliveryDelaySeconds(base.delaySeconds())
                .notifyRecipients(true)
                .recipientPolicy(RecipientPolicy.CREATE_IF_MISSING)
                .sourcePluginName(SOURCE_NAME)
                .networkDeliveryTarget(base.networkDeliveryTarget())
                .build();

        MailboxSendResult result = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl apiImpl
                ? apiImpl.sendBookLetter(request, base.expirationDurationSeconds())
                : plugin.getMailboxGUIApi().sendBookLetter(request);
        sendResultSummary(sender, result);
        return true;
    }

    /**
     * Splits the payload into a title, given by --title, -t or --title=, and the remaining tokens,
     * which form the body. Blank tokens are dropped. When the title flag appears more than once,
     * the last one wins.
     */
    private ParsedBookLetterPayload parseBookLetterPayload(CommandSender sender, List<String> payloadTokens) {
        List<String> messageTokens = new ArrayList<>();
        String title = null;

        for (int i = 0; i < payloadTokens.size(); i++) {
            String token = payloadTokens.get(i);
            if (token == null || token.isBlank()) {
                continue;
            }

            // The flag takes exactly one following token. A title typed as 'Server Event' arrives
            // as two arguments: the title becomes Server, and Event' goes into the body, where
            // joining and quote stripping later remove its quote.
            if (token.equalsIgnoreCase("--title") || token.equalsIgnoreCase("-t")) {
                if (i + 1 >= payloadTokens.size()) {
                    sender.sendMessage(raw(sender, "adminsend-title-requires-value"));
                    sender.sendMessage(ChatColor.RED + usageBookLetter(sender));
                    return null;
                }
                // The pre-increment skips the value so that it is not also added to the body.
                title = stripWrappingQuotes(payloadTokens.get(++i));
                continue;
            }

            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("--title=")) {
                title = stripWrappingQuotes(token.substring("--title=".length()));
                continue;
            }

            messageTokens.add(token);
        }

        // Title and body must both be non-blank; either failure prints its specific error followed
        // by the usage line.
        if (title == null || title.isBlank()) {
            sender.sendMessage(raw(sender, "adminsend-book-title-blank"));
            sender.sendMessage(ChatColor.RED + usageBookLetter(sender));
            return null;
        }

        String mailMessage = stripWrappingQuotes(joinTokens(messageTokens));
        if (mailMessage.isBlank()) {
            sender.sendMessage(message(sender, "adminsend-book-message-blank"));
            sender.sendMessage(ChatColor.RED + usageBookLetter(sender));
            return null;
        }

        return new ParsedBookLetterPayload(title, mailMessage);
    }

    /**
     * Shared by sp and scod. Package availability is checked first, then permission, then for scod
     * whether any COD mode is enabled. The payload is then used up in stages (price, sender name,
     * return target, contents), and each stage hands on the tokens it did not use.
     */
    private boolean handleSendPackage(CommandSender sender, String[] args, boolean cod) {
        String permission = cod ? "mailboxgui.admin.send.cod" : "mailboxgui.admin.send.package";
        // sp and scod both accept this one legacy wildcard node.
        String legacyPermission = "mailboxgui.admin.tools.sendmail.package.*";
        MailSendCapability packageCapability = plugin.getMailSendCapabilityResolver()
                .resolve(sender, MailSendRoute.ADMIN_COMMAND);
        if (!packageCapability.isAvailable(MailSendType.PACKAGE)) {
            sender.sendMessage(message(sender, "adminsend-package-unavailable"));
            return true;
        }

        if (!hasSendPermission(sender, permission, legacyPermission)) {
            sender.sendMessage(message(sender, "adminsend-package-no-permission"));
            return true;
        }

        // Uses the sender-specific capability resolved above.
        if (cod && !isAdminCodCommandAvailable(packageCapability)) {
            sendCodCommandUnavailable(sender);
            return true;
        }

        ParsedBaseInput base = parseBaseInput(sender, args, cod ? usageCodPackage(sender) : usagePackage(sender));
        if (base == null) return true;

        if (base.payloadTokens().isEmpty()) {
            sender.sendMessage(ChatColor.RED + (cod ? usageCodPackage(sender) : usagePackage(sender)));
            return true;
        }

        String fromDisplayName = base.fromDisplayName();
        List<String> payload = new ArrayList<>(base.payloadTokens());
        // Plain packages keep the empty price, whose amounts are still passed to the request
        // builder.
        CodPaymentPrice codPaymentPrice = CodPaymentPrice.empty();
        if (cod) {
            // The price comes out before contents are parsed, because a p: tag or a bare price
            // would otherwise be read as an item token.
            ParsedCodPrice parsedCodPrice = parseCodPrice(sender, payload, fromDisplayName);
            if (parsedCodPrice == null) {
                return true;
            }
            codPaymentPrice = parsedCodPrice.codPaymentPrice();
            payload = parsedCodPrice.remainingPayload();
            // A --from value wins over a sender name that the price parser found.
            if (fromDisplayName == null) {
                fromDisplayName = parsedCodPrice.fromDisplayName();
            }
        } else if (fromDisplayName == null
                && !payload.isEmpty()
                && !isPackageContentsToken(payload.get(0))) {
            // For plain packages, a first token without an id:amount shape becomes the sender
            // name. In '/mba sp Alex Server diamond:1', Server is the sender; in '/mba sp Alex
            // diamond:1', nothing is removed.
            fromDisplayName = payload.remove(0);
        }

        // Return tags are removed before the contents are parsed, because r:Alex would otherwise
        // fail as an item amount. For sp, none() just copies the payload.
        ParsedCodReturnRecipient codReturnRecipient = cod
                ? parseCodReturnRecipient(sender, payload)
                : ParsedCodReturnRecipient.none(payload);
        if (codReturnRecipient == null) {
            return true;
        }
        payload = codReturnRecipient.remainingPayload();

        ParsedPackageContents contents = parsePackageContents(sender, payload);
        if (contents == null) {
            return true;
        }

        // Each ItemStack takes one slot, and any experience takes one more. stone:130,xp:50
        // expands to stacks of 64, 64 and 2 plus the experience, so four slots are checked against
        // the limit.
        int requestedPackageSlots = contents.items().size() + (contents.experienceAmount() > 0 ? 1 : 0);
        if (!validatePackageContentLimit(
                sender,
                requestedPackageSlots,
                cod ? "/mba scod" : "/mba sp"
        )) {
            return true;
        }

        PackageMailRequest.Builder requestBuilder = PackageMailRequest.builder()
                .recipients(base.recipients())
                .fromDisplayName(fromDisplayName)
                .message(base.message())
                .contents(contents.items())
                .experienceAmount(contents.experienceAmount())
                .codAmount(codPaymentPrice.getVaultAmount())
                .codItemCurrencyContents(codPaymentPrice.getItemCurrencyContents())
                .deliveryDelaySeconds(base.delaySeconds())
                .notifyRecipients(true)
                .recipientPolicy(RecipientPolicy.CREATE_IF_MISSING)
                .sourcePluginName(SOURCE_NAME)
                .networkDeliveryTarget(base.networkDeliveryTarget());

        // A player return target is recorded as the request's sender UUID, with the COD payment
        // returned to that sender.
        if (codReturnRecipient.returnRecipient() != null) {
            requestBuilder
                    .senderUuid(codReturnRecipient.returnRecipient().getUuid())
                    .returnCodPaymentToSender(true);
        }

        // parseCodReturnRecipient accepts only one return tag, so at most one of these two blocks
        // applies.
        if (codReturnRecipient.adminInbox()) {
            requestBuilder
                    .codReturnDestination(CodReturnDestination.ADMIN_INBOX)
                    .returnCodPaymentToAdminInbox(true)
                    .returnDeclinedOrExpiredToAdminInbox(true);
        }

        PackageMailRequest request = requestBuilder
                .build();

        MailboxSendResult result = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl apiImpl
                ? apiImpl.sendPackage(request, base.expirationDurationSeconds())
                : plugin.getMailboxGUIApi().sendPackage(request);
        sendResultSummary(sender, result);
        return true;
    }

    /**
     * Money mail needs the sender-specific capability, then permission, then the sender-less
     * availability check, in that order.
     */
    private boolean handleSendMoney(CommandSender sender, String[] args) {
        if (!plugin.getMailSendCapabilityResolver()
                .resolve(sender, MailSendRoute.ADMIN_COMMAND)
                .isAvailable(MailSendType.MONEY_MAIL)) {
            sender.sendMessage(message(sender, "adminsend-money-unavailable"));
            return true;
        }
        if (!hasSendPermission(sender, "mailboxgui.admin.send.money", "mailboxgui.admin.tools.sendmail.money.*")) {
            sender.sendMessage(message(sender, "adminsend-money-no-permission"));
            return true;
        }

        if (!isAdminMoneyCommandAvailable()) {
            sendMoneyCommandUnavailable(sender);
            return true;
        }

        ParsedBaseInput base = parseBaseInput(sender, args, usageMoney(sender));
        if (base == null) return true;

        List<String> payload = new ArrayList<>(base.payloadTokens());
        String fromDisplayName = base.fromDisplayName();
        double amount;

        // Accepted shapes without --from: one token, the amount, or two tokens, a sender name then
        // the amount. With --from, exactly one token, the amount. '/mba sm Alex Server 250' gives
        // sender Server and amount 250; any other token count prints the usage line.
        if (fromDisplayName == null) {
            if (payload.size() == 1) {
                Double parsedAmount = parseDouble(payload.get(0));
                if (parsedAmount == null) {
                    sender.sendMessage(message(sender, "adminsend-money-invalid-number"));
                    return true;
                }
                amount = parsedAmount;
            } else if (payload.size() == 2) {
                fromDisplayName = payload.get(0);
                Double parsedAmount = parseDouble(payload.get(1));
                if (parsedAmount == null) {
                    sender.sendMessage(message(sender, "adminsend-money-invalid-number"));
                    return true;
                }
                amount = parsedAmount;
            } else {
                sender.sendMessage(ChatColor.RED + usageMoney(sender));
                return true;
            }
        } else {
            if (payload.size() != 1) {
                sender.sendMessage(ChatColor.RED + usageMoney(sender));
                return true;
            }

            Double parsedAmount = parseDouble(payload.get(0));
            if (parsedAmount == null) {
                sender.sendMessage(message(sender, "adminsend-money-invalid-number"));
                return true;
            }
            amount = parsedAmount;
        }

        // Rejects zero, negatives and NaN, which Double.parseDouble accepts like "1e3" and which
        // fails the greater-than comparison.
        if (!(amount > 0.0D)) {
            sender.sendMessage(message(sender, "adminsend-money-greater-than-zero"));
            return true;
        }

        // The amount is sent as parsed, with no rounding applied here; --message is allowed for
        // money mail, unlike letters.
        MoneyMailRequest request = MoneyMailRequest.builder()
                .recipients(base.recipients())
                .fromDisplayName(fromDisplayName)
                .message(base.message())
                .amount(amount)
                .deliveryDelaySeconds(base.delaySeconds())
                .notifyRecipients(true)
                .recipientPolicy(RecipientPolicy.CREATE_IF_MISSING)
                .sourcePluginName(SOURCE_NAME)
                .networkDeliveryTarget(base.networkDeliveryTarget())
                .build();

        MailboxSendResult result = plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl apiImpl
                ? apiImpl.sendMoney(request, base.expirationDurationSeconds())
                : plugin.getMailboxGUIApi().sendMoney(request);
        sendResultSummary(sender, result);
        return true;
    }

    /**
     * Needs at least a shortcut, a recipient and one more argument. The recipients in args[1] are
     * resolved first, and any unresolved name stops the command, with every missing name listed at
     * once. The remaining arguments are scanned from index 2: each recognized flag consumes its
     * value and moves i forward, and every other token is kept in order as payload.
     */
    private ParsedBaseInput parseBaseInput(CommandSender sender, String[] args, String usage) {
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + usage);
            return null;
        }

        ParsedRecipients parsedRecipients = parseRecipients(args[1]);
        List<MailboxApiRecipient> recipients = parsedRecipients.recipients();

        if (!parsedRecipients.unresolvedNames().isEmpty()) {
            sender.sendMessage(raw(sender, "adminsend-playerdata-not-found")
                    .replace("%players%", String.join(", ", parsedRecipients.unresolvedNames())));
            sender.sendMessage(message(sender, "adminsend-player-must-have-joined"));
            return null;
        }

        if (recipients.isEmpty()) {
            sender.sendMessage(message(sender, "adminsend-recipient-required"));
            return null;
        }

        String fromDisplayName = null;
        String message = null;
        // Stays -1 when no --delay is given, and is passed to the request builders unchanged.
        int delaySeconds = -1;
        // Stays 0 when --expire is absent; only MailboxGUIApiImpl receives it.
        long expirationDurationSeconds = 0L;
        boolean expirationFlagUsed = false;
        // Defaults to the whole network unless a target flag replaces it.
        NetworkDeliveryTarget networkDeliveryTarget = NetworkDeliveryTarget.wholeNetwork();
        boolean networkTargetFlagUsed = false;
        List<String> payloadTokens = new ArrayList<>();

        for (int i = 2; i < args.length; i++) {
            String token = args[i];

            // The value may span several arguments when it starts with a quote. parsed.nextIndex()
            // is the last argument consumed, so the loop's increment resumes after it. A repeated
            // --from keeps the last value.
            if (token.equalsIgnoreCase("--from") || token.equalsIgnoreCase("-f")) {
                if (i + 1 >= args.length) {
                    sender.sendMessage(raw(sender, "adminsend-from-requires-value"));
                    return null;
                }
                ParsedQuotedValue parsed = parsePossiblyQuotedValue(args, i + 1, "--from");
                if (parsed == null) {
                    sender.sendMessage(raw(sender, "adminsend-from-requires-value"));
                    return null;
                }
                if (!parsed.successful()) {
                    sender.sendMessage(localizedQuotedError(sender, "--from", parsed));
                    return null;
                }
                fromDisplayName = parsed.value();
                i = parsed.nextIndex();
                continue;
            }

            // --message has no short form, unlike --from and --delay. Its text is checked with
            // MailMessageRules as soon as it is read.
            if (token.equalsIgnoreCase("--message")) {
                if (i + 1 >= args.length) {
                    sender.sendMessage(raw(sender, "adminsend-message-requires-value"));
                    return null;
                }
                ParsedQuotedValue parsed = parsePossiblyQuotedValue(args, i + 1, "--message");
                if (parsed == null || !parsed.successful()) {
                    sender.sendMessage(localizedQuotedError(sender, "--message", parsed));
                    return null;
                }
                if (!MailMessageRules.isValid(parsed.value())) {
                    sender.sendMessage(raw(sender, "mail-message-invalid"));
                    return null;
                }
                message = parsed.value();
                i = parsed.nextIndex();
                continue;
            }

            // The equals forms are matched on the lower-cased token, but the value is cut from the
            // original token so its case is kept. --from='Server Team' still pulls in the next
            // argument to reach the closing quote.
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("--from=")) {
                ParsedQuotedValue parsed = parsePossiblyQuotedEqualsValue(
                        token.substring("--from=".length()),
                        args,
                        i,
                        "--from"
                );
                if (parsed == null) {
                    sender.sendMessage(raw(sender, "adminsend-from-requires-value"));
                    return null;
                }
                if (!parsed.successful()) {
                    sender.sendMessage(localizedQuotedError(sender, "--from", parsed));
                    return null;
                }
                fromDisplayName = parsed.value();
                i = parsed.nextIndex();
                continue;
            }

            if (lower.startsWith("--message=")) {
                ParsedQuotedValue parsed = parsePossiblyQuotedEqualsValue(
                        token.substring("--message=".length()),
                        args,
                        i,
                        "--message"
                );
                if (parsed == null || !parsed.successful()) {
                    sender.sendMessage(localizedQuotedError(sender, "--message", parsed));
                    return null;
                }
                if (!MailMessageRules.isValid(parsed.value())) {
                    sender.sendMessage(raw(sender, "mail-message-invalid"));
                    return null;
                }
                message = parsed.value();
                i = parsed.nextIndex();
                continue;
            }

            // The delay is a whole number with no units, so 10m is rejected, as are negatives. A
            // repeated --delay overwrites the earlier one.
            if (token.equalsIgnoreCase("--delay") || token.equalsIgnoreCase("-d")) {
                if (i + 1 >= args.length) {
                    sender.sendMessage(raw(sender, "adminsend-delay-requires-value"));
                    return null;
                }
                Integer parsedDelay = parseInteger(args[++i]);
                if (parsedDelay == null || parsedDelay < 0) {
                    sender.sendMessage(raw(sender, "adminsend-delay-invalid"));
                    return null;
                }
                delaySeconds = parsedDelay;
                continue;
            }

            if (lower.startsWith("--delay=")) {
                Integer parsedDelay = parseInteger(token.substring("--delay=".length()));
                if (parsedDelay == null || parsedDelay < 0) {
                    sender.sendMessage(raw(sender, "adminsend-delay-invalid"));
                    return null;
                }
                delaySeconds = parsedDelay;
                continue;
            }

            // Unlike --delay, a second --expire in either form is an error. Durations are parsed
            // by MailDurationParser and kept as seconds.
            if (token.equalsIgnoreCase("--expire")) {
                if (expirationFlagUsed) {
                    sender.sendMessage(raw(sender, "adminsend-expire-duplicate"));
                    return null;
                }
                if (i + 1 >= args.length) {
                    sender.sendMessage(raw(sender, "adminsend-expire-requires-value"));
                    return null;
                }
                MailDurationParseResult parsed = MailDurationParser.parse(args[++i]);
                if (!parsed.isSuccessful()) {
                    sender.sendMessage(raw(sender, "adminsend-expire-invalid"));
                    return null;
                }
                expirationDurationSeconds = parsed.seconds();
                expirationFlagUsed = true;
                continue;
            }

            if (lower.startsWith("--expire=")) {
                if (expirationFlagUsed) {
                    sender.sendMessage(raw(sender, "adminsend-expire-duplicate"));
                    return null;
                }
                MailDurationParseResult parsed = MailDurationParser.parse(token.substring("--expire=".length()));
                if (!parsed.isSuccessful()) {
                    sender.sendMessage(raw(sender, "adminsend-expire-invalid"));
                    return null;
                }
                expirationDurationSeconds = parsed.seconds();
                expirationFlagUsed = true;
                continue;
            }

            // Any other token is offered to the network bridge along with whether a target flag
            // was already seen. A null result ends parsing without any further message here. A
            // consumed result supplies the target and the last index used. Otherwise the token
            // becomes payload.
            NetworkBridge.ParsedNetworkTargetFlag networkTarget =
                    plugin.getNetworkBridge().parseEditionSendFlag(sender, token, args, i, networkTargetFlagUsed);
            if (networkTarget == null) {
                return null;
            }
            if (networkTarget.consumed()) {
                networkDeliveryTarget = networkTarget.target();
                networkTargetFlagUsed = true;
                i = networkTarget.nextIndex();
                continue;
            }

            payloadTokens.add(token);
        }

        return new ParsedBaseInput(
                recipients,
                fromDisplayName,
                message,
                delaySeconds,
                expirationDurationSeconds,
                networkDeliveryTarget,
                payloadTokens
        );
    }

    /**
     * Splits one argument into names by commas, optionally wrapped in square brackets, so '[Alex,
     * Sam]' gives Alex and Sam. Bulk keywords expand in place, exact online names come next, and
     * other names are resolved from, or imported into, stored player data. Recipients are keyed by
     * UUID in insertion order, so 'Alex,allplayers' lists Alex once, first.
     */
    private ParsedRecipients parseRecipients(String rawInput) {
        Map<UUID, MailboxApiRecipient> recipients = new LinkedHashMap<>();
        List<String> notFound = new ArrayList<>();

        // Null or blank input yields no recipients and no unresolved names, which parseBaseInput
        // reports as a missing recipient.
        if (rawInput == null || rawInput.isBlank()) {
            return new ParsedRecipients(new ArrayList<>(), notFound);
        }

        String cleaned = rawInput.trim();
        if (cleaned.startsWith("[") && cleaned.endsWith("]") && cleaned.length() >= 2) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }

        String[] pieces = cleaned.split(",");

        for (String piece : pieces) {
            String name = piece.trim();
            if (name.isEmpty()) {
                continue;
            }

            if (name.equalsIgnoreCase("allplayers")) {
                addAllStoredPlayers(recipients);
                continue;
            }

            if (name.equalsIgnoreCase("onlineplayers")) {
                addOnlinePlayers(recipients);
                continue;
            }

            if (name.equalsIgnoreCase("offlineplayers")) {
                addOfflinePlayers(recipients);
                continue;
            }

            // getPlayerExact matches the full name only. An online NPC with that name is reported
            // as not found instead of falling through to the stored-data lookup.
            Player online = plugin.getServer().getPlayerExact(name);
            if (online != null) {
                if (PlayerIdentityManager.isNpc(plugin, online)) {
                    notFound.add(name);
                    continue;
                }

                addRecipient(recipients, MailboxApiRecipient.of(online.getUniqueId(), online.getName()));
                continue;
            }

            // Names not found online fall back to stored or importable player data; only a null
            // result counts as not found.
            MailboxData imported = plugin.getPlayerDataImportManager().resolveOrImportPlayerByName(name);
            if (imported != null) {
                addRecipient(recipients, MailboxApiRecipient.of(
                        imported.getOwnerUuid(),
                        imported.getLastKnownName()
                ));
            } else {
                notFound.add(name);
            }
        }

        return new ParsedRecipients(new ArrayList<>(recipients.values()), notFound);
    }

    /**
     * allplayers takes every stored delivery target that has an owner UUID. Unlike offlineplayers,
     * it does not require a name.
     */
    private void addAllStoredPlayers(Map<UUID, MailboxApiRecipient> recipients) {
        for (MailboxData data : mailboxManager.getAvailableDeliveryTargets()) {
            if (data == null || data.getOwnerUuid() == null) {
                continue;
            }

            addRecipient(recipients, MailboxApiRecipient.of(
                    data.getOwnerUuid(),
                    data.getLastKnownName()
            ));
        }
    }

    /**
     * onlineplayers adds local non-NPC players, then network players when the bridge exists, is
     * enabled and uses network presence. Network records need a UUID and a non-blank name.
     */
    private void addOnlinePlayers(Map<UUID, MailboxApiRecipient> recipients) {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null || PlayerIdentityManager.isNpc(plugin, online)) {
                continue;
            }

            addRecipient(recipients, MailboxApiRecipient.of(online.getUniqueId(), online.getName()));
        }

        if (plugin.getNetworkBridge() == null
                || !plugin.getNetworkBridge().isEnabled()
                || !plugin.getNetworkBridge().isUseNetworkPresence()
                || plugin.getNetworkBridge() == null) {
            return;
        }

        for (NetworkPlayerRecord record : plugin.getNetworkBridge().getOnlinePlayers()) {
            if (record == null
                    || record.uuid() == null
                    || record.playerName() == null
                    || record.playerName().isBlank()) {
                continue;
            }

            addRecipient(recipients, MailboxApiRecipient.of(
                    record.uuid(),
                    record.playerName()
            ));
        }
    }

    /**
     * offlineplayers takes stored delivery targets that have a non-blank name and whose UUID is
     * not online, locally or, with network presence on, elsewhere on the network. It then adds the
     * bridge's offline records under the same rule.
     */
    private void addOfflinePlayers(Map<UUID, MailboxApiRecipient> recipients) {
        Set<UUID> onlineUuids = collectOnlinePlayerUuids();

        for (MailboxData data : mailboxManager.getAvailableDeliveryTargets()) {
            if (data == null
                    || data.getOwnerUuid() == null
                    || data.getLastKnownName() == null
                    || data.getLastKnownName().isBlank()
                    || onlineUuids.contains(data.getOwnerUuid())) {
                continue;
            }

            addRecipient(recipients, MailboxApiRecipient.of(
                    data.getOwnerUuid(),
                    data.getLastKnownName()
            ));
        }

        if (plugin.getNetworkBridge() == null
                || !plugin.getNetworkBridge().isEnabled()
                || !plugin.getNetworkBridge().isUseNetworkPresence()
                || plugin.getNetworkBridge() == null) {
            return;
        }

        for (NetworkPlayerRecord record : plugin.getNetworkBridge().getOfflinePlayers()) {
            if (record == null
                    || record.uuid() == null
                    || record.playerName() == null
                    || record.playerName().isBlank()
                    || onlineUuids.contains(record.uuid())) {
                continue;
            }

            addRecipient(recipients, MailboxApiRecipient.of(
                    record.uuid(),
                    record.playerName()
            ));
        }
    }

    /**
     * Builds the set of online UUIDs that offlineplayers excludes. NPCs are left out on both the
     * local and the network side.
     */
    private Set<UUID> collectOnlinePlayerUuids() {
        Set<UUID> uuids = new HashSet<>();

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null || online.getUniqueId() == null || PlayerIdentityManager.isNpc(plugin, online)) {
                continue;
            }

            uuids.add(online.getUniqueId());
        }

        if (plugin.getNetworkBridge() == null
                || !plugin.getNetworkBridge().isEnabled()
                || !plugin.getNetworkBridge().isUseNetworkPresence()
                || plugin.getNetworkBridge() == null) {
            return uuids;
        }

        for (NetworkPlayerRecord record : plugin.getNetworkBridge().getOnlinePlayers()) {
            if (record == null || record.uuid() == null || PlayerIdentityManager.isNpc(plugin, record.uuid())) {
                continue;
            }

            uuids.add(record.uuid());
        }

        return uuids;
    }

    /**
     * Every recipient source passes through here. Nulls, recipients without a UUID and NPCs are
     * dropped, and putIfAbsent keeps the first name seen for a UUID.
     */
    private void addRecipient(Map<UUID, MailboxApiRecipient> recipients, MailboxApiRecipient recipient) {
        if (recipients == null
                || recipient == null
                || recipient.getUuid() == null
                || PlayerIdentityManager.isNpc(plugin, recipient.getUuid())) {
            return;
        }
        recipients.putIfAbsent(recipient.getUuid(), recipient);
    }

    /**
     * Finds the COD price in three ways. First, a p: or price: tag anywhere in the payload.
     * Otherwise, without --from, the first token as a bare price, or, if that is rejected, the
     * first token as sender name and the second as price. With --from, the first token must be the
     * price. The price token is removed from the returned copy of the payload.
     */
    private ParsedCodPrice parseCodPrice(CommandSender sender,
                                         List<String> payload,
                                         String existingFromDisplayName) {
        if (payload == null || payload.isEmpty()) {
            sender.sendMessage(ChatColor.RED + usageCodPackage(sender));
            return null;
        }

        List<String> remainingPayload = new ArrayList<>(payload);
        String fromDisplayName = null;

        // Only the first tag is used; any later tag stays in the payload and goes on to contents
        // parsing.
        for (int i = 0; i < remainingPayload.size(); i++) {
            String token = remainingPayload.get(i);
            if (!isCodPriceTag(token)) {
                continue;
            }

            String rawValue = extractCodPriceTagValue(token);
            CodPaymentParseResult parsed = parseCodPriceValue(rawValue);
            if (!parsed.isSuccessful()) {
                sendCodPriceParseFailure(sender, parsed);
                return null;
            }

            // The tag path never sets a sender name, so the returned fromDisplayName is null here.
            remainingPayload.remove(i);
            return new ParsedCodPrice(
                    parsed.getPrice(),
                    fromDisplayName,
                    remainingPayload
            );
        }

        // '/mba scod Alex 500 diamond:1' takes 500 as the price. '/mba scod Alex Server 500
        // diamond:1' gives sender Server and price 500 when Server is not accepted as a price.
        if (existingFromDisplayName == null) {
            CodPaymentParseResult firstToken = parseCodPriceValue(remainingPayload.get(0));
            if (firstToken.isSuccessful()) {
                remainingPayload.remove(0);
                return new ParsedCodPrice(firstToken.getPrice(), fromDisplayName, remainingPayload);
            }

            // A single rejected token cannot be split into a name and a price, so the usage line
            // is shown instead of the parser's error.
            if (remainingPayload.size() < 2) {
                sender.sendMessage(ChatColor.RED + usageCodPackage(sender));
                return null;
            }

            fromDisplayName = remainingPayload.remove(0);
            CodPaymentParseResult secondToken = parseCodPriceValue(remainingPayload.get(0));
            if (!secondToken.isSuccessful()) {
                sendCodPriceParseFailure(sender, secondToken);
                return null;
            }

            remainingPayload.remove(0);
            return new ParsedCodPrice(secondToken.getPrice(), fromDisplayName, remainingPayload);
        }

        CodPaymentParseResult parsed = parseCodPriceValue(remainingPayload.get(0));
        if (!parsed.isSuccessful()) {
            sendCodPriceParseFailure(sender, parsed);
            return null;
        }

        remainingPayload.remove(0);
        return new ParsedCodPrice(parsed.getPrice(), fromDisplayName, remainingPayload);
    }

    /**
     * Resolves the admin-route capability without a sender on every call. The package manager's
     * COD parser then receives the value, whether vault COD and item-currency COD are enabled, and
     * the package slot count.
     */
    private CodPaymentParseResult parseCodPriceValue(String rawValue) {
        MailSendCapability capability = plugin.getMailSendCapabilityResolver()
                .resolve(null, MailSendRoute.ADMIN_COMMAND);
        return plugin.getPackageManager().getCodPaymentParser().parse(
                rawValue,
                capability.hasPackageMode(PackageSendMode.VAULT_COD),
                capability.hasPackageMode(PackageSendMode.ITEM_CURRENCY_COD),
                plugin.getPackageManager().getPackageContentSlotCount()
        );
    }

    /**
     * Prefers the parser's own fallback text, and uses the localized generic message only when
     * that text is null or blank. The usage line follows in both cases.
     */
    private void sendCodPriceParseFailure(CommandSender sender, CodPaymentParseResult parsed) {
        String message = parsed == null ? null : parsed.getFallbackMessage();
        if (message == null || message.isBlank()) {
            message = raw(sender, "adminsend-cod-price-invalid");
        }

        sender.sendMessage(ChatColor.RED + message);
        sender.sendMessage(ChatColor.RED + usageCodPackage(sender));
    }

    /**
     * Case-insensitive check for the p: and price: prefixes.
     */
    private boolean isCodPriceTag(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }

        String lower = token.toLowerCase(Locale.ROOT);
        return lower.startsWith("p:") || lower.startsWith("price:");
    }

    /**
     * Returns the trimmed text after the first colon. 'price:1000' gives '1000',
     * 'p:diamond:3,gold_nugget:2' gives 'diamond:3,gold_nugget:2', and 'p:' gives an empty string,
     * which is still handed to the parser.
     */
    private String extractCodPriceTagValue(String token) {
        if (token == null) {
            return "";
        }

        int colonIndex = token.indexOf(':');
        if (colonIndex < 0 || colonIndex >= token.length() - 1) {
            return "";
        }

        return token.substring(colonIndex + 1).trim();
    }

    /**
     * Removes r: or return: tags from the payload and keeps every other non-blank token in order.
     * At most one tag is accepted. Its value is either admin, allowed only when the admin inbox is
     * enabled, or a single resolvable player. Bulk keywords and lists that resolve to several
     * players are rejected.
     */
    private ParsedCodReturnRecipient parseCodReturnRecipient(CommandSender sender, List<String> payload) {
        List<String> remainingPayload = new ArrayList<>();
        MailboxApiRecipient returnRecipient = null;
        boolean adminInbox = false;

        for (String token : payload) {
            if (token == null || token.isBlank()) {
                continue;
            }

            String lower = token.toLowerCase(Locale.ROOT);
            boolean returnTag = lower.startsWith("r:") || lower.startsWith("return:");
            if (!returnTag) {
                remainingPayload.add(token);
                continue;
            }

            // A second return tag of either kind is rejected, even when it repeats the first.
            if (returnRecipient != null || adminInbox) {
                sender.sendMessage(message(sender, "adminsend-cod-return-only-one"));
                return null;
            }

            // The token already matched a prefix ending in a colon, so the colon is present, and
            // 'r:Alex' yields Alex.
            int separatorIndex = token.indexOf(':');
            String rawReturn = token.substring(separatorIndex + 1).trim();
            if (rawReturn.isBlank()) {
                sender.sendMessage(raw(sender, "adminsend-cod-return-blank"));
                return null;
            }

            if (rawReturn.equalsIgnoreCase("admin")) {
                if (!plugin.isAdminInboxEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().getRawMessage("admin-inbox-disabled"));
                    return null;
                }

                adminInbox = true;
                continue;
            }

            if (rawReturn.equalsIgnoreCase("allplayers")
                    || rawReturn.equalsIgnoreCase("onlineplayers")
                    || rawReturn.equalsIgnoreCase("offlineplayers")) {
                sender.sendMessage(raw(sender, "adminsend-cod-return-bulk-not-allowed"));
                return null;
            }

            // Reuses parseRecipients, so brackets and commas are accepted. A name that resolves to
            // nobody, or only to an NPC, fails here.
            ParsedRecipients parsedReturn = parseRecipients(rawReturn);
            if (!parsedReturn.unresolvedNames().isEmpty() || parsedReturn.recipients().isEmpty()) {
                sender.sendMessage(raw(sender, "adminsend-cod-return-playerdata-not-found")
                        .replace("%player%", rawReturn));
                sender.sendMessage(message(sender, "adminsend-cod-return-must-have-joined"));
                return null;
            }

            if (parsedReturn.recipients().size() > 1) {
                sender.sendMessage(message(sender, "adminsend-cod-return-one-player"));
                return null;
            }

            returnRecipient = parsedReturn.recipients().get(0);
        }

        return new ParsedCodReturnRecipient(returnRecipient, adminInbox, remainingPayload);
    }

    /**
     * Compares the requested slot count with the package manager's slot count. An oversized
     * request is refused with a localized message and logged as a warning that names the sender
     * and both numbers.
     */
    private boolean validatePackageContentLimit(CommandSender sender,
                                                int requestedSlots,
                                                String commandName) {
        int slotLimit = plugin.getPackageManager().getPackageContentSlotCount();
        if (requestedSlots <= slotLimit) {
            return true;
        }

        sender.sendMessage(raw(sender, "adminsend-package-limit-exceeded")
                .replace("%requested%", String.valueOf(requestedSlots))
                .replace("%limit%", String.valueOf(slotLimit)));
        plugin.getLogger().warning("[MailboxGUI] " + commandName
                + " rejected oversized package from " + sender.getName()
                + ": requested " + requestedSlots
                + " content slot(s), configured package limit is " + slotLimit + ".");
        return false;
    }

    /**
     * Each content token has the form id:amount. xp:100 adds experience, t:<id>:n or
     * template:<id>:n clones a template, and anything else is read as a material name. The first
     * bad token stops parsing with an error that quotes it.
     */
    private ParsedPackageContents parsePackageContents(CommandSender sender, List<String> payload) {
        List<ItemStack> items = new ArrayList<>();
        int experienceAmount = 0;
        List<String> packageContentTokens = expandPackageContentTokens(payload);

        if (packageContentTokens.isEmpty()) {
            sender.sendMessage(message(sender, "adminsend-package-contents-empty"));
            return null;
        }

        for (String token : packageContentTokens) {
            if (token == null || token.isBlank()) {
                continue;
            }

            // Splitting at the last colon lets the id contain colons: 'minecraft:diamond:3' splits
            // into 'minecraft:diamond' and 3, and 't:vip_sword:2' into 't:vip_sword' and 2. A
            // colon at the start or the end is a format error.
            int separatorIndex = token.lastIndexOf(':');
            if (separatorIndex <= 0 || separatorIndex >= token.length() - 1) {
                sender.sendMessage(raw(sender, "adminsend-package-invalid-item-format")
                        .replace("%token%", token));
                return null;
            }

            String idPart = token.substring(0, separatorIndex);
            String amountPart = token.substring(separatorIndex + 1);
            Integer amount = parseInteger(amountPart);

            // Amounts must be positive ints; values outside int range fail parseInteger and are
            // reported the same way.
            if (amount == null || amount <= 0) {
                sender.sendMessage(raw(sender, "adminsend-package-invalid-item-amount")
                        .replace("%token%", token));
                return null;
            }

            if (idPart.equalsIgnoreCase("xp")) {
                // Repeated xp tokens add up, so xp:50,xp:25 gives 75.
                experienceAmount += amount;
                continue;
            }

            if (isTemplateSpec(idPart)) {
                String templateId = extractTemplateId(idPart);
                // The template is looked up by the id after its first colon, and that id is named
                // in the error when the template is missing.
                ItemStack template = plugin.getItemTemplateManager().getTemplate(templateId).orElse(null);

                if (template == null) {
                    sender.sendMessage(raw(sender, "adminsend-package-unknown-template")
                            .replace("%id%", templateId));
                    return null;
                }

                addTemplateStacks(items, template, amount);
                continue;
            }

            // Air is refused even when the name matches a material.
            Material material = matchMaterial(idPart);
            if (material == null || material.isAir()) {
                sender.sendMessage(raw(sender, "adminsend-package-unknown-material")
                        .replace("%material%", idPart));
                return null;
            }

            addMaterialStacks(items, material, amount);
        }

        return new ParsedPackageContents(items, experienceAmount);
    }


    /**
     * Flattens the payload into single content tokens. Each argument is trimmed, one pair of
     * square brackets is removed when both ends sit on that same argument, and the rest is split
     * on commas. '[diamond:3,stone:2]' gives 'diamond:3' and 'stone:2'.
     */
    private List<String> expandPackageContentTokens(List<String> payload) {
        List<String> result = new ArrayList<>();
        if (payload == null) {
            return result;
        }

        for (String raw : payload) {
            if (raw == null || raw.isBlank()) {
                continue;
            }

            String token = raw.trim();
            if (token.startsWith("[") && token.endsWith("]") && token.length() >= 2) {
                token = token.substring(1, token.length() - 1).trim();
            }

            if (token.isBlank()) {
                continue;
            }

            for (String part : token.split(",")) {
                String cleaned = part == null ? "" : part.trim();
                if (!cleaned.isBlank()) {
                    result.add(cleaned);
                }
            }
        }

        return result;
    }

    /**
     * Tries Bukkit's matchMaterial on the name as given. If that fails, it tries again after
     * upper-casing, turning hyphens into underscores and dropping a minecraft: prefix, so
     * 'diamond-sword' becomes DIAMOND_SWORD for the second attempt.
     */
    private Material matchMaterial(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return null;
        }

        Material material = Material.matchMaterial(materialName);
        if (material != null) {
            return material;
        }

        String normalized = materialName
                .toUpperCase(Locale.ROOT)
                .replace('-', '_');

        if (normalized.startsWith("MINECRAFT:")) {
            normalized = normalized.substring("MINECRAFT:".length());
        }

        return Material.matchMaterial(normalized);
    }

    /**
     * Splits the amount into full stacks of the material's maximum size plus a remainder: 130
     * stone with a maximum of 64 gives 64, 64 and 2. The Math.max floor of 1 keeps the loop
     * moving, since a step of 0 would never reduce remaining.
     */
    private void addMaterialStacks(List<ItemStack> items, Material material, int amount) {
        int maxStackSize = Math.max(1, material.getMaxStackSize());
        int remaining = amount;

        while (remaining > 0) {
            int stackAmount = Math.min(maxStackSize, remaining);
            items.add(new ItemStack(material, stackAmount));
            remaining -= stackAmount;
        }
    }

    /**
     * Case-insensitive check for the t: and template: prefixes on the id part.
     */
    private boolean isTemplateSpec(String idPart) {
        if (idPart == null) {
            return false;
        }

        String lower = idPart.toLowerCase(Locale.ROOT);
        return lower.startsWith("template:") || lower.startsWith("t:");
    }

    /**
     * Takes everything after the first colon, so 'template:event:crown' gives 'event:crown'; a
     * bare prefix yields an empty id.
     */
    private String extractTemplateId(String idPart) {
        int separatorIndex = idPart.indexOf(':');
        if (separatorIndex < 0 || separatorIndex >= idPart.length() - 1) {
            return "";
        }

        return idPart.substring(separatorIndex + 1);
    }

    /**
     * Works like addMaterialStacks, but clones the template for each stack so that every stack
     * keeps the template's item data and only its amount changes. The maximum stack size comes
     * from the template's material.
     */
    private void addTemplateStacks(List<ItemStack> items, ItemStack template, int amount) {
        int maxStackSize = Math.max(1, template.getType().getMaxStackSize());
        int remaining = amount;

        while (remaining > 0) {
            int stackAmount = Math.min(maxStackSize, remaining);
            ItemStack item = template.clone();
            item.setAmount(stackAmount);
            items.add(item);
            remaining -= stackAmount;
        }
    }

    /**
     * Decides whether the first package token is content rather than a sender name. After one pair
     * of brackets is removed, a comma list is judged by its first entry, and a single token counts
     * when it has a colon that is neither first nor last. 'Server' and 'Server:' are not content;
     * 'diamond:1' and '[stone:2,xp:5]' are.
     */
    private boolean isPackageContentsToken(String token) {
        if (token == null) {
            return false;
        }

        String cleaned = token.trim();
        if (cleaned.startsWith("[") && cleaned.endsWith("]") && cleaned.length() >= 2) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }

        if (cleaned.contains(",")) {
            String firstContentToken = cleaned.split(",", 2)[0].trim();
            return isPackageContentsToken(firstContentToken);
        }

        int separatorIndex = cleaned.lastIndexOf(':');
        return separatorIndex > 0 && separatorIndex < cleaned.length() - 1;
    }

    /**
     * Resolved without a sender, so this reflects route-wide money mail availability. It is used
     * by completion and as a later gate after the sender-specific check in handleSendMoney.
     */
    private boolean isAdminMoneyCommandAvailable() {
        return plugin.getMailSendCapabilityResolver()
                .resolve(null, MailSendRoute.ADMIN_COMMAND)
                .isAvailable(MailSendType.MONEY_MAIL);
    }

    /**
     * COD needs package mail plus at least one of vault COD or item-currency COD; a null
     * capability counts as unavailable.
     */
    private boolean isAdminCodCommandAvailable(MailSendCapability capability) {
        if (capability == null || !capability.isAvailable(MailSendType.PACKAGE)) {
            return false;
        }
        return capability.hasPackageMode(PackageSendMode.VAULT_COD)
                || capability.hasPackageMode(PackageSendMode.ITEM_CURRENCY_COD);
    }

    private void sendMoneyCommandUnavailable(CommandSender sender) {
        sender.sendMessage(raw(sender, "adminsend-money-command-unavailable-1"));
        sender.sendMessage(message(sender, "adminsend-money-command-unavailable-2"));
    }

    private void sendCodCommandUnavailable(CommandSender sender) {
        sender.sendMessage(raw(sender, "adminsend-cod-command-unavailable-1"));
        sender.sendMessage(message(sender, "adminsend-cod-command-unavailable-2"));
    }

    /**
     * Non-player senders, such as the console, always pass. Players pass with the root admin node,
     * the general send node, the type's primary node, its legacy wildcard node, or either broader
     * tools wildcard.
     */
    private boolean hasSendPermission(CommandSender sender, String primaryPermission, String legacyPermission) {
        if (!(sender instanceof Player player)) {
            return true;
        }

        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.send")
                || player.hasPermission(primaryPermission)
                || player.hasPermission(legacyPermission)
                || player.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || player.hasPermission("mailboxgui.admin.tools.*");
    }

    /**
     * The success template is used only when no recipient failed. Failure lines are shown only for
     * unsuccessful recipients, at most five: with eight failures, the fifth line is followed by a
     * note for the remaining three. Warnings follow, each localized through the network bridge and
     * shown in yellow.
     */
    private void sendResultSummary(CommandSender sender, MailboxSendResult result) {
        if (result == null) {
            sender.sendMessage(message(sender, "adminsend-result-null"));
            return;
        }

        String template = result.getFailedRecipients() == 0
                ? "adminsend-result-summary-success"
                : "adminsend-result-summary-warning";

        sender.sendMessage(raw(sender, template)
                .replace("%delivered%", String.valueOf(result.getDeliveredRecipients()))
                .replace("%queued%", String.valueOf(result.getQueuedRecipients()))
                .replace("%failed%", String.valueOf(result.getFailedRecipients())));

        int shown = 0;
        for (MailboxRecipientResult recipientResult : result.getRecipientResults()) {
            if (recipientResult.isSuccessful()) {
                continue;
            }

            String recipientName = recipientResult.getRecipientName();
            if (recipientName == null || recipientName.isBlank()) {
                // Falls back to the UUID, or to a localized word for the request itself when there
                // is no UUID either.
                recipientName = recipientResult.getRecipientUuid() == null
                        ? raw(sender, "adminsend-result-request")
                        : recipientResult.getRecipientUuid().toString();
            }

            sender.sendMessage(raw(sender, "adminsend-result-failure-line")
                    .replace("%recipient%", recipientName)
                    .replace("%status%", localizedResultStatus(sender, recipientResult))
                    .replace("%message%", localizedResultReason(sender, recipientResult)));

            shown++;
            if (shown >= 5) {
                // Counts from the total number of failures rather than from the entries listed, so
                // the note covers every failure beyond the five shown.
                int remaining = result.getFailedRecipients() - shown;
                if (remaining > 0) {
                    sender.sendMessage(raw(sender, "adminsend-result-more-failures")
                            .replace("%count%", String.valueOf(remaining)));
                }
                break;
            }
        }

        for (String warning : result.getWarnings()) {
            String friendly = plugin.getNetworkBridge()
                    .localizeDeliveryDetail(sender instanceof Player player ? player : null, warning);
            sender.sendMessage(ChatColor.YELLOW
                    + ApiResultDisplay.warning(friendly, key -> raw(sender, key)));
        }
    }

    /**
     * Builds the status label from the api-result-status- prefix and the status enum name, looking
     * up keys in the sender's language.
     */
    private String localizedResultStatus(CommandSender sender, MailboxRecipientResult recipientResult) {
        return ApiResultDisplay.enumValue(
                "api-result-status-",
                recipientResult.getStatus().name(),
                key -> raw(sender, key)
        );
    }

    /**
     * The fallback reason is keyed by the status name under api-result-reason-. The result's own
     * message is first localized through the network bridge, and both are handed to
     * ApiResultDisplay.reason.
     */
    private String localizedResultReason(CommandSender sender, MailboxRecipientResult recipientResult) {
        String fallback = ApiResultDisplay.enumValue(
                "api-result-reason-",
                recipientResult.getStatus().name(),
                key -> raw(sender, key)
        );
        String sourceMessage = plugin.getNetworkBridge()
                .localizeDeliveryDetail(sender instanceof Player player ? player : null, recipientResult.getMessage());
        return ApiResultDisplay.reason(sourceMessage, fallback, key -> raw(sender, key));
    }

    /**
     * Each usage helper only picks its message key; usage() fills in the target-option text.
     */
    private String usageLetter(CommandSender sender) {
        return usage(sender, "adminsend-usage-letter");
    }

    private String usageBookLetter(CommandSender sender) {
        return usage(sender, "adminsend-usage-book-letter");
    }

    private String usagePackage(CommandSender sender) {
        return usage(sender, "adminsend-usage-package");
    }

    private String usageCodPackage(CommandSender sender) {
        return usage(sender, "adminsend-usage-cod-package");
    }

    private String usageMoney(CommandSender sender) {
        return usage(sender, "adminsend-usage-money");
    }

    /**
     * The fixed sp prefix serves every usage key, because only the text rendered after it is kept.
     * If the two renders were 30 and 48 characters long, the last 18 characters become
     * %target_options%.
     */
    private String usage(CommandSender sender, String key) {
        String prefix = "/mba sp <recipients> ";
        String language = commandLanguage(sender);
        // Render with and without the target options and keep only the rendered options part.
        String suffix = commandAliases
                .render(language, prefix + networkTargetUsageSuffix())
                .substring(commandAliases.render(language, prefix).length());
        return raw(sender, key).replace("%target_options%", suffix);
    }

    /**
     * Maps the flag and the parser's English error text to a localized key; when no key matches,
     * the English text itself is shown in red.
     */
    private String localizedQuotedError(CommandSender sender,
                                        String flag,
                                        ParsedQuotedValue parsed) {
        String marker = parsed == null ? null : parsed.errorMessage();
        String key = AdminSendSyntaxMessages.quotedErrorKey(flag, marker);
        return key == null
                ? ChatColor.RED + marker
                : raw(sender, key);
    }

    private String commandLanguage(CommandSender sender) {
        return CommandSyntaxLocale.resolve(plugin, sender);
    }

    private String networkTargetUsageSuffix() {
        return plugin.getNetworkBridge().getEditionSendUsageSuffix();
    }

    /**
     * message and raw both use the player's own language when the sender is a player and the
     * default otherwise; they differ only in calling getMessage versus getRawMessage.
     */
    private String message(CommandSender sender, String key) {
        return sender instanceof Player player
                ? plugin.getMessageManager().getMessage(player, key)
                : plugin.getMessageManager().getMessage(key);
    }

    private String raw(CommandSender sender, String key) {
        return sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);
    }

    /**
     * Only single and double quotes count. A quoted first word is kept out of the sender-name
     * heuristic in handleSendLetter.
     */
    private boolean startsWithQuote(String value) {
        return value != null && (value.startsWith("'") || value.startsWith("\""));
    }

    private String joinTokens(List<String> tokens) {
        return String.join(" ", tokens);
    }

    /**
     * Removes any run of leading quotes and any run of trailing quotes, trimming after each step,
     * and the two ends need not match: "'Hi'" and 'Hi" both become Hi. A single quote character on
     * its own is kept because of the length check.
     */
    private String stripWrappingQuotes(String value) {
        if (value == null) {
            return "";
        }

        String result = value.trim();

        while ((result.startsWith("'") || result.startsWith("\"")) && result.length() > 1) {
            result = result.substring(1).trim();
        }

        while ((result.endsWith("'") || result.endsWith("\"")) && result.length() > 1) {
            result = result.substring(0, result.length() - 1).trim();
        }

        return result;
    }

    /**
     * Reads the flag value starting at startIndex; an index outside args fails with the
     * requires-value text.
     */
    private ParsedQuotedValue parsePossiblyQuotedValue(String[] args, int startIndex, String flagName) {
        if (args == null || startIndex < 0 || startIndex >= args.length) {
            return ParsedQuotedValue.failure(flagName + " requires a sender name.", startIndex);
        }

        return parsePossiblyQuotedEqualsValue(args[startIndex], args, startIndex, flagName);
    }

    /**
     * An unquoted value is returned trimmed, with nextIndex unchanged. A value that opens with '
     * or " keeps gaining the following arguments, joined by single spaces, until the text ends
     * with the same quote. For "--from 'Server Team'" with the value at index 3, arguments 3 and 4
     * join, the value is Server Team and nextIndex is 4. Running out of arguments, or a blank
     * inner value, fails.
     */
    private ParsedQuotedValue parsePossiblyQuotedEqualsValue(String initialValue,
                                                             String[] args,
                                                             int startIndex,
                                                             String flagName) {
        if (initialValue == null) {
            return ParsedQuotedValue.failure(flagName + " requires a sender name.", startIndex);
        }

        String trimmed = initialValue.trim();
        if (trimmed.isEmpty()) {
            return ParsedQuotedValue.failure(flagName + " requires a sender name.", startIndex);
        }

        char first = trimmed.charAt(0);
        if (first != '\'' && first != '"') {
            return ParsedQuotedValue.success(trimmed, startIndex);
        }

        StringBuilder raw = new StringBuilder(initialValue);
        int currentIndex = startIndex;

        // The closing check needs the joined text to both start and end with the opening quote, so
        // a lone quote argument still counts as open.
        while (!hasClosingQuote(raw.toString(), first)) {
            currentIndex++;
            if (args == null || currentIndex >= args.length) {
                return ParsedQuotedValue.failure(
                        flagName + " has an opening quote without a matching closing quote.",
                        startIndex
                );
            }
            raw.append(' ').append(args[currentIndex]);
        }

        String value = removeOuterMatchingQuotes(raw.toString(), first);
        if (value.isBlank()) {
            return ParsedQuotedValue.failure(flagName + " sender name cannot be empty.", currentIndex);
        }

        return ParsedQuotedValue.success(value, currentIndex);
    }

    /**
     * Requires a length of at least 2, so a single quote character cannot be both opener and
     * closer.
     */
    private boolean hasClosingQuote(String value, char quote) {
        return value != null
                && value.length() >= 2
                && value.charAt(0) == quote
                && value.charAt(value.length() - 1) == quote;
    }

    /**
     * Removes exactly one pair of matching outer quotes; quotes inside the value stay.
     */
    private String removeOuterMatchingQuotes(String value, char quote) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.length() >= 2
                && trimmed.charAt(0) == quote
                && trimmed.charAt(trimmed.length() - 1) == quote) {
            return trimmed.substring(1, trimmed.length() - 1);
        }

        return trimmed;
    }

    /**
     * Returns null instead of throwing on bad text, and a null string also ends in
     * NumberFormatException, so callers report their own error.
     */
    private Integer parseInteger(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Returns null for text that Double.parseDouble rejects. Accepted values can still be zero or
     * negative, which handleSendMoney checks afterward.
     */
    private Double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Output of parseBaseInput: the resolved recipients, the flag values, and the unconsumed
     * payload tokens in their original order.
     */
    private record ParsedBaseInput(
            List<MailboxApiRecipient> recipients,
            String fromDisplayName,
            String message,
            int delaySeconds,
            long expirationDurationSeconds,
            NetworkDeliveryTarget networkDeliveryTarget,
            List<String> payloadTokens
    ) { }

    /**
     * Recipients in first-seen order, plus the names that resolved to nobody.
     */
    private record ParsedRecipients(
            List<MailboxApiRecipient> recipients,
            List<String> unresolvedNames
    ) { }

    /**
     * Stacks in token order, plus the summed experience.
     */
    private record ParsedPackageContents(
            List<ItemStack> items,
            int experienceAmount
    ) { }

    /**
     * The price found, a sender name taken from before the price if any, and the payload with the
     * price token removed.
     */
    private record ParsedCodPrice(
            CodPaymentPrice codPaymentPrice,
            String fromDisplayName,
            List<String> remainingPayload
    ) { }

    /**
     * The return target is a player, the admin inbox, or neither; parseCodReturnRecipient never
     * sets both.
     */
    private record ParsedCodReturnRecipient(
            MailboxApiRecipient returnRecipient,
            boolean adminInbox,
            List<String> remainingPayload
    ) {
        /**
         * Used for plain packages: no return target, plus a copy of the payload.
         */
        static ParsedCodReturnRecipient none(List<String> remainingPayload) {
            return new ParsedCodReturnRecipient(
                    null,
                    false,
                    remainingPayload == null ? List.of() : new ArrayList<>(remainingPayload)
            );
        }
    }

    /**
     * nextIndex is the index of the last argument consumed. errorMessage is empty on success, and
     * value is empty on failure.
     */
    private record ParsedQuotedValue(
            boolean successful,
            String value,
            int nextIndex,
            String errorMessage
    ) {
        private static ParsedQuotedValue success(String value, int nextIndex) {
            return new ParsedQuotedValue(true, value, nextIndex, "");
        }

        private static ParsedQuotedValue failure(String errorMessage, int nextIndex) {
            return new ParsedQuotedValue(false, "", nextIndex, errorMessage);
        }
    }

    /**
     * Title and body text of a book letter, both already checked as non-blank.
     */
    private record ParsedBookLetterPayload(
            String title,
            String message
    ) { }
}
