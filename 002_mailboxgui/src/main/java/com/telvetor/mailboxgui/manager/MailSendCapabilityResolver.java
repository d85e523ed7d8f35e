/*
 * Works out which mail kinds (letter, package, money mail) a sender may use on a given send route,
 * and which package payment modes come with them. Each kind passes the same gates in order: first
 * the route's config switch, then the economy hook (money only), then a route-specific permission
 * check. The outcome is a MailSendCapability snapshot of available types, package modes and three
 * failure lists keyed by short kind names. The availability helpers each rerun the full resolve,
 * so config and permissions are read fresh on every call and nothing is cached. Separately, it
 * reads admin server display names, preferring new config keys over legacy ones.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;
import com.telvetor.mailboxgui.model.PackageSendMode;
import com.telvetor.mailboxgui.util.LetterSendSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Resolves which mail send types are currently usable by a sender route.
 *
 * Design: unifies route/config/economy/permission gates.
 *
 * Logic: resolve(sender, route) checks configured route enabled, required dependency availability, and route-specific permissions.
 */
public final class MailSendCapabilityResolver {

    /**
     * Source of the config, message manager, package manager and economy hook; these are read
     * again on every call, so a config reload shows up on the next resolve.
     */
    private final MailboxGUIPlugin plugin;

    public MailSendCapabilityResolver(MailboxGUIPlugin plugin) {   // 行：注入插件依赖。
        this.plugin = plugin;
    }

    /**
     * Each kind ends up in one place only: the available set, or one failure list. Example: a
     * player holding only mailboxgui.player.use on PLAYER_GUI, with package.enabled and
     * money.enabled absent (both default to true) and no economy hook. The package kind becomes
     * available with its modes, and money records "money-economy" without its permission ever
     * being checked.
     */
    public MailSendCapability resolve(CommandSender sender, MailSendRoute route) { // 行：解析指定发送路由下的完整能力快照。
        // The private helpers switch on the route, and a switch on a null enum throws
        // NullPointerException, so null has to be replaced before any of them run.
        MailSendRoute safeRoute = route == null ? MailSendRoute.PLAYER_GUI : route; // 行：路由为空时采用玩家 GUI 路由。
        EnumSet<MailSendType> availableTypes = EnumSet.noneOf(MailSendType.class); // 行：初始化可用类型集合。
        EnumSet<PackageSendMode> packageModes = EnumSet.noneOf(PackageSendMode.class); // 行：初始化可用包裹模式集合。
        List<String> configFailures = new ArrayList<>();                       // 行：初始化配置失败原因列表。
        List<String> dependencyFailures = new ArrayList<>();                   // 行：初始化依赖失败原因列表。
        List<String> permissionFailures = new ArrayList<>();                   // 行：初始化权限失败原因列表。

        // Config is checked before permission, so a kind that is switched off is reported as a
        // config failure even when the sender also lacks permission.
        if (isLetterConfigured(safeRoute)) {                                    // 行：信件类型路由配置已启用。
            if (hasLetterPermission(sender, safeRoute)) {                        // 行：发送者拥有信件类型路由权限。
                availableTypes.add(MailSendType.LETTER);                         // 行：把普通信件加入可用集合。
            } else {                                                            // 行：信件类型权限不足。
                permissionFailures.add("letter");                              // 行：记录普通信件权限失败原因。
            }
        } else {                                                                // 行：信件类型路由配置未启用。
            configFailures.add("letter");                                      // 行：记录普通信件配置失败原因。
        }

        if (isPackageConfigured(safeRoute)) {                                   // 行：包裹类型路由配置已启用。
            if (hasPackagePermission(sender, safeRoute)) {                       // 行：发送者拥有包裹类型路由权限。
                availableTypes.add(MailSendType.PACKAGE);                        // 行：把包裹加入可用类型集合。
                // Modes are added only once the package kind itself has passed; otherwise
                // packageModes stays empty, and resolvePackageCapabilities then yields no modes
                // for that sender.
                packageModes.addAll(resolvePackageModes());                       // 行：把当前可用包裹模式并入能力快照。
            } else {                                                            // 行：包裹类型权限不足。
                permissionFailures.add("package");                             // 行：记录包裹权限失败原因。
            }
        } else {                                                                // 行：包裹类型路由配置未启用。
            configFailures.add("package");                                     // 行：记录包裹配置失败原因。
        }

        if (isMoneyConfigured(safeRoute)) {                                     // 行：金额邮件路由配置已启用。
            // The economy gate comes before the permission gate: with no economy hook, money is
            // reported as a dependency failure whatever the sender's permissions.
            if (!isEconomyAvailable()) {                                        // 行：经济依赖不可用。
                dependencyFailures.add("money-economy");                       // 行：记录金额邮件经济依赖失败原因。
            } else if (hasMoneyPermission(sender, safeRoute)) {                  // 行：发送者拥有金额邮件路由权限。
                availableTypes.add(MailSendType.MONEY_MAIL);                     // 行：把金额邮件加入可用类型集合。
            } else {                                                            // 行：金额邮件权限不足。
                permissionFailures.add("money");                               // 行：记录金额邮件权限失败原因。
            }
        } else {                                                                // 行：金额邮件路由配置未启用。
            configFailures.add("money");                                       // 行：记录金额邮件配置失败原因。
        }

        return new MailSendCapability(safeRoute, availableTypes, packageModes, configFailures, dependencyFailures, permissionFailures); // 行：返回能力快照。
    }

