/*
 * Asks a remote release feed for the newest MailboxGUI version, compares it with the running
 * plugin version, and can download a newer jar into the server's update folder so it is picked up
 * on the next restart. Startup checks, manual checks, prepare and confirm all do their network
 * work in async scheduler tasks. Player-facing replies are scheduled back onto the main thread,
 * while startup results are logged from the async task. The volatile fields are rewritten by
 * updateState after every fetch and read by confirmUpdate and notifyPlayerIfNeeded. A confirm only
 * downloads when an earlier fetch left a pending update, so prepare, or a check that finds an
 * update, must run first.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.util.MinecraftServerVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Checks the MailboxGUI website release system and can stage a validated update jar.
 *
 * <p>
 * Premium builds send HTTP Basic credentials stored in the local config with update checks
 * and update downloads.
 * </p>
 */
public class UpdateCheckerManager {

    /**
     * Fallback URLs used when the bundled edition properties leave a value out. DEFAULT_ENDPOINT
     * is also queried as a second endpoint whenever the edition endpoint builds to a different
     * URL.
     */
    private static final String DEFAULT_ENDPOINT = "https://updates.example/mailboxgui/update.json";
    private static final String DEFAULT_DOWNLOAD_URL = "https://updates.example/mailboxgui/download/";
    private static final String DEFAULT_RELEASE_URL = "https://updates.example/mailboxgui/changelog/";

    /**
     * Sent as the api query parameter. The feed's api field must equal it, ignoring case, or the
     * response is rejected.
     */
    private static final String UPDATE_API_VERSION = "2";
    private static final String PRODUCT_NAME = "MailboxGUI";
    /**
     * Both timeouts apply to each metadata request and to the jar download, and every endpoint
     * attempt gets its own full budget.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 6000;
    private static final int READ_TIMEOUT_MILLIS = 8000;
    /**
     * Display limits applied by trimDisplay. A 100-character title becomes its first 77 characters
     * plus "...".
     */
    private static final int TITLE_MAX_LENGTH = 80;
    private static final int SUMMARY_MAX_LENGTH = 220;

    private final MailboxGUIPlugin plugin;
    private final EditionUpdateSettings editionSettings;

    /**
     * Written from the async fetch task and read on the main thread, hence volatile. checked stays
     * false until the first fetch completes, whether it succeeds or fails.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    /**
     * Copy of the last result's statusMessage. When an update is available this is a message key
     * from classifyUpdate, such as admin-update-status-major, which notifyPlayerIfNeeded resolves.
     */
    private volatile String latestStatus = "not-checked";
    /**
     * Holds a result only when the last fetch succeeded and found a newer version. Any later fetch
     * with another outcome clears it, which makes confirmUpdate refuse.
     */
    private volatile UpdateCheckResult pendingUpdate;

