/* Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML through SnakeYAML: block style, two-space indent,
 * unicode kept, comments kept per key, items stored as maps tagged with {@code ==}.
 */
public class YamlConfiguration extends FileConfiguration {
    /** The key that marks a map as a serialized object, and the class name used for items. */
    private static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = ItemStack.class.getName();

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copiesDefaults() {
        return options.copyDefaults();
    }

    /** Reads a file; a missing or unreadable file gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A file that is not there yet is simply empty.
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    /** Reads everything from the reader; unreadable text gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options.parseComments());
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        ItemConstructor constructor = new ItemConstructor(loaderOptions);
        Yaml yaml = new Yaml(constructor, new Representer(new DumperOptions()), new DumperOptions(), loaderOptions);

        Node rootNode;
        Object data = null;
        try {
            rootNode = yaml.compose(new StringReader(contents));
            if (rootNode != null && !(rootNode instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            // A document of comments only composes to an empty mapping with nothing to construct.
            if (rootNode != null && !((MappingNode) rootNode).getValue().isEmpty()) {
                data = constructor.constructAll(rootNode);
            }
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }

        clearEntries();
        options.setHeader(List.of());
        options.setFooter(List.of());
        if (rootNode == null) {
            return;
        }
        MappingNode mapping = (MappingNode) rootNode;
        if (!(data instanceof Map<?, ?> values)) {
            // Comments with no keys: they are all header.
            List<String> lines = new ArrayList<>(comments(mapping.getBlockComments()));
            lines.addAll(comments(mapping.getEndComments()));
            options.setHeader(lines);
            return;
        }
        fillValues(this, values);
        fillComments(this, mapping);

        // The comment block before the first blank line at the top of the file is the header.
        NodeTuple first = mapping.getValue().get(0);
        List<String> firstComments = comments(first.getKeyNode().getBlockComments());
        int blank = firstComments.indexOf(null);
        if (blank > 0) {
            options.setHeader(firstComments.subList(0, blank));
            String firstKey = keyOf(first.getKeyNode());
            if (firstKey != null) {
                setComments(firstKey, firstComments.subList(blank + 1, firstComments.size()));
            }
        }
        options.setFooter(comments(mapping.getEndComments()));
    }

    /** Copies values into the section; maps become sections and null values are left out. */
    private static void fillValues(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> map) {
                fillValues(section.createSection(key), map);
            } else if (value != null) {
                section.set(key, value);
            }
        }
    }

    /** Copies the comments above and beside each key of the mapping onto the section's keys. */
    private static void fillComments(ConfigurationSection section, MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            String key = keyOf(tuple.getKeyNode());
            if (key == null || key.indexOf('.') >= 0 || !section.contains(key, true)) {
                continue;
            }
            Node valueNode = tuple.getValueNode();
            section.setComments(key, comments(tuple.getKeyNode().getBlockComments()));
            List<String> inline = new ArrayList<>(comments(tuple.getKeyNode().getInLineComments()));
            inline.addAll(comments(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
            if (valueNode instanceof MappingNode childNode && section.get(key) instanceof ConfigurationSection child) {
                fillComments(child, childNode);
            }
        }
    }

    private static String keyOf(Node keyNode) {
        return keyNode instanceof ScalarNode scalar ? scalar.getValue() : null;
    }

    /** Comment lines as text: blank lines become null, and the one space after '#' is dropped. */
    private static List<String> comments(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines == null) {
            return result;
        }
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                result.add(null);
            } else {
                String value = line.getValue();
                result.add(value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return result;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return result;
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        // The indent is fixed at two here, while Bukkit takes it from options().indent() and the
        // line width from options().width(). This stub's options have neither setting.
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        // Comments are always written here, while Bukkit writes them only when
        // options().parseComments() is true.
        dumperOptions.setProcessComments(true);
        ItemRepresenter representer = new ItemRepresenter(dumperOptions);
        LoaderOptions loaderOptions = new LoaderOptions();
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), representer, dumperOptions, loaderOptions);

        MappingNode root = sectionNode(this, representer);
        List<String> header = options.getHeader();
        List<String> footer = options.getFooter();
        if (root.getValue().isEmpty()) {
            StringBuilder text = new StringBuilder();
            appendCommentText(text, header);
            if (!header.isEmpty() && !footer.isEmpty()) {
                text.append('\n');
            }
            appendCommentText(text, footer);
            return text.toString();
        }
        if (!header.isEmpty()) {
            Node firstKey = root.getValue().get(0).getKeyNode();
            List<CommentLine> lines = commentLines(header, CommentType.BLOCK);
            lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            lines.addAll(firstKey.getBlockComments());
            firstKey.setBlockComments(lines);
        }
        root.setEndComments(commentLines(footer, CommentType.BLOCK));
        StringWriter writer = new StringWriter();
        yaml.serialize(root, writer);
        return writer.toString();
    }

    private static void appendCommentText(StringBuilder text, List<String> lines) {
        for (String line : lines) {
            text.append(line == null ? "" : line.isEmpty() ? "#" : "# " + line).append('\n');
        }
    }

    private static MappingNode sectionNode(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value == null) {
                continue;
            }
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? sectionNode(child, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof ScalarNode) {
                valueNode.setInLineComments(inline);
            } else {
                keyNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Builds plain maps, lists and scalars, and turns maps tagged as items back into items. */
    private static final class ItemConstructor extends SafeConstructor {
        private ItemConstructor(LoaderOptions options) {
            super(options);
            this.yamlConstructors.put(Tag.MAP, new ConstructTaggedMap());
        }

        private Object constructAll(Node node) {
            return constructDocument(node);
        }

        private final class ConstructTaggedMap extends ConstructYamlMap {
            @Override
            public Object construct(Node node) {
                if (node.isTwoStepsConstruction()) {
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                }
                Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                if (!raw.containsKey(TYPE_KEY)) {
                    return raw;
                }
                Map<String, Object> typed = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : raw.entrySet()) {
                    typed.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                String type = String.valueOf(typed.remove(TYPE_KEY));
                // Only the item class is accepted after the == key here. Bukkit resolves the type
                // through ConfigurationSerialization, so any registered serializable class or
                // alias loads there, where this stub throws.
                if (!ITEM_TYPE.equals(type)) {
                    throw new YAMLException("Could not deserialize object of unknown type " + type);
                }
                try {
                    return ItemStack.deserialize(typed);
                } catch (RuntimeException unreadable) {
                    // Like the server: an item that cannot be read is left as null.
                    return null;
                }
            }

            @Override
            public void construct2ndStep(Node node, Object object) {
                throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
            }
        }
    }

    /** Writes items as maps tagged with their class name, and nested sections as maps. */
    private static final class ItemRepresenter extends Representer {
        private ItemRepresenter(DumperOptions options) {
            super(options);
            // Only items are written in the tagged == form here, while Bukkit's representer writes
            // every ConfigurationSerializable value that way.
            this.multiRepresenters.put(ItemStack.class, data -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(TYPE_KEY, ITEM_TYPE);
                map.putAll(((ItemStack) data).serialize());
                return representMapping(Tag.MAP, map, DumperOptions.FlowStyle.AUTO);
            });
            this.multiRepresenters.put(ConfigurationSection.class, data ->
                    representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.AUTO));
        }
    }
}