    /**
     * Builds the whole snapshot, including package mode lookups, just to answer a yes/no question.
     */
    public boolean hasAnyAvailableMailType(CommandSender sender, MailSendRoute route) { // 行：判断指定路由是否存在任一可用邮件类型。
        return resolve(sender, route).hasAnyAvailableMailType();           // 行：复用完整能力快照的空可用集合判断。
    }

    /**
     * Answers whether the letter route is available for the given sender.
     */
    public boolean isLetterAvailable(CommandSender sender, MailSendRoute route) { // 行：判断普通信件路由可用性。
        return resolve(sender, route).isAvailable(MailSendType.LETTER);    // 行：复用能力快照的普通信件可用集合。
    }

    /**
     * Unlike the two-argument form, this skips resolve and checks a single letter form: book when
     * book is true, paper when false. The world check applies only on PLAYER_LETTER_COMMAND with a
     * Player sender; other routes and non-player senders skip it. Because of short-circuit
     * evaluation, the world is checked only after config and permission have passed.
     */
    public boolean isLetterAvailable(CommandSender sender, MailSendRoute route, boolean book) { // 行：判断具体纸信/书信路由可用性。
        return LetterSendSettings.isConfigured(plugin.getConfig(), book, route)
                && hasLetterPermission(sender, route)
                && (route != MailSendRoute.PLAYER_LETTER_COMMAND
                || !(sender instanceof Player player)
                || LetterSendSettings.isWorldAllowed(plugin.getConfig(), player, book)); // 行：叠加具体形态的玩家世界限制。
    }

    /**
     * Answers whether the package route is available for the given sender.
     */
    public boolean isPackageAvailable(CommandSender sender, MailSendRoute route) { // 行：判断包裹路由可用性。
        return resolve(sender, route).isAvailable(MailSendType.PACKAGE);   // 行：复用能力快照的包裹可用集合。
    }

    public boolean isMoneyMailAvailable(CommandSender sender, MailSendRoute route) { // 行：判断金额邮件路由可用性。
        return resolve(sender, route).isAvailable(MailSendType.MONEY_MAIL); // 行：复用能力快照的金额邮件可用集合。
    }

    /**
     * Package modes are non-empty only when PACKAGE itself is available on this route for this
     * sender.
     */
    public Set<PackageSendMode> resolvePackageCapabilities(CommandSender sender, MailSendRoute route) { // 行：返回指定路由下的包裹模式能力。
        return resolve(sender, route).packageModes();                  // 行：复用能力快照的包裹模式集合。
    }

    /**
     * Lookup order: the new path, then (for the paper and book letter paths only) the shared
     * letter.admin-mail.server-name key, then the legacy key, then the fallback. The result is
     * always passed through colorize. Example: if "package.admin-mail.server-name" is absent and
     * "package.admin-server-name" is set, the legacy value is returned, colorized.
     */
    public String resolveAdminServerName(String newPath, String fallback) { // 行：按新配置和旧键优先级读取管理展示服务器名。
        return resolveAdminServerName(newPath, legacyAdminServerNamePath(newPath), fallback); // 行：委托统一逻辑处理新键、旧键和兼容规则。
    }

