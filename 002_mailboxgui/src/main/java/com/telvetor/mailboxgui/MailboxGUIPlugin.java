/*
 * Starts and stops a Bukkit mail plugin. onEnable takes an installation snapshot, synchronizes the
 * YAML files, picks and initializes the storage provider, and runs data upgrades. It then builds
 * the managers in dependency order and registers the public service, command, listeners and the
 * optional Dynmap, Citizens and PlaceholderAPI hooks. The snapshot is committed only at the very
 * end. Most managers live in fields of this one object and are handed out through getters, so
 * other classes reach each other through the plugin instance. A reload validates staged files,
 * then reruns synchronizePluginFiles to refresh each manager that already exists. onDisable runs
 * named, failure-tolerant shutdown steps.
 */
package com.telvetor.mailboxgui;

import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.command.DiscordCommandIntegration;
import com.telvetor.mailboxgui.command.MailCommand;
import com.telvetor.mailboxgui.edition.FreeNetworkBridge;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.hook.DynmapHook;
import com.telvetor.mailboxgui.hook.NoopDynmapHook;
import com.telvetor.mailboxgui.hook.PlaceholderApiExpansion;
import com.telvetor.mailboxgui.integration.ItemsAdderIntegration;
import com.telvetor.mailboxgui.listener.DiscordCompatibilityGuard;
import com.telvetor.mailboxgui.listener.GuiResourcePackListener;
import com.telvetor.mailboxgui.listener.LetterChatListener;
import com.telvetor.mailboxgui.listener.MailLoginListener;
import com.telvetor.mailboxgui.listener.MailTextInputGuardListener;
import com.telvetor.mailboxgui.listener.MailboxGUIListener;
import com.telvetor.mailboxgui.listener.MailboxInteractListener;
import com.telvetor.mailboxgui.listener.MailboxProtectionListener;
import com.telvetor.mailboxgui.listener.MoneyChatListener;
import com.telvetor.mailboxgui.listener.PackageChatListener;
import com.telvetor.mailboxgui.listener.PackageUseListener;
import com.telvetor.mailboxgui.listener.PostOfficeMailboxNameChatListener;
import com.telvetor.mailboxgui.listener.PostOfficeMailboxSelectorListener;
import com.telvetor.mailboxgui.listener.RegistrationListener;
import com.telvetor.mailboxgui.listener.RegistrationProtectionListener;
import com.telvetor.mailboxgui.listener.ServerLetterChatListener;
import com.telvetor.mailboxgui.listener.TypedRecipientChatListener;
import com.telvetor.mailboxgui.manager.AdminInboxManager;
import com.telvetor.mailboxgui.manager.AdminInboxSessionManager;
import com.telvetor.mailboxgui.manager.AdminManager;
import com.telvetor.mailboxgui.manager.CitizensPlayerDataCleanup;
import com.telvetor.mailboxgui.manager.DelayedMailQueueManager;
import com.telvetor.mailboxgui.manager.EconomyHookManager;
import com.telvetor.mailboxgui.manager.GuiAppearanceManager;
import com.telvetor.mailboxgui.manager.InboxManager;
import com.telvetor.mailboxgui.manager.InboxSessionManager;
import com.telvetor.mailboxgui.manager.ItemTemplateManager;
import com.telvetor.mailboxgui.manager.LetterManager;
import com.telvetor.mailboxgui.manager.MailComposeRouter;
import com.telvetor.mailboxgui.manager.MailDataManager;
import com.telvetor.mailboxgui.manager.MailDeliveryEventManager;
import com.telvetor.mailboxgui.manager.MailDisplayRenderer;
import com.telvetor.mailboxgui.manager.MailExpirationManager;
import com.telvetor.mailboxgui.manager.MailLoreManager;
import com.telvetor.mailboxgui.manager.MailMetadataManager;
import com.telvetor.mailboxgui.manager.MailNetworkAccessManager;
import com.telvetor.mailboxgui.manager.MailNotificationManager;
import com.telvetor.mailboxgui.manager.MailSendCapabilityResolver;
import com.telvetor.mailboxgui.manager.MailboxChangeBroadcaster;
import com.telvetor.mailboxgui.manager.MailboxCheckManager;
import com.telvetor.mailboxgui.manager.MailboxDataUpgradeManager;
import com.telvetor.mailboxgui.manager.MailboxKitManager;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.manager.MailboxMenuRouter;
import com.telvetor.mailboxgui.manager.MailboxMutationService;
import com.telvetor.mailboxgui.manager.MailboxVisualNotificationManager;
import com.telvetor.mailboxgui.manager.MessageManager;
import com.telvetor.mailboxgui.manager.MetricsManager;
import com.telvetor.mailboxgui.manager.MoneyMailManager;
import com.telvetor.mailboxgui.manager.NetworkToFreeMigrationManager;
import com.telvetor.mailboxgui.manager.PackageManager;
import com.telvetor.mailboxgui.manager.PhysicalMailboxSessionManager;
import com.telvetor.mailboxgui.manager.PlayerDataImportManager;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;
import com.telvetor.mailboxgui.manager.PostOfficeMailboxManager;
import com.telvetor.mailboxgui.manager.PostOfficeNpcManager;
import com.telvetor.mailboxgui.manager.Pre520UpgradeBackupManager;
import com.telvetor.mailboxgui.manager.ScheduledMailManager;
import com.telvetor.mailboxgui.manager.ServerLetterManager;
import com.telvetor.mailboxgui.manager.SoundManager;
import com.telvetor.mailboxgui.manager.StorageConversionManager;
import com.telvetor.mailboxgui.manager.TypedRecipientInputManager;
import com.telvetor.mailboxgui.manager.UpdateCheckerManager;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.storage.LegacyYamlStorageDetector;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.MysqlMailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageBootstrapManager;
import com.telvetor.mailboxgui.storage.StorageSettings;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.CommandSyntaxSupport;
import com.telvetor.mailboxgui.util.ConfigurationFileUpdates;
import com.telvetor.mailboxgui.util.InstallationUpgradeSnapshot;
import com.telvetor.mailboxgui.util.LanguageFileUpgrader;
import com.telvetor.mailboxgui.util.LetterSendSettings;
import com.telvetor.mailboxgui.util.PreUpgradeBackupManager;
import com.telvetor.mailboxgui.util.ServerPlatformDetector;
import com.telvetor.mailboxgui.util.YamlFileSynchronizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The three protected create methods are the points a subclass can override to swap the edition
 * bridge, the package manager or the access manager. Every other manager is built directly in
 * onEnable.
 */
