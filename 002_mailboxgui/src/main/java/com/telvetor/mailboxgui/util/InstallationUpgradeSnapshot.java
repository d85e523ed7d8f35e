/*
 * Takes a one-time zip rollback archive of a plugin data directory before a new installation
 * identifier is marked installed, and records that upgrade as pending until it is committed.
 * `prepare` rejects symbolic links and reads the installed marker. It then returns at once, or
 * checks an existing pending archive entry by entry, or writes a new archive and a pending record.
 * `commit` writes the installed marker and deletes the pending record, so callers run `prepare`
 * before the upgrade and `commit` after it succeeds. Every state file is written to a `.tmp`
 * sibling and then moved into place.
 */
package com.telvetor.mailboxgui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class InstallationUpgradeSnapshot {
    private final Path root;
    private final String installation;

    private InstallationUpgradeSnapshot(Path root, String installation) {
        this.root = root;
        this.installation = installation;
    }

    public static InstallationUpgradeSnapshot prepare(Path directory, String installation) throws IOException {
        Path root = directory.toAbsolutePath().normalize();
        // Checking the root and both backup directories for links keeps the archive and the state
        // files from being written through a linked directory.
        if (Files.isSymbolicLink(root)) throw new IOException("Plugin data directory is a symbolic link.");
        if (Files.isSymbolicLink(root.resolve("backups"))
                || Files.isSymbolicLink(root.resolve("backups/installation-upgrades"))) {
            throw new IOException("Installation backup directory is a symbolic link.");
        }
        Path marker = root.resolve(".installation.properties");
        Properties previous = new Properties();
        if (Files.exists(marker)) {
            previous = readProperties(marker);
        }
        InstallationUpgradeSnapshot snapshot = new InstallationUpgradeSnapshot(root, installation);
        // A marker whose installed value equals this identifier means the upgrade was already
        // committed, so no archive is made; for example, marker installed=X with installation X
        // returns here.
        if (installation.equals(previous.getProperty("installed"))) return snapshot;
        // A root that does not exist yet, as on a first install, has nothing to back up.
        if (!Files.isDirectory(root)) return snapshot;

        Path pending = root.resolve(".installation-upgrade-pending.properties");
        Properties state = new Properties();
        if (Files.exists(pending)) {
            state = readProperties(pending);
            // The recorded backup path is resolved against root and normalized so any `..`
            // segments collapse before the `startsWith` containment test below.
            Path priorBackup = root.resolve(state.getProperty("backup", "")).normalize();
            // A pending upgrade to a different target stops this one instead of replacing its
            // rollback point.
            if (!installation.equals(state.getProperty("target"))) {
                throw new IOException("An unfinished installation upgrade targets a different edition/version; restore or finish that upgrade first.");
            }
            if (!priorBackup.startsWith(root) || !Files.isRegularFile(priorBackup, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The pending installation upgrade backup is missing or outside the plugin directory.");
            }
            // Reading every entry in full recomputes its CRC-32 and compares it with the stored
            // value, so a truncated or altered archive is rejected before the upgrade resumes.
            try (ZipFile archive = new ZipFile(priorBackup.toFile())) {
                if (archive.getEntry("INSTALLATION-UPGRADE-RESTORE-NOTES.txt") == null) {
                    throw new IOException("The pending installation upgrade backup is incomplete.");
                }
                for (ZipEntry entry : archive.stream().filter(e -> !e.isDirectory()).toList()) {
                    CRC32 checksum = new CRC32(); byte[] buffer = new byte[8192];
                    try (InputStream input = archive.getInputStream(entry)) {
                        for (int count; (count = input.read(buffer)) >= 0; ) checksum.update(buffer, 0, count);
                    }
                    if (checksum.getValue() != entry.getCrc()) throw new IOException("Installation backup checksum mismatch: " + entry.getName());
                }
            }
            return snapshot; // Resume the same target/backup; never replace the first rollback point.
        }
        try (Stream<Path> entries = Files.list(root)) {
            // The negated `noneMatch` returns when every entry name starts with `.installation`,
            // or when the directory is empty; a root holding only `.installation.properties` gets
            // no archive.
            if (entries.noneMatch(p -> !p.getFileName().toString().startsWith(".installation"))) return snapshot;
        }

        Path backups = root.resolve("backups/installation-upgrades");
        Files.createDirectories(backups);
        // A random UUID name keeps earlier archives intact. `CREATE_NEW` on the temporary file
        // fails rather than overwrite a leftover one.
        Path backup = backups.resolve(UUID.randomUUID() + ".zip");
        Path temporary = backup.resolveSibling(backup.getFileName() + ".tmp");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW))) {
            try (Stream<Path> files = Files.walk(root)) {
                // Only regular files that are not links are archived, and the walk itself does not
                // follow links.
                for (Path source : files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    Path relative = root.relativize(source);
                    boolean backupPath = false;
                    // Any path component named `backups` or `backup`, in any case, excludes the
                    // file, which keeps earlier archives out of this one; for example,
                    // `Backup/config.yml` is skipped.
                    for (Path component : relative) {
                        if (component.toString().equalsIgnoreCase("backups") || component.toString().equalsIgnoreCase("backup")) backupPath = true;
                    }
                    if (backupPath || relative.toString().startsWith(".installation")) continue;
                    // Zip entry names need forward slashes, so Windows separators are converted.
                    output.putNextEntry(new ZipEntry(relative.toString().replace('\\', '/')));
                    Files.copy(source, output);
                    output.closeEntry();
                }
            }
            // Resuming a pending upgrade requires this notes entry, so an archive without it
            // counts as incomplete.
            output.putNextEntry(new ZipEntry("INSTALLATION-UPGRADE-RESTORE-NOTES.txt"));
            output.write(("Created before upgrade to " + installation
                    + ".\nStop the server before restoring files and install the matching previous jar.\n"
                    + "This snapshot contains local configuration, languages, YAML, and SQLite files only.\n"
                    + "MySQL/MariaDB requires a separate database backup before enabling network mode or changing storage.\n"
                    + "Do not restore old data over newer mail without accounting for mail delivered since this snapshot.\n"
                    + "Keep this archive private: configuration may contain credentials.\n").getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
        }
        // The archive gets its final name only after the zip stream is closed. The pending record
        // is written after that move, so a failure between the two leaves an orphan archive, and
        // the next `prepare` makes a fresh one.
        move(temporary, backup);
        // Record the pending target and its rollback archive.
        state.setProperty("target", installation);
        // The path is stored relative to root because resumption resolves it against root again.
        state.setProperty("backup", root.relativize(backup).toString());
        writeProperties(pending, state);
        return snapshot;
    }

    /** Marks the target as installed and clears the pending upgrade state. */
    public void commit() throws IOException {
        // The directory may not exist, since `prepare` returns early for a missing root. The
        // marker is written before the pending file is deleted; if the deletion fails, the next
        // `prepare` sees the installed marker and returns before reading it.
        Files.createDirectories(root);
        Properties state = new Properties();
        state.setProperty("installed", installation);
        writeProperties(root.resolve(".installation.properties"), state);
        Files.deleteIfExists(root.resolve(".installation-upgrade-pending.properties"));
    }

    private static void writeProperties(Path destination, Properties properties) throws IOException {
        // Writing a temporary sibling and then moving it means readers see either the old content
        // or the new content, never a half-written file.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Installation upgrade safety state");
        }
        move(temporary, destination);
    }

    private static Properties readProperties(Path path) throws IOException {
        Properties result = new Properties();
        try (InputStream input = Files.newInputStream(path)) { result.load(input); }
        catch (IllegalArgumentException invalid) { throw new IOException("Invalid installation state: " + path.getFileName(), invalid); }
        return result;
    }

    private static void move(Path source, Path destination) throws IOException {
        // An atomic replace is tried first. Filesystems that cannot do it fall back to a plain
        // replacing move.
        try { Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING); }
    }
}
