/* Part of the stand-in server (no real server here): saving worlds and player records between runs. */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * What a real server keeps on disk, in plain YAML: each world's blocks (type, facing, sign text,
 * container contents, lid) in {@code <world>/blocks.yml}, and every player's record (name, op,
 * permissions, play times, experience, place, inventory) in {@code players.yml}, with an empty
 * {@code <main world>/playerdata/<uuid>.dat} per player. Dropped items are not kept.
 */
final class WorldStorage {
    private final StandInServer server;
    private final File playersFile;

    WorldStorage(StandInServer server, File serverFolder) {
        this.server = server;
        this.playersFile = new File(serverFolder, "players.yml");
    }

    void save(Collection<World> worlds, Collection<PlayerProfile> profiles) throws IOException {
        for (World world : worlds) {
            saveWorld(world);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // A real server also keeps <main world>/playerdata/<uuid>.dat (NBT) for everyone who joined;
        // plug-ins find past players by these file names. The content here stays empty.
        File playerData = new File(worlds.iterator().next().getWorldFolder(), "playerdata");
        for (PlayerProfile profile : profiles) {
            if (profile.firstPlayed > 0 && (playerData.isDirectory() || playerData.mkdirs())) {
                new File(playerData, profile.uuid + ".dat").createNewFile();
            }
            String path = "players." + profile.uuid;
            yaml.set(path + ".name", profile.name);
            yaml.set(path + ".op", profile.op);
            List<String> permissions = new ArrayList<>();
            profile.permissions.forEach((node, value) -> permissions.add(node + "=" + value));
            yaml.set(path + ".permissions", permissions);
            yaml.set(path + ".first-played", profile.firstPlayed);
            yaml.set(path + ".last-played", profile.lastPlayed);
            yaml.set(path + ".level", profile.level);
            yaml.set(path + ".exp", (double) profile.exp);
            yaml.set(path + ".total-experience", profile.totalExperience);
            yaml.set(path + ".held-slot", profile.heldSlot);
            if (profile.location != null && profile.location.getWorld() != null) {
                Location location = profile.location;
                yaml.set(path + ".location.world", location.getWorld().getName());
                yaml.set(path + ".location.x", location.getX());
                yaml.set(path + ".location.y", location.getY());
                yaml.set(path + ".location.z", location.getZ());
                yaml.set(path + ".location.yaw", (double) location.getYaw());
                yaml.set(path + ".location.pitch", (double) location.getPitch());
            }
            if (profile.inventoryContents != null) {
                for (int slot = 0; slot < profile.inventoryContents.length; slot++) {
                    if (profile.inventoryContents[slot] != null) {
                        yaml.set(path + ".inventory." + slot, profile.inventoryContents[slot]);
                    }
                }
            }
        }
        yaml.save(playersFile);
    }

    void loadPlayers(Map<UUID, PlayerProfile> profiles) {
        if (!playersFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(playersFile);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        for (String key : players.getKeys(false)) {
            ConfigurationSection section = players.getConfigurationSection(key);
            PlayerProfile profile = new PlayerProfile(section.getString("name"), UUID.fromString(key));
            profile.op = section.getBoolean("op");
            for (String entry : section.getStringList("permissions")) {
                int split = entry.lastIndexOf('=');
                profile.permissions.put(entry.substring(0, split), Boolean.parseBoolean(entry.substring(split + 1)));
            }
            profile.firstPlayed = section.getLong("first-played");
            profile.lastPlayed = section.getLong("last-played");
            profile.level = section.getInt("level");
            profile.exp = (float) section.getDouble("exp");
            profile.totalExperience = section.getInt("total-experience");
            profile.heldSlot = section.getInt("held-slot");
            ConfigurationSection location = section.getConfigurationSection("location");
            if (location != null) {
                World world = server.getWorld(location.getString("world"));
                if (world != null) {
                    profile.location = new Location(world, location.getDouble("x"), location.getDouble("y"),
                            location.getDouble("z"), (float) location.getDouble("yaw"), (float) location.getDouble("pitch"));
                }
            }
            ConfigurationSection inventory = section.getConfigurationSection("inventory");
            if (inventory != null) {
                profile.inventoryContents = new ItemStack[41];
                for (String slot : inventory.getKeys(false)) {
                    profile.inventoryContents[Integer.parseInt(slot)] = inventory.getItemStack(slot);
                }
            }
            profiles.put(profile.uuid, profile);
        }
    }

    private void saveWorld(World world) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        world.forEachRecord((x, y, z, record) -> {
            if (record.type.isAir()) {
                return;
            }
            String path = "blocks." + x + "," + y + "," + z;
            yaml.set(path + ".type", record.type.name());
            // Of the block data only facing is kept; a real server saves every block-state
            // property, such as rotation or waterlogged.
            if (record.data instanceof Directional directional) {
                yaml.set(path + ".facing", directional.getFacing().name());
            }
            if (BlockKinds.isSign(record.type)) {
                // Only the line text is kept; a real sign also keeps each side's dye color and
                // glowing state, and whether it is waxed.
                yaml.set(path + ".front", List.of(record.frontLines));
                yaml.set(path + ".back", List.of(record.backLines));
            }
            if (record.inventory != null) {
                Inventory inventory = record.inventory;
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    if (inventory.getItem(slot) != null) {
                        yaml.set(path + ".items." + slot, inventory.getItem(slot));
                    }
                }
            }
            if (record.lidOpen) {
                yaml.set(path + ".open", true);
            }
        });
        File folder = world.getWorldFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        yaml.save(new File(folder, "blocks.yml"));
    }

    /** Puts the saved blocks back; a container's contents go into the block's inventory. */
    void loadWorld(World world) {
        File file = new File(world.getWorldFolder(), "blocks.yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection blocks = yaml.getConfigurationSection("blocks");
        if (blocks == null) {
            return;
        }
        for (String key : blocks.getKeys(false)) {
            String[] parts = key.split(",");
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            ConfigurationSection section = blocks.getConfigurationSection(key);
            Material type = Material.matchMaterial(section.getString("type"));
            if (type == null) {
                continue;
            }
            BlockFace facing = section.getString("facing") == null ? null : BlockFace.valueOf(section.getString("facing"));
            BlockRecord record = new BlockRecord(type, BlockKinds.createData(type, facing));
            List<String> front = section.getStringList("front");
            List<String> back = section.getStringList("back");
            for (int line = 0; line < 4; line++) {
                record.frontLines[line] = line < front.size() ? front.get(line) : "";
                record.backLines[line] = line < back.size() ? back.get(line) : "";
            }
            record.lidOpen = section.getBoolean("open");
            world.setRecord(x, y, z, record);
            ConfigurationSection items = section.getConfigurationSection("items");
            if (items != null) {
                Inventory inventory = ((org.bukkit.block.Container) new org.bukkit.block.Block(world, x, y, z).getState()).getBlockInventory();
                for (String slot : items.getKeys(false)) {
                    inventory.setItem(Integer.parseInt(slot), items.getItemStack(slot));
                }
            }
        }
    }
}