public class MailboxGUIPlugin extends JavaPlugin {
    private NetworkBridge networkBridge;
    private StorageSettings storageSettings;
    private StorageBootstrapManager storageBootstrapManager;
    private MailStorageProvider storageProvider;
    private StorageConversionManager storageConversionManager;
    private Pre520UpgradeBackupManager pre520UpgradeBackupManager;
    private MailMetadataManager mailMetadataManager;
    private MailSendCapabilityResolver mailSendCapabilityResolver;
    private MailComposeRouter mailComposeRouter;
    private MailExpirationManager mailExpirationManager;
    private MailDataManager mailDataManager;
    private MailboxManager mailboxManager;
    private MailboxKitManager mailboxKitManager;
    private MailboxCheckManager mailboxCheckManager;
    private MailboxChangeBroadcaster mailboxChangeBroadcaster;
    private MailboxMutationService mailboxMutationService;
    private MailboxMenuRouter mailboxMenuRouter;
    private PhysicalMailboxSessionManager physicalMailboxSessionManager;
    private InboxSessionManager inboxSessionManager;
    private MailboxDataUpgradeManager mailboxDataUpgradeManager;
    private MessageManager messageManager;
    private CommandSyntaxSupport commandSyntaxSupport;
    private InboxManager inboxManager;
    private LetterManager letterManager;
    private AdminManager adminManager;
    private AdminInboxManager adminInboxManager;
    private AdminInboxSessionManager adminInboxSessionManager;
    private ServerLetterManager serverLetterManager;
    private PackageManager packageManager;
    private MailNotificationManager mailNotificationManager;
    private MailDeliveryEventManager mailDeliveryEventManager;
    private DelayedMailQueueManager delayedMailQueueManager;
    private MailLoreManager mailLoreManager;
    private GuiAppearanceManager guiAppearanceManager;
    private ItemsAdderIntegration itemsAdderIntegration;
    private MailDisplayRenderer mailDisplayRenderer;
    private MailboxVisualNotificationManager visualNotificationManager;
    private TypedRecipientInputManager typedRecipientInputManager;
    private PlayerDataImportManager playerDataImportManager;
    private PlayerIdentityManager playerIdentityManager;
    private CitizensPlayerDataCleanup citizensPlayerDataCleanup;
    private EconomyHookManager economyHookManager;
    private DynmapHook dynmapHookManager;
    private MoneyMailManager moneyMailManager;
    private MailNetworkAccessManager mailNetworkAccessManager;
    private ItemTemplateManager itemTemplateManager;
    private SoundManager soundManager;
    private PostOfficeNpcManager postOfficeNpcManager;
    private PostOfficeMailboxManager postOfficeMailboxManager;
    private UpdateCheckerManager updateCheckerManager;
    private ScheduledMailManager scheduledMailManager;
    private NetworkToFreeMigrationManager networkToFreeMigrationManager;
    private MetricsManager metricsManager;
    private MailboxGUIApi mailboxGUIApi;
    private PlaceholderApiExpansion placeholderApiExpansion;

    /**
     * Called first in onEnable, before anything reads the edition. Both the installation snapshot
     * key and isFreeLegacyNetworkModeEnabled depend on the bridge this returns.
     */
    protected NetworkBridge createNetworkBridge() {
        return new FreeNetworkBridge(this);
    }

    /**
     * Receives the same MailboxManager instance that onEnable has just built, so a replacement
     * must not construct its own.
     */
    protected PackageManager createPackageManager(MailboxManager mailboxManager) {
        return new PackageManager(this, mailboxManager);
    }

    /**
     * Called after the money and package managers exist. The result is only stored in a field and
     * exposed through getMailNetworkAccessManager.
     */
    protected MailNetworkAccessManager createMailAccessManager() {
        return new MailNetworkAccessManager(this);
    }

    /**
     * Collects messages added during file synchronization and migrations. logStartupNotices prints
     * and clears them near the end of onEnable. Within this class, that is the only place they are
     * printed, so notices added during a later reload stay queued.
     */
    private final List<String> startupNotices = new ArrayList<>();

