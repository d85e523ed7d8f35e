/*
 * Starts anonymous bStats reporting for the plugin and registers simple pie charts describing its
 * configuration and integrations. Each chart supplies a callable that bStats invokes whenever it
 * collects data, so the values reflect the config and managers at that moment rather than at
 * startup. Every chart value is a fixed-form string: an Enabled/Disabled flag, a hook status
 * label, the configured default language, or a count grouped into a range by bucketCount. Nothing
 * is reported until enable is called, and isEnabled then tells whether the Metrics instance was
 * created.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

public class MetricsManager {

    /**
     * Passed unchanged to the Metrics constructor as the bStats plugin id.
     */
    private static final int BSTATS_PLUGIN_ID = 0;

    private final MailboxGUIPlugin plugin;
    /**
     * Stays null until enable constructs Metrics successfully; isEnabled reads only this field.
     */
    private Metrics metrics;

    public MetricsManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Catching Throwable, Errors included, keeps any metrics failure from escaping into plugin
        // startup. If construction succeeds but chart registration throws, the field is already
        // set, so isEnabled still returns true.
        try {
            this.metrics = new Metrics(this.plugin, BSTATS_PLUGIN_ID);
            this.registerCustomCharts(this.metrics);
        } catch (Throwable throwable) {
            this.plugin.getLogger().warning("Anonymous bStats metrics could not be enabled: " + throwable.getMessage());
        }
    }

    public boolean isEnabled() {
        return this.metrics != null;
    }

    private void registerCustomCharts(Metrics metrics) {
        // A missing config key reports as its default here: en for the language and true for each
        // toggle, the same defaults MessageManager uses for the locale keys.
        metrics.addCustomChart(new SimplePie("default_language", () ->
                safeString(this.plugin.getConfig().getString("locale.default", "en"))
        ));
        metrics.addCustomChart(new SimplePie("auto_locale_detection", () ->
                enabledDisabled(this.plugin.getConfig().getBoolean("locale.auto-detect-player-locale", true))
        ));

        metrics.addCustomChart(new SimplePie("vault_hook", this::getVaultHookStatus));
        metrics.addCustomChart(new SimplePie("citizens_hook", this::getCitizensHookStatus));
        metrics.addCustomChart(new SimplePie("dynmap_hook", this::getDynmapHookStatus));

        // Letters count as enabled when either the paper or the book letter type is on.
        metrics.addCustomChart(new SimplePie("letters_enabled", () ->
                enabledDisabled(
                        this.plugin.getConfig().getBoolean("letter.paper-letter.enabled", true)
                                || this.plugin.getConfig().getBoolean("letter.book-letter.enabled", true)
                )
        ));
        metrics.addCustomChart(new SimplePie("packages_enabled", () ->
                enabledDisabled(this.plugin.getConfig().getBoolean("package.enabled", true))
        ));
        metrics.addCustomChart(new SimplePie("package_xp_enabled", () ->
                enabledDisabled(this.plugin.getConfig().getBoolean("package.experience.enabled", true))
        ));
        metrics.addCustomChart(new SimplePie("cod_packages_enabled", this::getCodPackageStatus));
        metrics.addCustomChart(new SimplePie("money_mail_enabled", this::getMoneyMailStatus));

        // This chart and the three dynmap marker charts report Enabled only when both the master
        // switch and the specific toggle are on.
        metrics.addCustomChart(new SimplePie("post_office_boxes_enabled", () ->
                enabledDisabled(
                        this.plugin.getConfig().getBoolean("public-mailbox.enabled", true)
                                && this.plugin.getConfig().getBoolean("public-mailbox.mailboxes.enabled", true)
                )
        ));
        metrics.addCustomChart(new SimplePie("dynmap_player_mailbox_markers", () ->
                enabledDisabled(
                        this.plugin.getConfig().getBoolean("dynmap.enabled", true)
                                && this.plugin.getConfig().getBoolean("dynmap.markers.player-mailboxes.enabled", true)
                )
        ));
        metrics.addCustomChart(new SimplePie("dynmap_post_office_mailbox_markers", () ->
                enabledDisabled(
                        this.plugin.getConfig().getBoolean("dynmap.enabled", true)
                                && this.plugin.getConfig().getBoolean("dynmap.markers.public-mailboxes.enabled", true)
                )
        ));
        metrics.addCustomChart(new SimplePie("dynmap_post_office_npc_markers", () ->
                enabledDisabled(
                        this.plugin.getConfig().getBoolean("dynmap.enabled", true)
                                && this.plugin.getConfig().getBoolean("dynmap.markers.public-access-npcs.enabled", true)
                )
        ));

        // A null manager counts as zero and reports 0. With limits 10, 50, 100 and 250, 37
        // mailboxes report 11-50 and 300 report 251+.
        metrics.addCustomChart(new SimplePie("registered_player_mailboxes", () -> bucketCount(
                this.plugin.getMailboxManager() != null ? this.plugin.getMailboxManager().getRegisteredMailboxEntryCount() : 0,
                10,
                50,
                100,
                250
        )));
        metrics.addCustomChart(new SimplePie("registered_post_office_boxes", () -> bucketCount(
                this.plugin.getPostOfficeMailboxManager() != null ? this.plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount() : 0,
                5,
                20,
                50,
                100
        )));
        metrics.addCustomChart(new SimplePie("registered_post_office_npcs", () -> bucketCount(
                this.plugin.getPostOfficeNpcManager() != null ? this.plugin.getPostOfficeNpcManager().getPostOfficeNpcCount() : 0,
                5,
                20,
                50,
                100
        )));
    }

    /**
     * Checks run from a usable economy hook down to bare plugin presence. Enabled means the hook
     * is available, and the middle label means Vault is present but the hook is not.
     */
    private String getVaultHookStatus() {
        if (this.plugin.getEconomyHookManager() != null && this.plugin.getEconomyHookManager().isAvailable()) {
            return "Enabled";
        }
        if (this.isPluginInstalled("Vault")) {
            return "Installed - No Economy Provider";
        }
        return "Not Installed";
    }

    private String getCitizensHookStatus() {
        if (this.plugin.getPostOfficeNpcManager() != null && this.plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
            return "Enabled";
        }
        if (this.isPluginInstalled("Citizens")) {
            return "Installed - Hook Unavailable";
        }
        return "Not Installed";
    }

    private String getDynmapHookStatus() {
        // The config switch is checked first, so a disabled dynmap reports Disabled in Config even
        // when the hook or plugin is present.
        if (!this.plugin.getConfig().getBoolean("dynmap.enabled", true)) {
            return "Disabled in Config";
        }
        if (this.plugin.getDynmapHookManager() != null && this.plugin.getDynmapHookManager().isHookEnabled()) {
            return "Enabled";
        }
        // Both capitalizations of the plugin name are tried when looking it up.
        if (this.isPluginInstalled("dynmap") || this.isPluginInstalled("Dynmap")) {
            return "Installed - Hook Unavailable";
        }
        return "Not Installed";
    }

    /**
     * Cash-on-demand and money mail share one pattern: a config switch that is off reports
     * Disabled, and otherwise the status depends on whether the economy hook is available.
     */
    private String getCodPackageStatus() {
        if (!this.plugin.getConfig().getBoolean("package.cash-on-demand.enabled", true)) {
            return "Disabled";
        }
        if (this.plugin.getEconomyHookManager() != null && this.plugin.getEconomyHookManager().isAvailable()) {
            return "Enabled";
        }
        return "Enabled in Config - Economy Missing";
    }

    private String getMoneyMailStatus() {
        if (!this.plugin.getConfig().getBoolean("money.enabled", true)) {
            return "Disabled";
        }
        if (this.plugin.getEconomyHookManager() != null && this.plugin.getEconomyHookManager().isAvailable()) {
            return "Enabled";
        }
        return "Enabled in Config - Economy Missing";
    }

    private boolean isPluginInstalled(String pluginName) {
        return this.plugin.getServer().getPluginManager().getPlugin(pluginName) != null;
    }

    private String enabledDisabled(boolean value) {
        return value ? "Enabled" : "Disabled";
    }

    private String safeString(String value) {
        // Null or blank values become Unknown and others are trimmed, so codes that differ only in
        // surrounding whitespace report as one value.
        return value == null || value.isBlank() ? "Unknown" : value.trim();
    }

    /**
     * The limits must rise in order for the ranges to make sense. Each bucket's lower bound is the
     * previous limit plus one, and any count at or below zero reports 0.
     */
    private String bucketCount(int count, int firstMax, int secondMax, int thirdMax, int fourthMax) {
        if (count <= 0) {
            return "0";
        }
        if (count <= firstMax) {
            return "1-" + firstMax;
        }
        if (count <= secondMax) {
            return (firstMax + 1) + "-" + secondMax;
        }
        if (count <= thirdMax) {
            return (secondMax + 1) + "-" + thirdMax;
        }
        if (count <= fourthMax) {
            return (thirdMax + 1) + "-" + fourthMax;
        }
        return (fourthMax + 1) + "+";
    }
}