    /**
     * Edition metadata is read once here, so the edition, endpoint and staged jar name stay fixed
     * for the life of this instance.
     */
    public UpdateCheckerManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.editionSettings = EditionUpdateSettings.load(plugin);
    }

    /**
     * Startup update check according to config.
     */
    public void checkNow() {
        // The new config key wins when present, otherwise the old update-checker key is read, and
        // the default is enabled.
        if (!isUpdateCheckerEnabled()) {
            return;
        }

        if (!getBoolean("updates.check-on-startup", "update-checker.check-on-startup", true)) {
            return;
        }

        // A null requester with manual=false routes the result to the console log instead of a
        // sender.
        runUpdateCheck(null, false);
    }

    /**
     * Manual command check. Sends the result to the requesting sender.
     */
    public void checkManually(CommandSender sender) {
        if (sender == null) {
            return;
        }

        // canUsePremiumUpdateSystem already sends the login hints when it refuses, so returning
        // silently here is enough.
        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-disabled"));
            return;
        }

        // Sent before the async task starts so the sender sees feedback immediately, even if the
        // endpoints take up to the full timeouts.
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-checking"));
        runUpdateCheck(sender, true);
    }

    /**
     * Fetches the latest release in the background and tells the sender whether an update can be confirmed.
     */
    public void prepareUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-disabled"));
            return;
        }

        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-preparing"));
        // Only prints anything when a network bridge exists and is enabled.
        sendNetworkUpdateWarningIfNeeded(sender);

        // State is updated inside the async task before hopping back, so pendingUpdate is already
        // set when the sender is told to run the confirm step.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);

            // Bukkit sender messaging goes back through the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> sendUpdatePreparation(sender, result));
        });
    }

    /**
     * Downloads/stages the update and then tells staff to restart.
     */
    public void confirmUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        // One read of the volatile field, so the checks below and the async lambda all use the
        // same result even if another fetch replaces pendingUpdate meanwhile.
        UpdateCheckResult update = pendingUpdate;
        if (update == null || !update.successful || update.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-no-pending"));
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-run-update-first"));
            return;
        }

        // If a jar newer than the running version already sits in the update folder, a second
        // download is skipped and the sender is told to restart.
        String alreadyStagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, "MailboxGUI.jar");
        if (!alreadyStagedVersion.isBlank()) {
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-already-staged"), "%version%", alreadyStagedVersion));
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-restart"));
            return;
        }

        // A direct file URL is preferred over the download page URL. The source tag is appended,
        // e.g. for a premium edition ".../file.jar" becomes
        // ".../file.jar?source=premium-plugin-update".
        String directDownloadUrl = withSourceParameter(
                firstNonBlank(update.fileUrl, update.downloadUrl),
                editionSettings.edition() + "-plugin-update"
        );

        // withSourceParameter returns "" when both URLs are blank, and this branch then points the
        // sender at a release page instead.
        if (directDownloadUrl == null || directDownloadUrl.isBlank()) {
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-no-direct-download"));
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-download-page"), "%url%", firstNonBlank(update.releaseUrl, editionSettings.downloadUrl())));
            return;
        }

        sendNetworkUpdateWarningIfNeeded(sender);
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-downloading"), "%version%", update.latestVersion));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // stageUpdateJar catches its own exceptions and reports every outcome through
            // StageResult, so nothing escapes this task.
            StageResult stageResult = stageUpdateJar(directDownloadUrl, update.latestVersion);

            Bukkit.getScheduler().runTask(plugin, () -> {
                // On failure the running jar is untouched, because the download only replaces the
                // staged file after validation and a rename.
                if (!stageResult.successful()) {
                    sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-download-failed"), "%reason%", stageResult.message()));
                    sender.sendMessage(resolveUpdateMessage(sender, "admin-update-current-jar-unchanged"));
                    return;
                }

                sender.sendMessage(resolveUpdateMessage(sender, "admin-update-staged-success"));
                sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-target-version"), "%version%", update.latestVersion));
                sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-staged-file"), "%path%", stageResult.path()));
                sender.sendMessage(resolveUpdateMessage(sender, "admin-update-restart"));
            });
        });
    }

    private void runUpdateCheck(CommandSender requester, boolean manual) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);

            // The manual path schedules its messages on the main thread inside sendManualResult,
            // while the startup path logs straight from this async thread.
            if (manual) {
                sendManualResult(requester, result);
            } else {
                logStartupResult(result);
            }
        });
    }

    /**
     * Tries each endpoint in order and returns the first response that passes every check: 2xx
     * status, JSON-looking body, non-blank version, product, edition, channel and API version.
     * Each rejection overwrites lastFailure, so a final failure reports only the reason from the
     * last endpoint tried.
     */
    private UpdateCheckResult fetchLatestRelease() {
        // Trimmed so that trailing whitespace in plugin.yml does not affect the version
        // comparison.
        String currentVersion = plugin.getDescription().getVersion().trim();
        String configuredChannel = getConfiguredReleaseChannel();
        String lastFailure = "Website update endpoint did not return a usable release response.";

        for (String endpoint : buildUpdateEndpoints()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "MailboxGUI/" + plugin.getDescription().getVersion() + " (" + editionSettings.edition() + ")");
                // Adds an Authorization header only for the premium edition with stored
                // credentials. Free builds send none.
                applyPremiumUpdateAuth(connection);

                int responseCode = connection.getResponseCode();
                // Any non-2xx code, e.g. 404 or 401, moves on to the next endpoint instead of
                // failing outright.
                if (responseCode < 200 || responseCode >= 300) {
                    lastFailure = "Website update endpoint returned HTTP " + responseCode + ".";
                    continue;
                }

                // readString closes the response stream after reading it fully as UTF-8.
                String body = readString(connection.getInputStream());
                if (!looksLikeJsonResponse(connection.getContentType(), body)) {
                    lastFailure = "Website update endpoint returned non-JSON content. Check the update.json route for "
                            + editionSettings.displayName() + ".";
                    continue;
                }

                // Parsing is regex-based over the raw text, so missing fields come back as empty
                // strings rather than throwing.
                ReleaseMetadata metadata = ReleaseMetadata.fromJson(body, editionSettings);
                if (metadata.latestVersion == null || metadata.latestVersion.isBlank()) {
                    lastFailure = "Website update endpoint JSON did not include a latest version.";
                    continue;
                }

                // The product check is lenient, and a feed without a product field passes. The
                // edition, channel and API checks below require the field to be present and equal.
                if (!metadata.matchesProduct(PRODUCT_NAME)) {
                    lastFailure = "Website update endpoint returned release data for the wrong product.";
                    continue;
                }

                if (!metadata.matchesEdition(editionSettings.edition())) {
                    lastFailure = "Website update endpoint returned " + metadata.displayEdition()
                            + " release data, but this jar is " + editionSettings.displayName() + ".";
                    continue;
                }

                if (!metadata.matchesChannel(configuredChannel)) {
                    lastFailure = "Website update endpoint returned " + metadata.displayChannel()
                            + " release data, but the configured channel is " + configuredChannel + ".";
                    continue;
                }

                if (!metadata.matchesUpdateApi(UPDATE_API_VERSION)) {
                    lastFailure = "Website update endpoint is not using the MailboxGUI 6.0.0 release API.";
                    continue;
                }

                // A positive comparison means the remote version is newer, a negative one means
                // the running build is ahead.
                int comparison = compareVersions(metadata.latestVersion, currentVersion);
                return UpdateCheckResult.success(currentVersion, metadata, comparison);
            } catch (Exception exception) {
                lastFailure = "Failed to check website release system: " + exception.getMessage();
            }
        }

        // Even a failed result carries the edition's download and release URLs so messages can
        // still link somewhere.
        return UpdateCheckResult.failure(lastFailure, editionSettings);
    }

    private String buildUpdateEndpoint() {
        String endpoint = firstNonBlank(editionSettings.updateEndpoint(), DEFAULT_ENDPOINT);
        String separator = endpoint.contains("?") ? "&" : "?";
        return appendUpdateQuery(endpoint + separator, getConfiguredReleaseChannel());
    }

    /**
     * Yields one or two URLs: the edition endpoint first, then DEFAULT_ENDPOINT. The contains
     * check stops the same URL being fetched twice when the edition uses the default.
     */
    private List<String> buildUpdateEndpoints() {
        List<String> endpoints = new ArrayList<>();
        String preferred = buildUpdateEndpoint();
        if (preferred != null && !preferred.isBlank()) {
            endpoints.add(preferred);
        }

        String legacy = appendUpdateQuery(DEFAULT_ENDPOINT + "?", getConfiguredReleaseChannel());
        if (!endpoints.contains(legacy)) {
            endpoints.add(legacy);
        }
        return endpoints;
    }

    /**
     * Every value is URL-encoded, so a version such as "6.1.0 beta" is sent as "6.1.0+beta".
     */
    private String appendUpdateQuery(String endpointWithSeparator, String channel) {
        return endpointWithSeparator
                + "api=" + urlEncode(UPDATE_API_VERSION)
                + "&product=" + urlEncode(PRODUCT_NAME)
                + "&edition=" + urlEncode(editionSettings.edition())
                + "&channel=" + urlEncode(channel)
                + "&current=" + urlEncode(plugin.getDescription().getVersion().trim());
    }

    /**
     * Only release, beta and alpha are accepted. "Beta " normalizes to "beta", while an unknown
     * value such as "stable" or a missing key falls back to "release".
     */
    private String getConfiguredReleaseChannel() {
        String channel = getString("updates.release-channel", "updates.channel", "release");
        String normalized = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        if (!normalized.equals("release") && !normalized.equals("beta") && !normalized.equals("alpha")) {
            return "release";
        }

        return normalized;
    }

    /**
     * A null value becomes an empty parameter value instead of throwing inside URLEncoder.
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * The body must start with { or [ after trimming. Such a body is accepted whatever the
     * Content-Type header says, while an HTML page starting with < is always rejected.
     */
    private boolean looksLikeJsonResponse(String contentType, String body) {
        String trimmedBody = body == null ? "" : body.trim();
        boolean jsonBody = trimmedBody.startsWith("{") || trimmedBody.startsWith("[");
        boolean jsonContentType = contentType != null && contentType.toLowerCase().contains("json");
        return jsonBody && (jsonContentType || !trimmedBody.startsWith("<"));
    }

    /**
     * Called after every fetch, including failures. A failure therefore sets latestVersion to "",
     * updateAvailable to false and clears pendingUpdate.
     */
    private void updateState(UpdateCheckResult result) {
        this.checked = true;
        this.latestVersion = result.latestVersion;
        this.updateAvailable = result.status == UpdateStatus.UPDATE_AVAILABLE;
        this.latestStatus = result.statusMessage;
        this.pendingUpdate = result.successful && result.status == UpdateStatus.UPDATE_AVAILABLE ? result : null;
    }

    /**
     * Failures log the error text. Up-to-date and development results log nothing, and an
     * available update logs four warning lines.
     */
    private void logStartupResult(UpdateCheckResult result) {
        if (!result.successful) {
            plugin.getLogger().warning(result.statusMessage);
            return;
        }

        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            return;
        }

        // Messages are resolved through the console sender, which takes the non-player branch of
        // resolveUpdateMessage.
        CommandSender console = Bukkit.getConsoleSender();
        plugin.getLogger().warning(applyPlaceholders(resolveUpdateMessage(console, "admin-update-console-available"), "%latest%", result.latestVersion, "%current%", result.currentVersion));
        plugin.getLogger().warning(applyPlaceholders(resolveUpdateMessage(console, "admin-update-console-type-status"), "%type%", result.releaseType, "%status%", displayUpdateStatus(console, result)));
        plugin.getLogger().warning(applyPlaceholders(resolveUpdateMessage(console, "admin-update-console-summary"), "%summary%", result.summary));
        plugin.getLogger().warning(applyPlaceholders(resolveUpdateMessage(console, "admin-update-console-download"), "%url%", firstNonBlank(result.releaseUrl, result.downloadUrl, editionSettings.downloadUrl())));
    }

    /**
     * A null requester is dropped silently, because this path has no log fallback.
     */
    private void sendManualResult(CommandSender requester, UpdateCheckResult result) {
        if (requester == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            requester.sendMessage(resolveUpdateMessage(requester, "admin-update-check-title"));
            sendUpdateResultDetails(requester, result);

            if (result.status == UpdateStatus.UPDATE_AVAILABLE) {
                requester.sendMessage(resolveUpdateMessage(requester, "admin-update-run-prepare"));
            }
        });
    }

    /**
     * Shared by the manual check and the prepare step. A failed result shows only the source
     * edition and the error text.
     */
    private void sendUpdateResultDetails(CommandSender sender, UpdateCheckResult result) {
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-source"), "%edition%", editionSettings.displayName()));

        if (!result.successful) {
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-status-error"), "%status%", result.statusMessage));
            return;
        }

        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-current"), "%version%", result.currentVersion));
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-latest"), "%version%", result.latestVersion));
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-type"), "%type%", result.releaseType));
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-status"), "%status%", displayUpdateStatus(sender, result)));

        // title and summary are never null: trimDisplay returns "" for missing values and failure
        // results pass "".
        if (!result.title.isBlank()) {
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-release-title"), "%title%", result.title));
        }

        if (!result.summary.isBlank()) {
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-summary"), "%summary%", result.summary));
        }

        // Link priority is release page, then download URL, then the edition's default download
        // URL.
        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-download"), "%url%", firstNonBlank(result.releaseUrl, result.downloadUrl, editionSettings.downloadUrl())));
    }

    private void sendNetworkUpdateWarningIfNeeded(CommandSender sender) {
        if (sender == null || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) {
            return;
        }

        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-network-warning-enabled"));
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-network-warning-local-only"));
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-network-warning-each-backend"));
    }

    /**
     * Players get the player-specific lookup from the message manager, and any other sender gets
     * the default lookup.
     */
    private String resolveUpdateMessage(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            return plugin.getMessageManager().getRawMessage(player, key);
        }

        return plugin.getMessageManager().getRawMessage(key);
    }

    /**
     * Replacements come in placeholder/value pairs applied left to right. ("v %version%",
     * "%version%", "6.1") gives "v 6.1", a trailing unpaired element is ignored, and a null value
     * becomes "".
     */
    private String applyPlaceholders(String message, String... replacements) {
        String output = message == null ? "" : message;

        if (replacements == null) {
            return output;
        }

        for (int index = 0; index + 1 < replacements.length; index += 2) {
            output = output.replace(replacements[index], replacements[index + 1] == null ? "" : replacements[index + 1]);
        }

        return output;
    }

    /**
     * For UPDATE_AVAILABLE the statusMessage holds a message key and is resolved. Other successful
     * statuses use fixed keys, and failures show the raw error text.
     */
    private String displayUpdateStatus(CommandSender sender, UpdateCheckResult result) {
        if (result == null) {
            return resolveUpdateMessage(sender, "admin-update-status-not-checked");
        }
        if (!result.successful) {
            return result.statusMessage;
        }
        return switch (result.status) {
            case UP_TO_DATE -> resolveUpdateMessage(sender, "admin-update-status-up-to-date");
            case UPDATE_AVAILABLE -> resolveUpdateMessage(sender, result.statusMessage);
            case DEVELOPMENT_BUILD -> resolveUpdateMessage(sender, "admin-update-status-development");
            case FAILED -> result.statusMessage;
        };
    }

    /**
     * Ends the prepare step. Only a successful result with a newer version that is not yet staged
     * prompts the sender to confirm.
     */
    private void sendUpdatePreparation(CommandSender sender, UpdateCheckResult result) {
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-title"));
        sendUpdateResultDetails(sender, result);

        if (!result.successful) {
            return;
        }

        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-up-to-date"));
            return;
        }

        // Uses the edition's configured staged jar name when looking for an already staged update.
        String alreadyStagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, editionSettings.stagedJarName());
        if (!alreadyStagedVersion.isBlank()) {
            sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-already-staged"), "%version%", alreadyStagedVersion));
            sender.sendMessage(resolveUpdateMessage(sender, "admin-update-restart"));
            return;
        }

        sender.sendMessage(applyPlaceholders(resolveUpdateMessage(sender, "admin-update-download"), "%url%", firstNonBlank(result.releaseUrl, result.downloadUrl, editionSettings.downloadUrl())));
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-run-confirm"));
    }

    /**
     * Returns "" for a blank URL, which confirmUpdate treats as having no direct download. A blank
     * source leaves the URL unchanged.
     */
    private String withSourceParameter(String url, String source) {
        if (url == null || url.isBlank()) {
            return "";
        }

        if (source == null || source.isBlank()) {
            return url;
        }

        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "source=" + URLEncoder.encode(source, StandardCharsets.UTF_8);
    }

    /**
     * Reads plugin.yml inside the staged jar and returns its version only when the name matches
     * and that version is strictly newer than the running one. A missing file, an unreadable jar
     * or an older or equal version all return "", so a leftover old jar counts as not staged.
     */
    private String getAlreadyStagedUpdateVersion(String expectedPluginName, String stagedJarName) {
        File stagedFile = getStagedUpdateFile(stagedJarName);
        if (stagedFile == null || !stagedFile.isFile()) {
            return "";
        }

        try (JarFile jarFile = new JarFile(stagedFile)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                return "";
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);

                if (!containsExpectedPluginName(pluginYmlText, expectedPluginName)) {
                    return "";
                }

                String stagedVersion = extractPluginYmlValue(pluginYmlText, "version");
                if (stagedVersion == null || stagedVersion.isBlank()) {
                    return "";
                }

                return compareVersions(stagedVersion, plugin.getDescription().getVersion()) > 0 ? stagedVersion : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The plugins folder is the parent of this plugin's data folder. With the server's update
     * folder named "update" this resolves to plugins/update/MailboxGUI.jar.
     */
    private File getStagedUpdateFile(String stagedJarName) {
        if (stagedJarName == null || stagedJarName.isBlank()) {
            return null;
        }

        File pluginsFolder = plugin.getDataFolder().getParentFile();
        File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
        return new File(updateFolder, stagedJarName);
    }

    /**
     * Builds an HTTP Basic header from "username:password" with the username trimmed and the
     * password used as stored. For example "user:pass" encodes to "dXNlcjpwYXNz".
     */
    private void applyPremiumUpdateAuth(HttpURLConnection connection) {
        if (connection == null || !editionSettings.edition().equalsIgnoreCase("premium")) {
            return;
        }

        String username = getString("updates.auth.username", "update-checker.auth.username", "");
        String password = getString("updates.auth.password", "update-checker.auth.password", "");

        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            return;
        }

        String token = username.trim() + ":" + password;
        String encoded = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + encoded);
    }

    public boolean isPremiumEdition() {
        return editionSettings.edition().equalsIgnoreCase("premium");
    }

    /**
     * Always false on free builds. On premium both stored values must be non-blank.
     */
    public boolean hasPremiumUpdateCredentials() {
        if (!isPremiumEdition()) {
            return false;
        }

        String username = getString("updates.auth.username", "update-checker.auth.username", "");
        String password = getString("updates.auth.password", "update-checker.auth.password", "");
        return username != null && !username.isBlank() && password != null && !password.isBlank();
    }

    /**
     * Writes only the new config keys. Because getString prefers a key whenever it is present,
     * these values override any old update-checker auth keys from then on. Does nothing on free
     * builds.
     */
    public void setPremiumUpdateCredentials(String username, String password) {
        if (!isPremiumEdition()) {
            return;
        }

        plugin.getConfig().set("updates.auth.username", username == null ? "" : username.trim());
        plugin.getConfig().set("updates.auth.password", password == null ? "" : password);
        plugin.saveConfig();
    }

    /**
     * Stores empty strings rather than removing the keys, so the empty preferred values keep the
     * old auth keys from being read again.
     */
    public void clearPremiumUpdateCredentials() {
        if (!isPremiumEdition()) {
            return;
        }

        plugin.getConfig().set("updates.auth.username", "");
        plugin.getConfig().set("updates.auth.password", "");
        plugin.saveConfig();
    }

    /**
     * Free builds always pass. Premium builds need stored credentials, and on refusal the sender
     * gets two login hint messages.
     */
    private boolean canUsePremiumUpdateSystem(CommandSender sender) {
        if (!isPremiumEdition() || hasPremiumUpdateCredentials()) {
            return true;
        }

        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-premium-login-required"));
        sender.sendMessage(resolveUpdateMessage(sender, "admin-update-premium-login-command"));
        return false;
    }

    /**
     * Downloads to a temporary file named like "MailboxGUI-6.1.0.tmp", checks that it is a
     * MailboxGUI jar newer than the running version, removes any previous staged jar, then renames
     * the temporary file into place. The staged path only changes after validation passes.
     */
    private StageResult stageUpdateJar(String directDownloadUrl, String latestVersion) {
        File tempFile = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(directDownloadUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "MailboxGUI/" + plugin.getDescription().getVersion() + " (" + editionSettings.edition() + ")");
            applyPremiumUpdateAuth(connection);

            // The response code is read before any file is created, so an HTTP error leaves the
            // update folder untouched.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return StageResult.failure("Download returned HTTP " + responseCode + ".");
            }

            File pluginsFolder = plugin.getDataFolder().getParentFile();
            File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
            // mkdirs runs only when the folder is missing. A false result with the folder still
            // absent aborts staging.
            if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                return StageResult.failure("Could not create Bukkit update folder: " + updateFolder.getPath());
            }

            tempFile = new File(updateFolder, PRODUCT_NAME + "-" + latestVersion + ".tmp");
            File stagedFile = new File(updateFolder, editionSettings.stagedJarName());

            // Both streams close when this block ends, so the file is complete and released before
            // JarFile opens it for validation.
            try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                inputStream.transferTo(outputStream);
            }

            // Rejected downloads are deleted. A failed delete is only logged, and the failure
            // result is returned either way.
            if (!looksLikeExpectedPluginJar(tempFile, PRODUCT_NAME)) {
                if (!tempFile.delete()) {
                    plugin.getLogger().warning("Could not delete invalid staged update file: " + tempFile.getPath());
                }
                return StageResult.failure("Downloaded file was not a valid MailboxGUI plugin jar. Check the website direct download URL.");
            }

            // The old staged jar is deleted first, because File.renameTo behaviour toward an
            // existing target depends on the platform.
            if (stagedFile.exists() && !stagedFile.delete()) {
                return StageResult.failure("Could not replace existing staged update jar: " + stagedFile.getPath());
            }

            if (!tempFile.renameTo(stagedFile)) {
                return StageResult.failure("Could not move staged update into place: " + stagedFile.getPath());
            }

            return StageResult.success(stagedFile.getPath());
        } catch (Exception exception) {
            // Any exception after the temporary file was created triggers a best-effort delete so
            // partial downloads do not linger.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("Could not delete failed staged update file: " + tempFile.getPath());
            }
            return StageResult.failure(exception.getMessage());
        }
    }

    /**
     * Checks run cheapest first: at least four bytes, the zip signature, then plugin.yml with a
     * matching name and a version newer than the running one. Any I/O or zip error counts as not a
     * valid jar.
     */
    private boolean looksLikeExpectedPluginJar(File file, String expectedPluginName) {
        if (file == null || !file.isFile() || file.length() < 4) {
            return false;
        }

        // Jar files are zip archives and start with the "PK" signature.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            if (inputStream.read() != 'P' || inputStream.read() != 'K') {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        try (JarFile jarFile = new JarFile(file)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                return false;
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                return containsExpectedPluginName(pluginYmlText, expectedPluginName)
                        && isDownloadedVersionNewer(pluginYmlText);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The name match ignores case, so "mailboxgui" in plugin.yml is accepted for "MailboxGUI".
     */
    private boolean containsExpectedPluginName(String pluginYmlText, String expectedPluginName) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || expectedPluginName == null || expectedPluginName.isBlank()) {
            return false;
        }

        String actualName = extractPluginYmlValue(pluginYmlText, "name");
        return expectedPluginName.equalsIgnoreCase(actualName);
    }

    /**
     * A missing version line yields "", which is rejected. Otherwise the download must compare
     * strictly greater than the running version.
     */
    private boolean isDownloadedVersionNewer(String pluginYmlText) {
        String downloadedVersion = extractPluginYmlValue(pluginYmlText, "version");
        String currentVersion = plugin.getDescription().getVersion();

        if (downloadedVersion == null || downloadedVersion.isBlank()) {
            return false;
        }

        return compareVersions(downloadedVersion, currentVersion) > 0;
    }

    /**
     * A line scan, not a YAML parser. The first line whose trimmed text starts with "key:",
     * ignoring case, wins, and quote characters are stripped. "version: '6.1.0'" returns 6.1.0,
     * and an indented nested key can also match.
     */
    private String extractPluginYmlValue(String pluginYmlText, String key) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String prefix = key + ":";
        for (String line : pluginYmlText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.toLowerCase().startsWith(prefix.toLowerCase())) {
                return trimmed.substring(prefix.length()).trim().replace("\"", "").replace("'", "");
            }
        }

        return "";
    }

    /**
     * A staged jar notice takes priority over the available-update notice. Each call opens the
     * staged jar on the calling thread to read its plugin.yml.
     */
    public void notifyPlayerIfNeeded(Player player) {
        if (player == null) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            return;
        }

        if (!getBoolean("updates.notify-admins-on-join", "update-checker.notify-on-join", true)) {
            return;
        }

        String alreadyStagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, editionSettings.stagedJarName());
        if (!alreadyStagedVersion.isBlank()) {
            if (canReceiveUpdateNotice(player)) {
                player.sendMessage(applyPlaceholders(resolveUpdateMessage(player, "admin-update-already-staged"), "%version%", alreadyStagedVersion));
                player.sendMessage(resolveUpdateMessage(player, "admin-update-restart"));
            }
            return;
        }

        // Depends on state left by the last fetch. Before any check has completed, nothing about
        // new versions is shown.
        if (!checked || !updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }

        if (!canReceiveUpdateNotice(player)) {
            return;
        }

        player.sendMessage(applyPlaceholders(resolveUpdateMessage(player, "admin-update-join-available"), "%version%", latestVersion));
        // latestStatus is the message key stored when an update was found, so it is resolved here
        // instead of printed raw.
        player.sendMessage(applyPlaceholders(resolveUpdateMessage(player, "admin-update-join-current-status"), "%current%", plugin.getDescription().getVersion(), "%status%", resolveUpdateMessage(player, latestStatus)));
        player.sendMessage(resolveUpdateMessage(player, "admin-update-join-run-updatecheck"));
    }

    /**
     * Operators qualify even without the mailboxgui.admin.update.notify permission.
     */
    private boolean canReceiveUpdateNotice(Player player) {
        if (player == null) {
            return false;
        }

        return player.isOp() || player.hasPermission("mailboxgui.admin.update.notify");
    }

    private boolean isUpdateCheckerEnabled() {
        return getBoolean("updates.enabled", "update-checker.enabled", true);
    }

    /**
     * The preferred key wins whenever it exists, and the old key is read only otherwise. The
     * fallback applies when the chosen key is missing or is not a boolean.
     */
    private boolean getBoolean(String preferredPath, String legacyPath, boolean fallback) {
        if (plugin.getConfig().contains(preferredPath)) {
            return plugin.getConfig().getBoolean(preferredPath, fallback);
        }

        return plugin.getConfig().getBoolean(legacyPath, fallback);
    }

    private String getString(String preferredPath, String legacyPath, String fallback) {
        if (plugin.getConfig().contains(preferredPath)) {
            return plugin.getConfig().getString(preferredPath, fallback);
        }

        return plugin.getConfig().getString(legacyPath, fallback);
    }

    /**
     * The try-with-resources closes the given stream, so callers must not reuse it. The bytes are
     * decoded as UTF-8 whatever charset the response declares.
     */
    private String readString(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            stream.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Callers throughout this class treat a positive result as meaning the first version is newer.
     */
    private int compareVersions(String first, String second) {
        return MinecraftServerVersion.compare(first, second);
    }

    /**
     * Returns "" rather than null when nothing qualifies, so results can be called with isBlank
     * safely.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }

        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }

        return "";
    }

    /**
     * Values within the limit are only trimmed. A 300-character summary with limit 220 keeps its
     * first 217 characters, trimmed, plus "...".
     */
    private static String trimDisplay(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }

        return trimmed.substring(0, Math.max(0, maxLength - 3)).trim() + "...";
    }

    /**
     * UPDATE_AVAILABLE is the only status that sets pendingUpdate and triggers the prepare,
     * confirm and join notices.
     */
    private enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        DEVELOPMENT_BUILD,
        FAILED
    }

    /**
     * Per-edition update settings read from a properties file bundled in the jar. Every field
     * except displayName falls back to a default when its property is absent.
     */
    private record EditionUpdateSettings(
            String edition,
            String displayName,
            String updateEndpoint,
            String downloadUrl,
            String releaseUrl,
            String stagedJarName
    ) {

        /**
         * A missing resource yields empty properties, so every value falls back to the
         * free-edition defaults. A load error is logged and the defaults are used as well.
         */
        private static EditionUpdateSettings load(MailboxGUIPlugin plugin) {
            Properties properties = new Properties();

            try (InputStream stream = plugin.getResource("mailboxgui-edition.properties")) {
                if (stream != null) {
                    properties.load(stream);
                }
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not load MailboxGUI edition metadata. Using free update feed defaults: " + exception.getMessage());
            }

            // The edition is lowercased, and any edition other than premium is displayed as Free.
            String edition = sanitizeToken(properties.getProperty("edition"), "free");
            String displayName = edition.equalsIgnoreCase("premium") ? "Premium" : "Free";

            return new EditionUpdateSettings(
                    edition,
                    displayName,
                    firstNonBlank(cleanProperty(properties.getProperty("updateEndpoint")), DEFAULT_ENDPOINT),
                    firstNonBlank(cleanProperty(properties.getProperty("downloadUrl")), DEFAULT_DOWNLOAD_URL),
                    firstNonBlank(cleanProperty(properties.getProperty("releaseUrl")), DEFAULT_RELEASE_URL),
                    firstNonBlank(cleanProperty(properties.getProperty("stagedJarName")), PRODUCT_NAME + ".jar")
            );
        }

        /**
         * Values still holding an unexpanded "${...}" token are treated as missing, so the
         * defaults apply.
         */
        private static String cleanProperty(String value) {
            if (value == null || value.isBlank() || value.contains("${")) {
                return "";
            }

            return value.trim();
        }

        private static String sanitizeToken(String value, String fallback) {
            if (value == null || value.isBlank() || value.contains("${")) {
                return fallback;
            }

            return value.trim().toLowerCase();
        }
    }

    /**
     * failure never carries a blank message, so "%reason%" in chat always has text, and path is ""
     * unless staging succeeded.
     */
    private record StageResult(boolean successful, String message, String path) {

        private static StageResult success(String path) {
            return new StageResult(true, "Success", path);
        }

        private static StageResult failure(String message) {
            return new StageResult(false, message == null || message.isBlank() ? "Unknown failure" : message, "");
        }
    }

    /**
     * Release fields read from one feed response. Edition, channel and API must match this jar
     * before the data is used.
     */
    private static class ReleaseMetadata {

        private final String latestVersion;
        private final String product;
        private final String edition;
        private final String channel;
        private final String updateApi;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private ReleaseMetadata(
                String latestVersion,
                String product,
                String edition,
                String channel,
                String updateApi,
                String releaseType,
                String title,
                String summary,
                String downloadUrl,
                String fileUrl,
                String releaseUrl
        ) {
            this.latestVersion = latestVersion;
            this.product = product;
            this.edition = edition;
            this.channel = channel;
            this.updateApi = updateApi;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * Each field tries its alias keys in order, and the first non-blank string wins.
         * releaseType falls back to the channel, then "release". The download and release URLs
         * fall back to edition settings, then the defaults, while fileUrl stays "" when absent.
         */
        private static ReleaseMetadata fromJson(String json, EditionUpdateSettings settings) {
            // Keys are matched anywhere in the text, nested objects included, so the first
            // "version" string found can supply the latest version when the earlier aliases are
            // missing.
            String latest = firstJsonString(json, "latestVersion", "latest_version", "latest", "version");
            String product = firstJsonString(json, "product", "plugin", "name");
            String edition = firstJsonString(json, "edition");
            String channel = firstJsonString(json, "channel");
            String api = firstJsonString(json, "api", "updateApi", "releaseApi");
            String type = firstJsonString(json, "type", "releaseType");
            String title = firstJsonString(json, "title");
            String summary = firstJsonString(json, "summary");
            String downloadUrl = firstJsonString(json, "downloadUrl");
            String fileUrl = firstJsonString(json, "fileUrl", "jarUrl", "artifactUrl");
            String releaseUrl = firstJsonString(json, "releaseUrl");

            return new ReleaseMetadata(
                    latest,
                    product,
                    edition,
                    channel,
                    api,
                    firstNonBlank(type, channel, "release"),
                    trimDisplay(title, TITLE_MAX_LENGTH),
                    trimDisplay(summary, SUMMARY_MAX_LENGTH),
                    firstNonBlank(downloadUrl, settings.downloadUrl(), DEFAULT_DOWNLOAD_URL),
                    fileUrl,
                    firstNonBlank(releaseUrl, settings.releaseUrl(), DEFAULT_RELEASE_URL)
            );
        }

        /**
         * Passes when either side is blank, so only an explicit, different product name rejects
         * the response.
         */
        private boolean matchesProduct(String expectedProduct) {
            return product == null || product.isBlank() || expectedProduct == null || expectedProduct.isBlank()
                    || product.equalsIgnoreCase(expectedProduct);
        }

        private boolean matchesEdition(String expectedEdition) {
            return matchesRequiredToken(edition, expectedEdition);
        }

        private boolean matchesChannel(String expectedChannel) {
            return matchesRequiredToken(channel, expectedChannel);
        }

        private boolean matchesUpdateApi(String expectedApi) {
            return matchesRequiredToken(updateApi, expectedApi);
        }

        private String displayEdition() {
            return edition == null || edition.isBlank() ? "unknown-edition" : edition;
        }

        private String displayChannel() {
            return channel == null || channel.isBlank() ? "unknown-channel" : channel;
        }

        /**
         * Both values must be non-blank and equal after trimming, ignoring case. A feed without a
         * channel field fails the channel check.
         */
        private static boolean matchesRequiredToken(String actual, String expected) {
            return actual != null && !actual.isBlank() && expected != null && !expected.isBlank()
                    && actual.trim().equalsIgnoreCase(expected.trim());
        }

        /**
         * Returns "" for a blank document or when no alias yields a non-blank string value.
         */
        private static String firstJsonString(String json, String... keys) {
            if (json == null || json.isBlank() || keys == null) {
                return "";
            }

            for (String key : keys) {
                String value = jsonString(json, key);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }

            return "";
        }

        private static String jsonString(String json, String key) {
            // Matches only quoted string values. A numeric field such as "latestVersion": 6 is not
            // found, and escaped quotes inside the value are handled by the \\. alternative.
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");
            Matcher matcher = pattern.matcher(json);

            if (!matcher.find()) {
                return "";
            }

            return unescapeJson(matcher.group(1));
        }

        /**
         * Reverses the common escapes for quote, backslash and slash, and turns newline, carriage
         * return and tab escapes into spaces so chat output stays on one line. Other escapes
         * remain as written.
         */
        private static String unescapeJson(String value) {
            if (value == null || value.isBlank()) {
                return "";
            }

            return value
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\/", "/")
                    .replace("\\n", " ")
                    .replace("\\r", " ")
                    .replace("\\t", " ")
                    .trim();
        }
    }

    /**
     * Immutable outcome of one fetch, shared between the async task and the main thread through
     * pendingUpdate and the scheduler lambdas.
     */
    private static class UpdateCheckResult {

        private final boolean successful;
        private final String currentVersion;
        private final String latestVersion;
        private final UpdateStatus status;
        private final String statusMessage;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private UpdateCheckResult(
                boolean successful,
                String currentVersion,
                String latestVersion,
                UpdateStatus status,
                String statusMessage,
                String releaseType,
                String title,
                String summary,
                String downloadUrl,
                String fileUrl,
                String releaseUrl
        ) {
            this.successful = successful;
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.status = status;
            this.statusMessage = statusMessage;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * The status follows the sign of the comparison. For an available update statusMessage is
         * a message key from classifyUpdate, otherwise it is plain text, and the release type is
         * capitalized, e.g. "beta" becomes "Beta".
         */
        private static UpdateCheckResult success(String currentVersion, ReleaseMetadata metadata, int remoteComparedToCurrent) {
            UpdateStatus status;
            String statusMessage;

            if (remoteComparedToCurrent > 0) {
                status = UpdateStatus.UPDATE_AVAILABLE;
                statusMessage = classifyUpdate(currentVersion, metadata.latestVersion);
            } else if (remoteComparedToCurrent < 0) {
                status = UpdateStatus.DEVELOPMENT_BUILD;
                statusMessage = "Running newer/development build";
            } else {
                status = UpdateStatus.UP_TO_DATE;
                statusMessage = "Up to date";
            }

            return new UpdateCheckResult(
                    true,
                    currentVersion,
                    metadata.latestVersion,
                    status,
                    statusMessage,
                    capitalize(metadata.releaseType),
                    metadata.title,
                    metadata.summary,
                    metadata.downloadUrl,
                    metadata.fileUrl,
                    metadata.releaseUrl
            );
        }

        /**
         * Current and latest versions are "" here, which is what updateState copies into
         * latestVersion after a failed fetch.
         */
        private static UpdateCheckResult failure(String message, EditionUpdateSettings settings) {
            return new UpdateCheckResult(
                    false,
                    "",
                    "",
                    UpdateStatus.FAILED,
                    message == null || message.isBlank() ? "Unknown update check failure" : message,
                    "",
                    "",
                    "",
                    firstNonBlank(settings.downloadUrl(), DEFAULT_DOWNLOAD_URL),
                    "",
                    firstNonBlank(settings.releaseUrl(), DEFAULT_RELEASE_URL)
            );
        }

        /**
         * Compares only major and minor numbers. From 5.4.2, 6.0.0 is major, 5.5.0 is feature and
         * 5.4.3 is maintenance. When the minor does not rise, maintenance is returned even if the
         * difference lies only in a later part.
         */
        private static String classifyUpdate(String currentVersion, String latestVersion) {
            int[] current = parseStaticVersion(currentVersion);
            int[] latest = parseStaticVersion(latestVersion);

            int currentMajor = current.length > 0 ? current[0] : 0;
            int currentMinor = current.length > 1 ? current[1] : 0;

            int latestMajor = latest.length > 0 ? latest[0] : 0;
            int latestMinor = latest.length > 1 ? latest[1] : 0;

            if (latestMajor > currentMajor) {
                return "admin-update-status-major";
            }

            if (latestMinor > currentMinor) {
                return "admin-update-status-feature";
            }

            return "admin-update-status-maintenance";
        }

        /**
         * Everything after the first hyphen is dropped and non-digits are stripped from each dot
         * piece. "6.1.0-SNAPSHOT" gives [6,1,0], "6.x" gives [6,0], and a blank version gives [0].
         */
        private static int[] parseStaticVersion(String version) {
            if (version == null || version.isBlank()) {
                return new int[] {0};
            }

            String cleanVersion = version.trim().split("-", 2)[0];
            String[] pieces = cleanVersion.split("\\.");
            int[] parts = new int[pieces.length];

            for (int i = 0; i < pieces.length; i++) {
                String digits = pieces[i].replaceAll("[^0-9]", "");
                if (digits.isBlank()) {
                    parts[i] = 0;
                    continue;
                }

                try {
                    // Digit runs too large for an int throw here and are stored as 0.
                    parts[i] = Integer.parseInt(digits);
                } catch (NumberFormatException ignored) {
                    parts[i] = 0;
                }
            }

            return parts;
        }

        /**
         * Only the first character is uppercased. "beta" becomes "Beta", and a blank value becomes
         * "Release".
         */
        private static String capitalize(String value) {
            if (value == null || value.isBlank()) {
                return "Release";
            }

            String trimmed = value.trim();
            return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
        }
    }
}