    /**
     * Order matters throughout: files before settings, settings before storage, storage before
     * managers, data migration before loading mailboxes, and loading before notification and
     * delivery managers. Any early return leaves the later fields null, which is why onDisable and
     * synchronizePluginFiles null-check almost every manager.
     */
    @Override
    public void onEnable() {
        sendStartupConsoleBanner();
        // The bridge must exist before the snapshot, because the snapshot key embeds the edition
        // name taken from it.
        networkBridge = createNetworkBridge();
        playerIdentityManager = new PlayerIdentityManager(this);
        // Declared outside the try and assigned once inside it, so the commit call at the end of
        // onEnable can still reach it.
        final com.telvetor.mailboxgui.util.InstallationUpgradeSnapshot installationSnapshot;
        try {
            // The key joins the plugin description version and the edition enum name with a colon,
            // in the form version:EDITION.
            installationSnapshot = com.telvetor.mailboxgui.util.InstallationUpgradeSnapshot.prepare(
                    getDataFolder().toPath(), getDescription().getVersion() + ":"
                    + networkBridge.getEdition().name());
        } catch (java.io.IOException exception) {
            getLogger().severe("Installation upgrade backup failed; startup stopped before synchronization: "
                    + exception.getMessage());
            // This is one of the two startup failures that explicitly disables the plugin. No file
            // synchronization has happened yet.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Runs after the snapshot is prepared and before any file is rewritten by
        // synchronizePluginFiles.
        PreUpgradeBackupManager.runIfNeeded(this);

        // At this point messageManager, guiAppearanceManager, storageSettings and the other
        // managers are still null. The refresh calls inside synchronizePluginFiles are therefore
        // skipped, and only file work and config reloads take effect.
        synchronizePluginFiles();

        messageManager = new MessageManager(this);
        guiAppearanceManager = new GuiAppearanceManager(this);
        storageSettings = new StorageSettings(this);
        // If the bridge rejects the settings, onEnable returns without building storage or
        // managers and without committing the snapshot. It does not call disablePlugin itself.
        if (!networkBridge.validateStartup(storageSettings)) {
            return;
        }

        // The check short-circuits. When the free edition has legacy network mode switched on in
        // network/config.yml, the MySQL fallback check is skipped entirely. A false result from
        // the fallback means the config rewrite failed and the plugin has already been disabled.
        if (!isFreeLegacyNetworkModeEnabled() && !enforceMysqlStartupFallback()) {
            return;
        }

        // The active provider is created and initialized before any manager is constructed, so
        // manager constructors can reach getStorageProvider.
        storageBootstrapManager = new StorageBootstrapManager(this, storageSettings);
        storageBootstrapManager.initialize();
        storageProvider = storageBootstrapManager.createActiveProvider();
        storageProvider.initialize();

        citizensPlayerDataCleanup = new CitizensPlayerDataCleanup(this);
        // Cleanup runs once now, again one scheduler tick after onEnable returns, and the object
        // is also registered as a listener further down.
        citizensPlayerDataCleanup.cleanup();

        storageConversionManager = new StorageConversionManager(this);
        networkToFreeMigrationManager = new NetworkToFreeMigrationManager(this);
        pre520UpgradeBackupManager = new Pre520UpgradeBackupManager(this);
        mailMetadataManager = new MailMetadataManager(this);
        mailSendCapabilityResolver = new MailSendCapabilityResolver(this);
        mailComposeRouter = new MailComposeRouter(this);
        mailExpirationManager = new MailExpirationManager(this);
        adminInboxManager = new AdminInboxManager(this);
        adminInboxSessionManager = new AdminInboxSessionManager(this);
        mailDataManager = new MailDataManager(this);
        // MailboxManager takes the MailDataManager built on the line above, so the two must be
        // created in this order.
        mailboxManager = new MailboxManager(this, mailDataManager);
        mailboxKitManager = new MailboxKitManager(this);
        // Kits are loaded immediately. The same reload is repeated with reminder rescheduling on
        // every synchronizePluginFiles call.
        mailboxKitManager.reload();
        mailboxChangeBroadcaster = new MailboxChangeBroadcaster(this);
        mailboxMutationService = new MailboxMutationService(this, mailboxManager);
        mailboxMenuRouter = new MailboxMenuRouter(this);
        physicalMailboxSessionManager = new PhysicalMailboxSessionManager(this);
        inboxSessionManager = new InboxSessionManager(this);
        postOfficeMailboxManager = new PostOfficeMailboxManager(this);
        inboxManager = new InboxManager(this, mailboxManager);
        mailboxCheckManager = new MailboxCheckManager(this);
        mailLoreManager = new MailLoreManager(this);
        economyHookManager = new EconomyHookManager(this);
        letterManager = new LetterManager(this, mailboxManager);
        packageManager = createPackageManager(mailboxManager);
        moneyMailManager = new MoneyMailManager(this, mailboxManager, economyHookManager);
        mailNetworkAccessManager = createMailAccessManager();
        mailDisplayRenderer = new MailDisplayRenderer(this);
        mailboxDataUpgradeManager = new MailboxDataUpgradeManager(this, mailboxManager);
        // Provider data is migrated before loadAllMailboxes reads it. A false result stops
        // onEnable here, leaving the notification, delivery and later managers null and the
        // snapshot uncommitted.
        if (mailboxDataUpgradeManager != null
                && !mailboxDataUpgradeManager.migrateProviderDataToCurrentVersionIfNeeded()) {
            return;
        }
        // Runs after the mail data upgrade and before mailboxes are loaded. A false result also
        // ends startup early.
        if (networkToFreeMigrationManager != null
                && !networkToFreeMigrationManager.handleAfterMailUpgradeIfNeeded()) {
            return;
        }
        // Player mailboxes and public mailboxes are loaded only after both migration checks have
        // passed.
        mailboxManager.loadAllMailboxes();
        postOfficeMailboxManager.loadAllPostOfficeMailboxes();
        // These managers are constructed after loading, so they start from the loaded mailbox
        // state.
        mailNotificationManager = new MailNotificationManager(this, mailboxManager);
        mailDeliveryEventManager = new MailDeliveryEventManager(this);
        delayedMailQueueManager = new DelayedMailQueueManager(this, mailboxManager);
        visualNotificationManager = new MailboxVisualNotificationManager(this, mailboxManager);
        typedRecipientInputManager = new TypedRecipientInputManager(this, mailboxManager);
        playerDataImportManager = new PlayerDataImportManager(this, mailboxManager);
        adminManager = new AdminManager(this, mailboxManager);
        serverLetterManager = new ServerLetterManager(this, mailboxManager);
        itemTemplateManager = new ItemTemplateManager(this);
        soundManager = new SoundManager(this);
        postOfficeNpcManager = new PostOfficeNpcManager(this);
        // createDynmapHook returns a no-op hook on every fallback path, so the later enable call
        // needs no null check.
        dynmapHookManager = createDynmapHook();
        updateCheckerManager = new UpdateCheckerManager(this);
        scheduledMailManager = new ScheduledMailManager(this);
        metricsManager = new MetricsManager(this);

        // The public service and the PlaceholderAPI expansion are registered before the bridge
        // starts and before the timed managers begin.
        registerPublicApi();
        registerPlaceholderApiHook();
        networkBridge.start();

        if (delayedMailQueueManager != null) {
            delayedMailQueueManager.start();
        }
        // The cleanup object becomes an event listener, and its cleanup is queued to run again on
        // the first tick after startup.
        getServer().getPluginManager().registerEvents(citizensPlayerDataCleanup, this);
        getServer().getScheduler().runTask(this, citizensPlayerDataCleanup::cleanup);
        dynmapHookManager.enable();
        if (visualNotificationManager != null) {
            visualNotificationManager.start();
        }
        if (mailExpirationManager != null) {
            mailExpirationManager.start();
        }
        if (scheduledMailManager != null) {
            scheduledMailManager.start();
        }

        MailCommand mailCommand = new MailCommand(this, mailboxManager);
        // getCommand returns null when plugin.yml does not declare the command. In that case no
        // executor, tab completer or syntax support is registered, and startup continues.
        if (getCommand("mailbox") != null) {
            getCommand("mailbox").setExecutor(mailCommand);
            getCommand("mailbox").setTabCompleter(mailCommand);
            // getCommandSyntaxSupport creates the support object lazily on this first call.
            getCommandSyntaxSupport().register(mailCommand, mailCommand);
        } else {
            getLogger().severe("Command 'mailbox' is missing from plugin.yml");
        }

        getServer().getPluginManager().registerEvents(new com.telvetor.mailboxgui.listener.RegistrationListener(this, mailboxManager), this);
        getServer().getPluginManager().registerEvents(new RegistrationProtectionListener(mailboxManager), this);
        getServer().getPluginManager().registerEvents(new MailboxInteractListener(this, mailboxManager), this);
        getServer().getPluginManager().registerEvents(new MailboxProtectionListener(this, mailboxManager), this);
        getServer().getPluginManager().registerEvents(new MailboxGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiResourcePackListener(this), this);
        itemsAdderIntegration = new ItemsAdderIntegration(this);
        // Started before the periodic task below and closed again in onDisable.
        itemsAdderIntegration.start();
        // Every 100 ticks, first after 100 ticks, expired resource pack states are collected. Each
        // player id returned by expire() gets its mailbox visual notification refreshed. That is
        // about five seconds at the normal 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this,
                () -> guiAppearanceManager.getProviderPackState().expire().forEach(playerId -> {
                    if (visualNotificationManager != null) {
                        visualNotificationManager.refreshOwner(playerId);
                    }
                }), 100L, 100L);
        getServer().getPluginManager().registerEvents(new LetterChatListener(this), this);
        getServer().getPluginManager().registerEvents(new ServerLetterChatListener(this), this);
        getServer().getPluginManager().registerEvents(new PackageChatListener(this), this);
        getServer().getPluginManager().registerEvents(new PackageUseListener(this), this);
        getServer().getPluginManager().registerEvents(new MailLoginListener(this), this);
        DiscordCompatibilityGuard discordCompatibilityGuard = new DiscordCompatibilityGuard(this);
        getServer().getPluginManager().registerEvents(discordCompatibilityGuard, this);
        // getPlugin returns null when that plugin is not installed, so validate receives either
        // the plugin instance or null.
        discordCompatibilityGuard.validate(
                getServer().getPluginManager().getPlugin("MailboxGUI-DiscBridge"));
        // The bridge's listeners are registered and players already online are indexed, for
        // example those present when the plugin is enabled on a running server.
        networkBridge.registerListeners();
        networkBridge.indexOnlinePlayers();
        getServer().getPluginManager().registerEvents(new com.telvetor.mailboxgui.listener.PostOfficeMailboxSelectorListener(this, postOfficeMailboxManager), this);
        getServer().getPluginManager().registerEvents(new com.telvetor.mailboxgui.listener.PostOfficeMailboxNameChatListener(this, postOfficeMailboxManager), this);
        // Citizens support is loaded reflectively so that this class still loads when Citizens is
        // absent.
        registerPostOfficeNpcListenerIfAvailable();
        if (postOfficeNpcManager != null) {
            postOfficeNpcManager.startConsistencyCheck();
        }
        getServer().getPluginManager().registerEvents(new MoneyChatListener(this), this);
        getServer().getPluginManager().registerEvents(new TypedRecipientChatListener(this), this);
        getServer().getPluginManager().registerEvents(new MailTextInputGuardListener(this), this);

        if (updateCheckerManager != null) {
            updateCheckerManager.checkNow();
        }
        if (metricsManager != null) {
            metricsManager.enable();
        }

        logStartupNotices();
        logReceiveOnlyWarningIfNeeded();
        logStartupSummary();
        try {
            // Reached only when every step above succeeded. A failed commit is logged as a warning
            // and does not disable the plugin.
            installationSnapshot.commit();
        } catch (java.io.IOException exception) {
            getLogger().warning("Could not record successful installation upgrade: "
                    + exception.getMessage());
        }
    }

    /**
     * Registers the implementation under the API interface with normal priority. Other plugins
     * look it up through the Bukkit services manager. The reference is kept so unregisterPublicApi
     * can remove this exact instance.
     */
    private void registerPublicApi() {
        mailboxGUIApi = new MailboxGUIApiImpl(this);
        getServer().getServicesManager().register(
                MailboxGUIApi.class,
                mailboxGUIApi,
                this,
                ServicePriority.Normal
        );
    }

    /**
     * Safe to call twice or before registration: the null check and the reset to null make it a
     * no-op after the first successful call.
     */
    private void unregisterPublicApi() {
        if (mailboxGUIApi == null) {
            return;
        }
        getServer().getServicesManager().unregister(MailboxGUIApi.class, mailboxGUIApi);
        mailboxGUIApi = null;
    }