    private String resolveAdminServerName(String newPath, String oldPath, String fallback) { // 行：统一处理新配置路径优先旧键的服务器名读取。
        // contains decides on key presence alone; if the key exists but holds no string, getString
        // still falls back to fallback.
        if (newPath != null && plugin.getConfig().contains(newPath)) { // 行：新配置存在时不再读取旧管理服务器名。
            return plugin.getMessageManager().colorize(plugin.getConfig().getString(newPath, fallback)); // 行：直接返回新路径的服务器名展示值。
        }
        // For letter paths this intermediate key outranks the older letter.admin-server-name. With
        // the paper path missing and both letter keys set, the letter.admin-mail.server-name value
        // wins.
        if (("letter.paper-letter.admin-mail.server-name".equals(newPath)
                || "letter.book-letter.admin-mail.server-name".equals(newPath))
                && plugin.getConfig().contains("letter.admin-mail.server-name")) { // 行：信件新服务器名缺失但旧信件服务器名存在时沿用旧值。
            return plugin.getMessageManager().colorize(plugin.getConfig().getString("letter.admin-mail.server-name", fallback)); // 行：直接从旧信件键读取服务器名。
        }
        // When the legacy key is also absent, getString returns the fallback. A null oldPath means
        // the path has no legacy mapping and the fallback is used directly.
        return plugin.getMessageManager().colorize(oldPath == null ? fallback : plugin.getConfig().getString(oldPath, fallback)); // 行：新配置缺失但存在旧键时兼容旧值，否则退回默认。
    }

    /**
     * Paper and book letters share one legacy key, so renaming either new path here breaks that
     * mapping.
     */
    private String legacyAdminServerNamePath(String configPath) { // 行：按新管理发信服务器名路径返回兼容旧键。
        return switch (configPath) {                                            // 行：根据新配置路径选择旧 key。
            case "letter.paper-letter.admin-mail.server-name",
                 "letter.book-letter.admin-mail.server-name" -> "letter.admin-server-name"; // 行：纸信和书信新路径共用旧 letter.admin-server-name。
            case "package.admin-mail.server-name" -> "package.admin-server-name";         // 行：包裹新路径兼容旧 package.admin-server-name。
            case "money.admin-mail.server-name" -> "money.admin-server-name";             // 行：金额邮件新路径兼容旧 money.admin-server-name。
            // Null tells the caller there is no legacy key, which sends it straight to the
            // fallback.
            default -> null;                                                         // 行：其它路径没有旧键。
        };
    }

    /**
     * Example: Vault COD on and item COD off gives {STANDARD_PACKAGE, VAULT_COD}. With no package
     * manager, only STANDARD_PACKAGE is returned.
     */
    private EnumSet<PackageSendMode> resolvePackageModes() { // 行：按当前配置和经济依赖解析包裹可用模式。
        EnumSet<PackageSendMode> modes = EnumSet.of(PackageSendMode.STANDARD_PACKAGE); // 行：标准包裹作为基础包裹模式始终可用。
        boolean vaultCod = plugin.getPackageManager() != null && plugin.getPackageManager().isVaultCodAvailable(); // 行：读取 Vault 货到付款配置与依赖可用性。
        boolean itemCod = plugin.getPackageManager() != null && plugin.getPackageManager().isItemCurrencyCodEnabled(); // 行：读取物品代币货到付款配置。
        if (vaultCod) {                                                         // 行：Vault COD 可用时加入模式集合。
            modes.add(PackageSendMode.VAULT_COD);                              // 行：把 Vault 货到付款加入可用模式。
        }
        if (itemCod) {                                                          // 行：物品代币 COD 可用时加入模式集合。
            modes.add(PackageSendMode.ITEM_CURRENCY_COD);                      // 行：把物品代币货到付款加入可用模式。
        }
        // COMBINED_COD requires both flags computed above, so it is never offered without both
        // single COD modes.
        if (vaultCod && itemCod) {                                              // 行：两类 COD 同时可用时暴露组合模式能力。
            modes.add(PackageSendMode.COMBINED_COD);                           // 行：把组合货到付款加入可用模式。
        }
        return modes;                                                           // 行：返回当前可用包裹模式集合。
    }

    /**
     * A letter counts as configured if either the paper or the book form is enabled. A LETTER
     * result from resolve therefore does not mean both forms work; use the three-argument
     * isLetterAvailable for a specific form.
     */
    private boolean isLetterConfigured(MailSendRoute route) { // 行：判断指定路由下纸信或书信是否至少一种已配置。
        return LetterSendSettings.isConfigured(plugin.getConfig(), false, route)
                || LetterSendSettings.isConfigured(plugin.getConfig(), true, route); // 行：复用纸信/书信路由开关检查普通信件配置。
    }

