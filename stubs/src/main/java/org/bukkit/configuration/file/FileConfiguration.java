/* Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration section that is read from and written to text files (UTF-8). */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
    }

    /** Writes the whole configuration to the file, creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        String text = saveToString();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    public abstract String saveToString();

    /** Replaces the contents with the file's. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces the contents with everything the reader gives; the reader is not closed. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // Unlike Bukkit, which closes the reader once it has been read, this stub leaves it open.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Values that getters fall back to when this configuration has none at a path. */
    public void setDefaults(ConfigurationSection defaults) {
        setRootDefaults(defaults);
    }
}