    /**
     * Returns early when PlaceholderAPI is not installed. Any Throwable is caught, including
     * linkage errors from PlaceholderAPI classes, so a broken hook only logs a warning. The field
     * is set back to null whenever registration fails, and unregisterPlaceholderApiHook relies on
     * that.
     */
    private void registerPlaceholderApiHook() {
        if (!isPluginPresent("PlaceholderAPI")) {
            return;
        }
        try {
            placeholderApiExpansion = new PlaceholderApiExpansion(this);
            if (!placeholderApiExpansion.register()) {
                placeholderApiExpansion = null;
                getLogger().warning("PlaceholderAPI hook could not be registered.");
            }
        } catch (Throwable throwable) {
            placeholderApiExpansion = null;
            getLogger().warning("PlaceholderAPI hook failed to register: " + throwable.getMessage());
        }
    }

    /**
     * The field is cleared even when unregister throws, so a second shutdown call does nothing.
     */
    private void unregisterPlaceholderApiHook() {
        if (placeholderApiExpansion == null) {
            return;
        }
        try {
            placeholderApiExpansion.unregister();
        } catch (Throwable throwable) {
            getLogger().warning("PlaceholderAPI hook failed to unregister cleanly ("
                    + throwable.getClass().getSimpleName() + ").");
        }
        placeholderApiExpansion = null;
    }