    /**
     * The switch expression has no default, so adding a MailSendRoute constant stops this from
     * compiling until the new route is handled. The global switch defaults to true, but the
     * player-command switch defaults to false, so the package command route stays off until it is
     * set explicitly.
     */
    private boolean isPackageConfigured(MailSendRoute route) { // 行：判断指定路由下包裹配置是否已启用。
        return switch (route) {                                                  // 行：按路由映射包裹配置查询路径。
            case PLAYER_GUI, API -> plugin.getConfig().getBoolean("package.enabled", true); // 行：玩家 GUI 入口和程序化 API 复用包裹全局开关。
            case PLAYER_LETTER_COMMAND -> false;                                // 行：玩家信件命令发送路由不开放包裹发送。
            case PLAYER_PACKAGE_COMMAND -> plugin.getConfig().getBoolean("package.enabled", true) // 行：包裹命令发送同时需要包裹模块和玩家命令发送开关。
                    && plugin.getConfig().getBoolean("package.player-command-send.enabled", false); // 行：读取包裹玩家命令发送专用开关。
            // Both admin routes read only their own switches and ignore package.enabled, so admins
            // can still send packages when the player-facing module is off.
            case ADMIN_COMMAND -> plugin.getConfig().getBoolean("package.admin-mail.command-send.enabled", true); // 行：读取包裹管理命令发送开关。
            case ADMIN_TOOLS -> plugin.getConfig().getBoolean("package.admin-mail.send.enabled", true); // 行：读取包裹管理后台发包开关。
            case PLAYER_MONEY_COMMAND -> false;                                  // 行：玩家金额命令发送路由不开放包裹发送。
        };                                                                      // 行：返回当前路由的包裹配置开关。
    }

    /**
     * Same default pattern as packages: money.enabled defaults to true, and the player-command
     * switch defaults to false.
     */
    private boolean isMoneyConfigured(MailSendRoute route) { // 行：判断指定路由下金额邮件配置是否已启用。
        return switch (route) {                                                  // 行：按路由映射金额邮件配置查询路径。
            case PLAYER_GUI, API -> plugin.getConfig().getBoolean("money.enabled", true); // 行：玩家 GUI 入口和程序化 API 复用金额邮件全局开关。
            case PLAYER_PACKAGE_COMMAND -> false;                               // 行：玩家包裹命令发送路由不开放金额邮件。
            case PLAYER_LETTER_COMMAND -> false;                                // 行：玩家信件命令发送路由不开放金额邮件。
            case PLAYER_MONEY_COMMAND -> plugin.getConfig().getBoolean("money.enabled", true) // 行：金额邮件玩家命令路由同时需要金额邮件全局开关和命令开关。
                    && plugin.getConfig().getBoolean("money.player-command-send.enabled", false); // 行：读取金额邮件玩家命令发送专用开关。
            // Admin routes ignore money.enabled, just as for packages.
            case ADMIN_COMMAND -> plugin.getConfig().getBoolean("money.admin-mail.command-send.enabled", true); // 行：读取金额邮件管理命令发送开关。
            case ADMIN_TOOLS -> plugin.getConfig().getBoolean("money.admin-mail.send.enabled", true); // 行：读取金额邮件管理后台发钱开关。
        };                                                                      // 行：返回当前路由的金额邮件配置开关。
    }

    /**
     * Non-players pass on every route, including player command routes, so for console senders
     * only the config and dependency gates apply.
     */
    private boolean hasLetterPermission(CommandSender sender, MailSendRoute route) { // 行：判断发送者是否拥有指定路由下的普通信件权限。
        if (!(sender instanceof Player player)) {                               // 行：控制台等非玩家执行者不做权限判断。
            return true;                                                      // 行：非玩家不受玩家权限节点限制。
        }
        return switch (route) {                                                  // 行：按路由执行玩家信件权限策略。
            case ADMIN_TOOLS -> hasAdminToolsNode(player, "letter");           // 行：管理后台按旧工具目录授权普通信件入口。
            case ADMIN_COMMAND -> hasAdminCommandNode(player, "mailboxgui.admin.send.letter", "mailboxgui.admin.tools.sendmail.letter.*"); // 行：管理命令接受新权限并兼容 sendmail.letter 父节点。
            case PLAYER_GUI -> player.hasPermission("mailboxgui.player.use");  // 行：玩家 GUI 入口复用玩家使用权限。
            case PLAYER_LETTER_COMMAND -> player.hasPermission("mailboxgui.player.lettercommandsend");     // 行：玩家信件命令发送使用精确玩家权限。
            // A player on these routes is denied, and is reported as a permission failure only if
            // LetterSendSettings reports letters as configured there.
            case PLAYER_PACKAGE_COMMAND, PLAYER_MONEY_COMMAND -> false;           // 行：非信件发送路由禁止普通信件权限。
            case API -> true;                                                    // 行：程序化 API 信件路由不做玩家权限判断。
        };                                                                      // 行：返回指定路由下的普通信件权限判断。
    }

