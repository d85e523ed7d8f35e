/*
 * Checks that a jar file is the expected build of this plugin. matches opens the jar and requires
 * both the plugin.yml descriptor and the edition properties entry, then compares the edition. It
 * then parses the descriptor and checks the name, the version and that the declared main class
 * exists inside the jar. Any failure along the way, including I/O or parse errors, returns false.
 */
package com.telvetor.mailboxgui.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public final class UpdateArtifactValidator {
    /**
     * Sets an upper bound of 65536 bytes on plugin.yml.
     */
    private static final int MAX_DESCRIPTOR_BYTES = 64 * 1024;
    private UpdateArtifactValidator() {}

    public static boolean matches(File file, String pluginName, String version, String edition) {
        if (file == null || !file.isFile()) return false;
        try (JarFile jar = new JarFile(file)) {
            JarEntry descriptor = jar.getJarEntry("plugin.yml");
            JarEntry metadata = jar.getJarEntry("mailboxgui-edition.properties");
            if (descriptor == null || metadata == null) return false;
            Properties properties = new Properties();
            try (InputStream input = jar.getInputStream(metadata)) {
                properties.load(input);
            }
            // The edition is compared ignoring case. Null arguments throw inside the try and end
            // as false.
            if (!edition.equalsIgnoreCase(properties.getProperty("edition", ""))) return false;

            // Duplicate keys make the load fail rather than letting a later name or version
            // override an earlier one. SafeConstructor limits the result to plain maps, lists and
            // scalars.
            LoaderOptions options = new LoaderOptions();
            options.setAllowDuplicateKeys(false);
            DumperOptions dumperOptions = new DumperOptions();
            Object parsed;
            try (InputStream input = jar.getInputStream(descriptor)) {
                // Reading one byte past the limit tells an exactly 64 KiB file, which is accepted,
                // from a larger one, which is rejected, without reading the whole entry.
                byte[] bytes = input.readNBytes(MAX_DESCRIPTOR_BYTES + 1);
                if (bytes.length > MAX_DESCRIPTOR_BYTES) return false;
                parsed = new Yaml(new SafeConstructor(options),
                        new Representer(dumperOptions), dumperOptions, options)
                        .load(new String(bytes, StandardCharsets.UTF_8));
            }
            if (!(parsed instanceof Map<?, ?> data)) return false;
            // name must be an equal String, while version goes through String.valueOf, so an
            // unquoted version: 2 loaded as an Integer still matches "2".
            if (!pluginName.equals(data.get("name"))
                    || !version.equals(String.valueOf(data.get("version")))) return false;
            Object main = data.get("main");
            // The main class name maps to its entry path, for example a.b.Main to a/b/Main.class.
            return main instanceof String name
                    && jar.getJarEntry(name.replace('.', '/') + ".class") != null;
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }
}