    /**
     * Returns true without checking anything when the network bridge is enabled or the storage
     * type is not MYSQL. Otherwise it validates the MySQL connection and tables with a progress
     * callback that ignores its messages. On failure it logs the detail, rewrites storage.type to
     * SQLITE in config.yml and reloads the config and settings. It returns false only when that
     * rewrite fails, after disabling the plugin.
     */
    private boolean enforceMysqlStartupFallback() {
        if (networkBridge != null && networkBridge.isEnabled()) {
            return true;
        }
        if (storageSettings == null || storageSettings.getStorageType() != StorageType.MYSQL) {
            return true;
        }
        MysqlMailStorageProvider mysqlProvider = new MysqlMailStorageProvider(this, storageSettings);
        MysqlMailStorageProvider.MysqlConnectionValidationResult result = mysqlProvider.validateConnectionAndTables(message -> {
        });
        if (result.isSuccessful()) {
            return true;
        }

        // Both lines go to the logger at severe level and also to the console in red through
        // logStartupMysqlError.
        logStartupMysqlError("Failed to connect to MYSQL falling back to SQLITE.");
        logStartupMysqlError("MySQL failure detail: " + result.getMessage());

        // The change is written to the config file itself, so later startups also use SQLITE until
        // an administrator changes it back.
        if (!ConfigurationFileUpdates.update(this,
                config -> config.set("storage.type", StorageType.SQLITE.name()))) {
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        // The Bukkit config is reloaded first, because storageSettings.reload reads the new
        // storage.type from it.
        reloadConfig();
        storageSettings.reload();
        return true;
    }

    private void logStartupMysqlError(String message) {
        getLogger().severe(message);
        getServer().getConsoleSender().sendMessage(color("&c[MailboxGUI ERROR] " + message));
    }

    /**
     * Returns without doing anything when the NPC manager is missing or reports Citizens
     * unavailable. Presence of three Citizens classes is checked first, then the listener class is
     * loaded and constructed by reflection. Any missing class, constructor or linkage problem is
     * logged as a warning, and startup continues without NPC support.
     */
    private void registerPostOfficeNpcListenerIfAvailable() {
        if (postOfficeNpcManager == null) {
            return;
        }
        if (!postOfficeNpcManager.isCitizensAvailable()) {
            return;
        }

        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initializers.
            Class.forName("net.citizensnpcs.api.event.NPCLeftClickEvent", false, getClassLoader());
            Class.forName("net.citizensnpcs.api.event.NPCRightClickEvent", false, getClassLoader());
            Class.forName("net.citizensnpcs.api.npc.NPC", false, getClassLoader());
            // The listener is loaded by name rather than referenced directly, so this class has no
            // compile-time link to Citizens types.
            Class<?> listenerClass = Class.forName("com.telvetor.mailboxgui.listener.PostOfficeNpcListener", true, getClassLoader());
            Object listenerInstance = listenerClass.getConstructor(MailboxGUIPlugin.class).newInstance(this);
            // The cleanup listener is attempted only after the click listener registered
            // successfully.
            if (listenerInstance instanceof Listener listener) {
                getServer().getPluginManager().registerEvents(listener, this);
                registerPostOfficeNpcCleanupListenerIfAvailable();
            } else {
                getLogger().warning("PostOfficeNpcListener is not a valid Bukkit listener. Citizens support disabled.");
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().warning("Citizens hook could not be enabled: " + e.getMessage());
        }
    }

    /**
     * Optional second Citizens listener. It needs the NPC remove event, which is probed before the
     * listener is loaded.
     */
    private void registerPostOfficeNpcCleanupListenerIfAvailable() {
        try {
            // ClassNotFoundException is a ReflectiveOperationException, so its catch must come
            // before the broader catch. Reordering them does not compile.
            Class.forName("net.citizensnpcs.api.event.NPCRemoveEvent", false, getClassLoader());
            Class<?> listenerClass = Class.forName("com.telvetor.mailboxgui.listener.PostOfficeNpcCleanupListener", true, getClassLoader());
            Object listenerInstance = listenerClass.getConstructor(MailboxGUIPlugin.class).newInstance(this);
            if (listenerInstance instanceof Listener listener) {
                getServer().getPluginManager().registerEvents(listener, this);
            } else {
                getLogger().warning("PostOfficeNpcCleanupListener is not a valid Bukkit listener. Citizens NPC cleanup disabled.");
            }
        } catch (ClassNotFoundException e) {
            // Citizens without the remove event: NPC cleanup is silently skipped.
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().warning("Citizens Public Access NPC cleanup listener could not be enabled: " + e.getMessage());
        }
    }

    /**
     * Every path except a successful reflective load returns a NoopDynmapHook. The path taken is
     * chosen in order: dynmap.enabled set to false (the default is true), no plugin named either
     * dynmap or Dynmap, a missing Dynmap API class, a reflection or linkage failure, or a loaded
     * class that is not a DynmapHook.
     */
    private DynmapHook createDynmapHook() {
        if (!getConfig().getBoolean("dynmap.enabled", true)) {
            return new NoopDynmapHook();
        }
        // Both spellings of the plugin name are checked, because Bukkit plugin lookup is by exact
        // registered name.
        if (!isPluginPresent("dynmap") && !isPluginPresent("Dynmap")) {
            return new NoopDynmapHook();
        }
        try {
            // The Dynmap API listener class is probed without initialization before the hook
            // class, which depends on it, is loaded.
            Class.forName("org.dynmap.DynmapCommonAPIListener", false, getClassLoader());
            Class<?> hookClass = Class.forName("com.telvetor.mailboxgui.manager.DynmapHookManager", true, getClassLoader());
            Object hook = hookClass.getConstructor(MailboxGUIPlugin.class).newInstance(this);
            if (hook instanceof DynmapHook dynmapHook) {
                return dynmapHook;
            }
            getLogger().warning("Dynmap hook class did not implement DynmapHook. Dynmap support disabled.");
            return new NoopDynmapHook();
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().warning("Dynmap hook could not be enabled: " + e.getMessage());
            return new NoopDynmapHook();
        }
    }

    /**
     * True when any enabled or loaded plugin is registered under exactly this name.
     */
    private boolean isPluginPresent(String pluginName) {
        return getServer().getPluginManager().getPlugin(pluginName) != null;
    }

    /**
     * Steps run in list order and each is isolated, so one failure does not stop the rest. Counts
     * are read before sessions close. Mailboxes are saved after sessions, reminders and hooks are
     * stopped. The bridge shuts down last. Every step null-checks its manager, because onEnable
     * may have returned early.
     */
    @Override
    public void onDisable() {
        // An array is used because the step lambdas can only capture effectively final locals:
        // index 0 holds players, 1 stored mail items and 2 public mailboxes. Entries stay 0 when
        // their manager is null or the step fails.
        int[] counts = new int[3];
        int failures = runShutdownSteps(getLogger(), List.of(
                new ShutdownStep("command syntax", () -> {
                    if (commandSyntaxSupport != null) commandSyntaxSupport.close();
                }),
                new ShutdownStep("PlaceholderAPI hook", this::unregisterPlaceholderApiHook),
                new ShutdownStep("public API", this::unregisterPublicApi),
                new ShutdownStep("delayed mail", () -> {
                    if (delayedMailQueueManager != null) delayedMailQueueManager.shutdown();
                }),
                new ShutdownStep("mail expiration", () -> {
                    if (mailExpirationManager != null) mailExpirationManager.shutdown();
                }),
                new ShutdownStep("scheduled mail", () -> {
                    if (scheduledMailManager != null) scheduledMailManager.shutdown();
                }),
                new ShutdownStep("player/mail counts", () -> {
                    // Counts are taken before the sessions are invalidated and before the saves,
                    // so the final log reflects data as held in memory at shutdown.
                    if (mailboxManager != null) {
                        counts[0] = mailboxManager.getPlayerDataCount();
                        counts[1] = mailboxManager.getStoredMailItemCount();
                    }
                }),
                new ShutdownStep("player inbox sessions", () -> {
                    if (inboxSessionManager != null) inboxSessionManager.invalidateAll();
                }),
                new ShutdownStep("admin inbox sessions", () -> {
                    if (adminInboxSessionManager != null) adminInboxSessionManager.closeAndInvalidateAll();
                }),
                new ShutdownStep("admin inbox", () -> {
                    if (adminInboxManager != null) adminInboxManager.shutdown();
                }),
                new ShutdownStep("visual notifications", () -> {
                    if (visualNotificationManager != null) visualNotificationManager.shutdown();
                }),
                new ShutdownStep("GUI resource packs", () -> {
                    if (guiAppearanceManager != null) guiAppearanceManager.close();
                }),
                new ShutdownStep("ItemsAdder integration", () -> {
                    if (itemsAdderIntegration != null) itemsAdderIntegration.close();
                }),
                new ShutdownStep("public NPC checks", () -> {
                    if (postOfficeNpcManager != null) postOfficeNpcManager.stopConsistencyCheck();
                }),
                new ShutdownStep("Dynmap hook", () -> {
                    if (dynmapHookManager != null) dynmapHookManager.shutdown();
                }),
                new ShutdownStep("kit reminders", () -> {
                    if (mailboxKitManager != null) mailboxKitManager.stopAllReminders();
                }),
                new ShutdownStep("physical mailbox sessions", () -> {
                    if (physicalMailboxSessionManager != null) physicalMailboxSessionManager.closeAllSessions();
                }),
                new ShutdownStep("player mailbox save", () -> {
                    // The player mailbox save runs after physical mailbox sessions are closed.
                    if (mailboxManager != null) mailboxManager.saveAllMailboxes();
                }),
                new ShutdownStep("public mailbox save", () -> {
                    if (postOfficeMailboxManager != null) postOfficeMailboxManager.saveAllPostOfficeMailboxes();
                }),
                new ShutdownStep("public mailbox count", () -> {
                    if (postOfficeMailboxManager != null) counts[2] = postOfficeMailboxManager.getRegisteredMailboxCount();
                }),
                new ShutdownStep("edition services and leases", () -> {
                    // The bridge is shut down last, after both saves have had their chance to run.
                    if (networkBridge != null) networkBridge.shutdown();
                })));
        // The message reports the number of failed steps returned by runShutdownSteps. For
        // example, two failed steps log "disabled with 2 shutdown failure(s)."
        getLogger().info("MailboxGUI v"
                + getDescription().getVersion()
                + (failures == 0
                        ? " disabled successfully."
                        : " disabled with " + failures + " shutdown failure(s)."));
        // With any failure the counts are labelled as a snapshot, because a failed save step may
        // mean the numbers were not persisted.
        String savePrefix = failures == 0
                ? "Saved: "
                : "Shutdown snapshot (some saves may have failed): ";
        getLogger().info(savePrefix + "Players " + counts[0]
                + " | Mail " + counts[1]
                + " | Public Access Mailboxes " + counts[2]);
    }

    /**
     * A label for logging paired with the action to run. Package-private so runShutdownSteps can
     * be exercised directly.
     */
    record ShutdownStep(String name, Runnable action) {
    }

    /**
     * Runs every step in order and returns how many threw. Only RuntimeException and LinkageError
     * are caught; any other Error propagates and ends the loop. For example, if the third and
     * fifth of five steps throw, all five still run, two warnings naming those steps are logged,
     * and the result is 2.
     */
    static int runShutdownSteps(Logger logger, List<ShutdownStep> steps) {
        int failures = 0;
        for (ShutdownStep step : steps) {
            try {
                step.action().run();
            } catch (RuntimeException | LinkageError failure) {
                failures++;
                logger.warning("Shutdown step failed: " + step.name()
                        + " (" + failure.getClass().getSimpleName()
                        + "). Continuing remaining cleanup; no automatic retry.");
            }
        }
        return failures;
    }

    /**
     * Called once at startup before the managers exist, and again on each reload. Order: legacy
     * storage check, legacy sounds copy, then config.yml, the bridge's own files, sounds.yml and
     * optionally gui.yml are synchronized, each under its version key. The config is reloaded
     * after each rewrite. Language files are upgraded, each existing manager is refreshed, and
     * signs and notifications are redrawn.
     */
    public void synchronizePluginFiles() {
        // Runs before any file is synchronized, so it sees config.yml as it was on disk.
        LegacyYamlStorageDetector.enforceYamlForLegacyDataBeforeSync(this);
        // The legacy sounds file is copied first, so the sounds.yml synchronization below upgrades
        // the migrated file instead of creating a fresh default.
        migrateLegacySoundsFileIfNeeded();

        // Writes the bundled config.yml only when none exists. Synchronization then works on the
        // file, and reloadConfig makes the in-memory config match it.
        saveDefaultConfig();
        YamlFileSynchronizer.synchronize(this, "config.yml", "config-version");
        reloadConfig();
        if (networkBridge != null) {
            networkBridge.synchronizePluginFiles();
        }
        YamlFileSynchronizer.synchronize(this, "sounds.yml", "sounds-config-version");
        // gui.yml is synchronized only when gui-customization.enabled is true in the just-reloaded
        // config. The default is false.
        if (getConfig().getBoolean("gui-customization.enabled", false)) {
            YamlFileSynchronizer.synchronize(this, "gui.yml", "gui-config-version");
        }
        // Three reloads bracket the last file writes. The metrics removal rewrites config.yml, so
        // the config is read again afterwards.
        reloadConfig();
        removeLegacyMetricsConfigSection();
        reloadConfig();
        // storageSettings is null during the startup call, because it is constructed after
        // synchronizePluginFiles returns.
        if (storageSettings != null) {
            storageSettings.reload();
        }
        if (networkBridge != null) {
            networkBridge.reload();
        }

        // Language files are upgraded before messageManager reloads, so the reload reads the
        // upgraded files.
        LanguageFileUpgrader.upgradeAll(this);

        if (messageManager != null) {
            messageManager.reload();
        }
        if (guiAppearanceManager != null) {
            guiAppearanceManager.reload();
        }
        if (economyHookManager != null) {
            economyHookManager.refresh();
        }
        if (soundManager != null) {
            soundManager.reload();
        }
        if (itemTemplateManager != null) {
            itemTemplateManager.reload();
        }
        if (delayedMailQueueManager != null) {
            delayedMailQueueManager.reload();
        }
        if (scheduledMailManager != null) {
            scheduledMailManager.reloadAndProcessDueTasks();
        }
        if (adminInboxManager != null) {
            adminInboxManager.invalidateCache();
        }
        if (inboxSessionManager != null) {
            inboxSessionManager.invalidateAll();
        }
        // isAdminInboxEnabled decides between keeping open admin inbox sessions and marking them
        // stale, or closing and invalidating them all.
        if (adminInboxSessionManager != null) {
            if (isAdminInboxEnabled()) {
                adminInboxSessionManager.markAllStale();
            } else {
                adminInboxSessionManager.closeAndInvalidateAll();
            }
        }
        if (mailboxManager != null) {
            mailboxManager.refreshAllRegisteredMailboxSigns();
        }
        if (postOfficeMailboxManager != null) {
            postOfficeMailboxManager.refreshAllPostOfficeMailboxSigns();
        }
        if (visualNotificationManager != null) {
            visualNotificationManager.refreshAllLoadedNotifications();
        }
        if (mailboxKitManager != null) {
            mailboxKitManager.reload();
            mailboxKitManager.rescheduleOnlineReminders();
        }
        // Dynmap refresh on reload can be turned off with dynmap.update.refresh-on-reload. The
        // default is true.
        if (dynmapHookManager != null && getConfig().getBoolean("dynmap.update.refresh-on-reload", true)) {
            dynmapHookManager.reload();
        }

        logReceiveOnlyWarningIfNeeded();
    }

    /**
     * False for a premium edition, when the bridge is missing, or when network/config.yml under
     * the data folder does not exist. Otherwise it returns that file's network.enabled value,
     * defaulting to false. The file is read directly rather than through a manager, because this
     * runs before storage is set up.
     */
    private boolean isFreeLegacyNetworkModeEnabled() {
        if (networkBridge == null || networkBridge.isPremiumEdition()) {
            return false;
        }
        java.io.File networkConfigFile = new File(new File(getDataFolder(), "network"), "config.yml");
        if (!networkConfigFile.isFile()) {
            return false;
        }
        return YamlConfiguration.loadConfiguration(networkConfigFile).getBoolean("network.enabled", false);
    }

    /**
     * Runs at the end of startup and after every synchronizePluginFiles call, so a reload that
     * turns off the last sending route logs the warning immediately.
     */
    private void logReceiveOnlyWarningIfNeeded() {
        if (!isAllMailSendingDisabled()) {
            return;
        }
        getLogger().warning(getAllMailSendingDisabledWarningMessage());
    }

    /**
     * True only when all six sending groups are off. Missing keys default to enabled for the GUI
     * routes and the admin package and money routes, and to disabled for the player package and
     * money commands. For example, with both letter types, package.enabled and money.enabled false
     * and no letter route configured, every term is false, so the result is true.
     */
    public boolean isAllMailSendingDisabled() {
        // Either letter type alone keeps GUI sending on, and both default to true.
        boolean letterEnabled = getConfig().getBoolean("letter.paper-letter.enabled", true)
                || getConfig().getBoolean("letter.book-letter.enabled", true);
        boolean packageEnabled = getConfig().getBoolean("package.enabled", true);
        boolean moneyEnabled = getConfig().getBoolean("money.enabled", true);
        boolean playerGuiSending = letterEnabled || packageEnabled || moneyEnabled;
        // Letter routes are checked twice, once with false and once with true as the second
        // argument, and either configured variant enables the route.
        boolean playerLetterCommandSending = com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), false, MailSendRoute.PLAYER_LETTER_COMMAND)
                || com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), true, MailSendRoute.PLAYER_LETTER_COMMAND);
        boolean playerPackageCommandSending = packageEnabled
                && getConfig().getBoolean("package.player-command-send.enabled", false);
        boolean playerMoneyCommandSending = moneyEnabled
                && getConfig().getBoolean("money.player-command-send.enabled", false);
        // && binds tighter than ||, so each package or money term counts only when that mail type
        // is itself enabled. Turning off package.enabled silences both package admin flags
        // regardless of their own values.
        boolean adminToolsSending = com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), false, MailSendRoute.ADMIN_TOOLS)
                || com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), true, MailSendRoute.ADMIN_TOOLS)
                || packageEnabled
                && getConfig().getBoolean("package.admin-mail.send.enabled", true)
                || moneyEnabled
                && getConfig().getBoolean("money.admin-mail.send.enabled", true);
        boolean adminCommandSending = com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), false, MailSendRoute.ADMIN_COMMAND)
                || com.telvetor.mailboxgui.util.LetterSendSettings
                .isConfigured(getConfig(), true, MailSendRoute.ADMIN_COMMAND)
                || packageEnabled
                && getConfig().getBoolean("package.admin-mail.command-send.enabled", true)
                || moneyEnabled
                && getConfig().getBoolean("money.admin-mail.command-send.enabled", true);
        return !playerGuiSending
                && !playerLetterCommandSending
                && !playerPackageCommandSending
                && !playerMoneyCommandSending
                && !adminToolsSending
                && !adminCommandSending;
    }

    /**
     * Fixed text used by the startup and reload warning. Being public, other classes can show the
     * same wording.
     */
    public String getAllMailSendingDisabledWarningMessage() {
        return "All mail sending is disabled. MailboxGUI currently has no mail-sending "
                + "function besides its API structure. To enable any in-game, admin, "
                + "command, or console mail sending, review config.yml and run "
                + "/mba reload after updating the configuration.";
    }

    /**
     * Reload entry point that also broadcasts a reload request through the bridge once the local
     * reload succeeds.
     */
    public void reloadPluginFilesFromCommand() {
        reloadPluginFiles(true);
    }

    /**
     * Reload entry point for a request that came from the network. It does not publish a new
     * request, so a received reload is not re-broadcast.
     */
    public void reloadPluginFilesFromNetwork() {
        reloadPluginFiles(false);
    }

    /**
     * Validates the staged files, lets the bridge prepare, resynchronizes, and refreshes the
     * command syntax, Citizens cleanup and Discord state. Any RuntimeException is always rethrown
     * to the caller. If network mode was on before the attempt or is on after it, the bridge and
     * the three timed mail managers are shut down and the plugin is disabled first. Otherwise the
     * plugin stays enabled.
     */
    private void reloadPluginFiles(boolean publish) {
        // Captured before anything runs, because a failed reload may leave the bridge in a
        // different enabled state.
        boolean hadNetworkMode = networkBridge != null && networkBridge.isEnabled();
        try {
            // Validation throws before any active setting changes, so a rejected file leaves the
            // running configuration untouched.
            validatePluginReloadFiles();
            if (networkBridge != null) {
                networkBridge.prepareReload();
            }
            synchronizePluginFiles();
            if (commandSyntaxSupport != null) {
                commandSyntaxSupport.reload();
            }
            if (citizensPlayerDataCleanup != null) {
                citizensPlayerDataCleanup.cleanup();
            }
            new DiscordCommandIntegration(this).refreshLocalNetworkState();
            // Publishing happens only after every local step has succeeded.
            if (publish && networkBridge != null) {
                networkBridge.publishNetworkReloadRequested("admin_reload");
            }
        } catch (RuntimeException failure) {
            // The check uses both the before and after states, so a reload that turned network
            // mode on or off mid-way still shuts everything down.
            if (networkBridge != null && (hadNetworkMode || networkBridge.isEnabled())) {
                networkBridge.shutdown();
                if (delayedMailQueueManager != null) {
                    delayedMailQueueManager.shutdown();
                }
                if (scheduledMailManager != null) {
                    scheduledMailManager.shutdown();
                }
                if (mailExpirationManager != null) {
                    mailExpirationManager.shutdown();
                }
                getServer().getPluginManager().disablePlugin(this);
            }
            throw failure;
        }
    }

    /**
     * Parses each file into a fresh YamlConfiguration without touching the active config. A file
     * that does not exist yields an empty configuration and passes. Read and parse errors become
     * an IllegalStateException, which reloadPluginFiles catches as a RuntimeException. gui.yml is
     * checked only when the staged config enables GUI customization.
     */
    protected void validatePluginReloadFiles() {
        try {
            YamlConfiguration staged = loadReloadYaml(new File(getDataFolder(), "config.yml"));
            StorageSettings stagedStorage = new StorageSettings(this, staged);
            // Compares the staged storage type with the live provider's type. Any difference is
            // rejected, because the provider is only replaced through the conversion path.
            if (storageProvider != null
                    && stagedStorage.getStorageType() != storageProvider.getStorageType()) {
                throw new IllegalStateException(
                        "Changing storage.type requires /mba convert; reload cannot "
                                + "switch the active storage provider.");
            }
            // Loaded only to prove the file parses. The result is discarded.
            loadReloadYaml(new File(getDataFolder(), "sounds.yml"));
            if (staged.getBoolean("gui-customization.enabled", false)) {
                loadReloadYaml(new File(getDataFolder(), "gui.yml"));
            }
            // The scheduled mail file is validated here even though synchronizePluginFiles does
            // not synchronize it.
            loadReloadYaml(new File(getDataFolder(), "scheduled-mail/scheduled-mail.yml"));
            if (networkBridge != null) {
                networkBridge.validateReload(stagedStorage);
            }
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException invalid) {
            // The original parse exception is kept as the cause, so the log shows which file and
            // line failed.
            throw new IllegalStateException("Invalid reload configuration; active settings were not applied.",
                    invalid);
        }
    }

    /**
     * Returns an empty configuration when the path is not a regular file. Only an existing file
     * can throw a read or syntax error.
     */
    private static YamlConfiguration loadReloadYaml(File file)
            throws java.io.IOException, org.bukkit.configuration.InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        if (file.isFile()) {
            yaml.load(file);
        }
        return yaml;
    }

    /**
     * Returns true in this class, which makes synchronizePluginFiles mark admin inbox sessions
     * stale. A subclass that overrides it to false makes a reload close and invalidate those
     * sessions instead.
     */
    public boolean isAdminInboxEnabled() {
        return true;
    }

    /**
     * Copies mailboxsounds/sounds.yml to sounds.yml in the data folder, but only when the old file
     * exists and the new one does not. It never overwrites. The old file is left in place. A copy
     * failure is logged, and synchronization continues, producing a default sounds.yml.
     */
    private void migrateLegacySoundsFileIfNeeded() {
        File legacyFile = new File(new File(getDataFolder(), "mailboxsounds"), "sounds.yml");
        File targetFile = new File(getDataFolder(), "sounds.yml");
        if (!legacyFile.exists() || targetFile.exists()) {
            return;
        }
        try {
            // COPY_ATTRIBUTES keeps file attributes such as the modification time. Without
            // REPLACE_EXISTING, a target created in the meantime would make this throw rather than
            // be overwritten.
            Files.copy(legacyFile.toPath(), targetFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            addStartupNotice("Migrated legacy mailboxsounds/sounds.yml to sounds.yml.");
        } catch (IOException e) {
            getLogger().severe("Failed to copy legacy mailboxsounds/sounds.yml to sounds.yml.");
            getLogger().severe("Reason: " + e.getMessage());
        }
    }

    /**
     * Removes the metrics section from config.yml when present. The notice is queued only when the
     * file update reports success.
     */
    private void removeLegacyMetricsConfigSection() {
        if (!getConfig().isConfigurationSection("metrics")) {
            return;
        }
        if (ConfigurationFileUpdates.update(this, config -> config.set("metrics", null))) {
            addStartupNotice("Removed legacy MailboxGUI metrics config section. bStats is controlled by /plugins/bStats/config.yml.");
        }
    }

    /**
     * Blank or null messages are ignored and others are trimmed. For example, "  Removed X  " is
     * stored as "Removed X".
     */
    public void addStartupNotice(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        startupNotices.add(message.trim());
    }

    /**
     * Prints nothing when no notice was queued. Clearing afterwards means a later call prints only
     * notices added since.
     */
    private void logStartupNotices() {
        if (startupNotices.isEmpty()) {
            return;
        }
        getLogger().info("Startup actions:");
        for (String notice : startupNotices) {
            getLogger().info("- " + notice);
        }
        startupNotices.clear();
    }

    /**
     * Writes a decorative block of colour-coded lines to the console. It is the first thing
     * onEnable does, before any file or storage work.
     */
    private void sendStartupConsoleBanner() {
        ConsoleCommandSender console = getServer().getConsoleSender();
        console.sendMessage(color(""));
        console.sendMessage(color("&6&l\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"));
        console.sendMessage(color("&6&l\u2551            \u2588\u2588\u2588\u2557   \u2588\u2588\u2588\u2557  \u2588\u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2557   \u2588\u2588\u2557 \u2588\u2588\u2557             \u2551"));
        console.sendMessage(color("&6&l\u2551            \u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2551 \u2588\u2588\u2554\u2550\u2550\u2550\u2550\u255d \u2588\u2588\u2551   \u2588\u2588\u2551 \u2588\u2588\u2551             \u2551"));
        console.sendMessage(color("&6&l\u2551            \u2588\u2588\u2554\u2588\u2588\u2588\u2588\u2554\u2588\u2588\u2551 \u2588\u2588\u2551  \u2588\u2588\u2588\u2557\u2588\u2588\u2551   \u2588\u2588\u2551 \u2588\u2588\u2551             \u2551"));
        console.sendMessage(color("&6&l\u2551            \u2588\u2588\u2551\u255a\u2588\u2588\u2554\u255d\u2588\u2588\u2551 \u2588\u2588\u2551   \u2588\u2588\u2551\u2588\u2588\u2551   \u2588\u2588\u2551 \u2588\u2588\u2551             \u2551"));
        console.sendMessage(color("&6&l\u2551            \u2588\u2588\u2551 \u255a\u2550\u255d \u2588\u2588\u2551 \u255a\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u255a\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d \u2588\u2588\u2551             \u2551"));
        console.sendMessage(color("&6&l\u2551            \u255a\u2550\u255d     \u255a\u2550\u255d  \u255a\u2550\u2550\u2550\u2550\u2550\u255d  \u255a\u2550\u2550\u2550\u2550\u2550\u255d  \u255a\u2550\u255d             \u2551"));
        console.sendMessage(color("&6&l\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"));
        console.sendMessage(color(""));
    }

    /**
     * Gathers storage type, edition, network state with server id, platform name and four counts
     * into two info lines. Each missing object falls back to a default: YAML storage, FREE
     * edition, network OFF, or a count of 0.
     */
    private void logStartupSummary() {
        // getStorageType is read live, so after a MySQL fallback the summary shows SQLITE.
        String storageBackend = storageSettings != null ? storageSettings.getStorageType().name() : "YAML";
        String networkMode = networkBridge != null && networkBridge.isEnabled()
                ? "ON (" + networkBridge.getServerId() + ")" : "OFF";
        com.telvetor.mailboxgui.util.ServerPlatformDetector.ServerPlatformInfo serverPlatform =
                com.telvetor.mailboxgui.util.ServerPlatformDetector.detect(this);
        int loadedMailboxCount = mailboxManager != null ? mailboxManager.getRegisteredMailboxEntryCount() : 0;
        int loadedPostOfficeMailboxCount = postOfficeMailboxManager != null ? postOfficeMailboxManager.getRegisteredMailboxCount() : 0;
        int loadedPlayerDataCount = mailboxManager != null ? mailboxManager.getPlayerDataCount() : 0;
        int loadedMailCount = mailboxManager != null ? mailboxManager.getStoredMailItemCount() : 0;

        getLogger().info("MailboxGUI v" + getDescription().getVersion() + " enabled successfully on "
                + serverPlatform.getDisplayName() + ".");
        getLogger().info("Storage: " + storageBackend
                + " | Edition " + (networkBridge == null ? "FREE" : networkBridge.getEdition().name())
                + " | Network " + networkMode
                + " | Players " + loadedPlayerDataCount
                + " | Mail " + loadedMailCount
                + " | Player Mailboxes " + loadedMailboxCount
                + " | Public Access Mailboxes " + loadedPostOfficeMailboxCount);
    }

    /**
     * Converts legacy colour codes such as &c through the shared formatting helper.
     */
    private String color(String input) {
        return MailTextFormatting.legacy(input);
    }

    public MailboxGUIApi getMailboxGUIApi() {
        return mailboxGUIApi;
    }

    public NetworkBridge getNetworkBridge() {
        return networkBridge;
    }

    /**
     * Always null: this edition never starts the network runtime, and nothing in it creates or
     * reaches the network classes that call these three getters.
     */
    public com.telvetor.mailboxgui.network.NetworkSettings getNetworkSettings() {
        return null;
    }

    /** Always null: this edition never starts the network runtime. */
    public com.telvetor.mailboxgui.network.NetworkRuntimeManager getNetworkRuntimeManager() {
        return null;
    }

    /** Always null: this edition never starts the network runtime. */
    public com.telvetor.mailboxgui.network.NetworkPlayerIndexManager getNetworkPlayerIndexManager() {
        return null;
    }

    /**
     * Created lazily, so it exists only once the command is registered or a caller asks for it.
     * onDisable closes it only when it was created.
     */
    public CommandSyntaxSupport getCommandSyntaxSupport() {
        if (commandSyntaxSupport == null) {
            commandSyntaxSupport = new CommandSyntaxSupport(this);
        }
        return commandSyntaxSupport;
    }

    public PlayerIdentityManager getPlayerIdentityManager() {
        return playerIdentityManager;
    }

    public StorageSettings getStorageSettings() {
        return storageSettings;
    }

    public MailStorageProvider getStorageProvider() {
        return storageProvider;
    }

    public StorageConversionManager getStorageConversionManager() {
        return storageConversionManager;
    }

    public Pre520UpgradeBackupManager getPre520UpgradeBackupManager() {
        return pre520UpgradeBackupManager;
    }


    public MailMetadataManager getMailMetadataManager() {
        return mailMetadataManager;
    }

    public MailSendCapabilityResolver getMailSendCapabilityResolver() {
        return mailSendCapabilityResolver;
    }

    public MailComposeRouter getMailComposeRouter() {
        return mailComposeRouter;
    }

    public MailExpirationManager getMailExpirationManager() {
        return mailExpirationManager;
    }

    /**
     * Re-reads storage settings, or creates them when absent, then builds a new bootstrap and a
     * new active provider and initializes it. The admin inbox cache is dropped, because its
     * entries were built from the previous provider's data.
     */
    public void rebuildStorageProvider() {
        if (storageSettings == null) {
            storageSettings = new StorageSettings(this);
        } else {
            storageSettings.reload();
        }
        storageBootstrapManager = new StorageBootstrapManager(this, storageSettings);
        storageBootstrapManager.initialize();
        storageProvider = storageBootstrapManager.createActiveProvider();
        storageProvider.initialize();
        if (adminInboxManager != null) {
            adminInboxManager.invalidateCache();
        }
    }

    public MailDataManager getMailDataManager() {
        return mailDataManager;
    }

    public MailboxManager getMailboxManager() {
        return mailboxManager;
    }

    public MailboxMutationService getMailboxMutationService() {
        return mailboxMutationService;
    }

    public MailboxCheckManager getMailboxCheckManager() {
        return mailboxCheckManager;
    }

    public MailboxChangeBroadcaster getMailboxChangeBroadcaster() {
        return mailboxChangeBroadcaster;
    }

    public MailboxMenuRouter getMailboxMenuRouter() {
        return mailboxMenuRouter;
    }

    public PhysicalMailboxSessionManager getPhysicalMailboxSessionManager() {
        return physicalMailboxSessionManager;
    }

    public InboxSessionManager getInboxSessionManager() {
        return inboxSessionManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public InboxManager getInboxManager() {
        return inboxManager;
    }

    public LetterManager getLetterManager() {
        return letterManager;
    }

    public AdminManager getAdminManager() {
        return adminManager;
    }

    public AdminInboxManager getAdminInboxManager() {
        return adminInboxManager;
    }

    public AdminInboxSessionManager getAdminInboxSessionManager() {
        return adminInboxSessionManager;
    }

    public ServerLetterManager getServerLetterManager() {
        return serverLetterManager;
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }

    public ItemTemplateManager getItemTemplateManager() {
        return itemTemplateManager;
    }

    public MailNotificationManager getMailNotificationManager() {
        return mailNotificationManager;
    }

    public MailDeliveryEventManager getMailDeliveryEventManager() {
        return mailDeliveryEventManager;
    }

    public DelayedMailQueueManager getDelayedMailQueueManager() {
        return delayedMailQueueManager;
    }

    public MailLoreManager getMailLoreManager() {
        return mailLoreManager;
    }

    public GuiAppearanceManager getGuiAppearanceManager() {
        return guiAppearanceManager;
    }

    public MailDisplayRenderer getMailDisplayRenderer() {
        return mailDisplayRenderer;
    }

    public MailboxVisualNotificationManager getVisualNotificationManager() {
        return visualNotificationManager;
    }

    public TypedRecipientInputManager getTypedRecipientInputManager() {
        return typedRecipientInputManager;
    }

    public PlayerDataImportManager getPlayerDataImportManager() {
        return playerDataImportManager;
    }

    public EconomyHookManager getEconomyHookManager() {
        return economyHookManager;
    }

    public DynmapHook getDynmapHookManager() {
        return dynmapHookManager;
    }

    public MoneyMailManager getMoneyMailManager() {
        return moneyMailManager;
    }

    public MailNetworkAccessManager getMailNetworkAccessManager() {
        return mailNetworkAccessManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }


    public PostOfficeNpcManager getPostOfficeNpcManager() {
        return postOfficeNpcManager;
    }

    public PostOfficeMailboxManager getPostOfficeMailboxManager() {
        return postOfficeMailboxManager;
    }

    public MailboxKitManager getMailboxKitManager() {
        return mailboxKitManager;
    }

    public UpdateCheckerManager getUpdateCheckerManager() {
        return updateCheckerManager;
    }

    public ScheduledMailManager getScheduledMailManager() {
        return scheduledMailManager;
    }

    public NetworkToFreeMigrationManager getNetworkToFreeMigrationManager() {
        return networkToFreeMigrationManager;
    }

    public MetricsManager getMetricsManager() {
        return metricsManager;
    }




    /**
     * Returns true as soon as any input flow is waiting on this player, checking in order the
     * bridge, letters, money mail, package chat, server letter prompts, admin book drafts, admin
     * money and package prompts, typed recipients and public mailbox naming. A null player or no
     * active flow gives false. Managers that are still null are skipped.
     */
    public boolean isPlayerInMailTextInput(Player player) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // The bridge is asked with the Player object, while most other checks use only the UUID
        // taken above.
        if (networkBridge != null && networkBridge.hasActiveTextInput(player)) return true;
        if (letterManager != null && letterManager.hasActiveSession(uuid)) return true;
        if (moneyMailManager != null && moneyMailManager.hasActiveSession(uuid)) return true;
        if (packageManager != null && packageManager.isWaitingForPackageChatInput(uuid)) return true;
        if (serverLetterManager != null && serverLetterManager.hasActivePrompt(uuid)) return true;
        if (serverLetterManager != null && serverLetterManager.isAdminBookDraftActive(player)) return true;
        if (serverLetterManager != null && serverLetterManager.hasActiveMoneyPrompt(uuid)) return true;
        if (serverLetterManager != null && serverLetterManager.isWaitingForAdminPackageChatInput(uuid)) return true;
        if (typedRecipientInputManager != null && typedRecipientInputManager.isWaiting(uuid)) return true;
        if (postOfficeMailboxManager != null && postOfficeMailboxManager.isInNamePromptMode(uuid)) return true;
        return false;
    }

}