    private boolean hasPackagePermission(CommandSender sender, MailSendRoute route) { // 行：判断发送者是否拥有指定路由下的包裹权限。
        if (!(sender instanceof Player player)) {                               // 行：控制台等非玩家执行者不做权限判断。
            return true;                                                      // 行：非玩家不受玩家权限节点限制。
        }
        return switch (route) {                                                  // 行：按路由执行玩家包裹权限策略。
            case ADMIN_TOOLS -> hasAdminToolsNode(player, "package");          // 行：管理后台按旧工具目录授权包裹入口。
            // The shared COD node on its own grants package sending on the admin command route.
            case ADMIN_COMMAND -> hasAdminCommandNode(player, "mailboxgui.admin.send.package", "mailboxgui.admin.tools.sendmail.package.*") || player.hasPermission("mailboxgui.admin.send.cod"); // 行：管理命令接受新权限并兼容包裹旧工具父节点和共享 COD 节点。
            case PLAYER_GUI -> player.hasPermission("mailboxgui.player.use"); // 行：玩家 GUI 入口复用玩家使用权限。
            case PLAYER_PACKAGE_COMMAND -> player.hasPermission("mailboxgui.player.packagecommandsend");    // 行：玩家包裹命令发送使用精确玩家权限。
            // isPackageConfigured already returns false for these routes, so resolve records a
            // config failure and never reaches this branch.
            case PLAYER_LETTER_COMMAND, PLAYER_MONEY_COMMAND -> false;           // 行：非包裹发送路由禁止包裹权限。
            case API -> true;                                                    // 行：程序化 API 包裹路由不做玩家权限判断。
        };                                                                      // 行：返回指定路由下的包裹权限判断。
    }

    private boolean hasMoneyPermission(CommandSender sender, MailSendRoute route) { // 行：判断发送者是否拥有指定路由下的金额邮件权限。
        if (!(sender instanceof Player player)) {                               // 行：控制台等非玩家执行者不做权限判断。
            return true;                                                      // 行：非玩家不受玩家权限节点限制。
        }
        return switch (route) {                                                  // 行：按路由执行玩家金额邮件权限策略。
            case ADMIN_TOOLS -> hasAdminToolsNode(player, "money");            // 行：管理后台按旧工具目录授权金额邮件入口。
            case ADMIN_COMMAND -> hasAdminCommandNode(player, "mailboxgui.admin.send.money", "mailboxgui.admin.tools.sendmail.money.*"); // 行：管理命令接受新权限并兼容 sendmail.money 父节点。
            case PLAYER_GUI -> player.hasPermission("mailboxgui.player.use"); // 行：玩家 GUI 入口复用玩家使用权限。
            case PLAYER_MONEY_COMMAND -> player.hasPermission("mailboxgui.player.moneycommandsend");     // 行：金额邮件玩家命令发送使用精确玩家权限。
            // isMoneyConfigured is already false for these routes, so this branch is not reached
            // from resolve.
            case PLAYER_LETTER_COMMAND, PLAYER_PACKAGE_COMMAND -> false;           // 行：非金额邮件发送路由禁止金额邮件权限。
            case API -> true;                                                    // 行：程序化 API 金额邮件路由不做玩家权限判断。
        };                                                                      // 行：返回指定路由下的金额邮件权限判断。
    }

    /**
     * Does not accept mailboxgui.admin.send or the mailboxgui.admin.send.<type> nodes. Example: a
     * player holding only mailboxgui.admin.send passes the admin command route but fails the admin
     * tools route.
     */
    private boolean hasAdminToolsNode(Player player, String type) {          // 行：判断玩家是否可通过旧工具目录管理后台发送指定类型。
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail." + type + ".*"); // 行：管理后台接受旧工具节点和管理总权限。
    }

    /**
     * Since callers pass the type's sendmail.<type>.* node as legacyToolPermission, every node
     * that passes hasAdminToolsNode for a type also passes here, plus the two send nodes.
     */
    private boolean hasAdminCommandNode(Player player, String specificPermission, String legacyToolPermission) { // 行：判断管理命令新权限与旧工具权限的授权。
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.send")
                || player.hasPermission(specificPermission)
                || player.hasPermission(legacyToolPermission)
                || player.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || player.hasPermission("mailboxgui.admin.tools.*"); // 行：管理命令接受新权限并兼容旧后台工具节点作为只增不减授权。
    }

    /**
     * A missing hook manager counts as unavailable, which makes resolve report money as a
     * dependency failure.
     */
    private boolean isEconomyAvailable() {                                      // 行：检查可选经济依赖当前是否可用。
        return plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable(); // 行：读取经济钩子可用性用于金额邮件能力判断。
    }
}
