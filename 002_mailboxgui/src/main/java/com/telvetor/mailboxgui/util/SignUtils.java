/*
 * Locates the blocks that make up a mailbox in the world and writes the text on its sign. The
 * lookups work from either end. From a body block (a classic container or a shelf, as
 * MailboxDesignRegistry classifies materials) they find its sign, and from a sign they find its
 * body. They use a wall sign's facing to pick the block behind it, the block directly above for
 * shelves, and a scan of the six face neighbours for other signs. The update methods read four
 * line formats from the plugin config, swap untouched old bundled defaults for current ones, fill
 * in placeholders and colour codes, then write every line before a single block-state update,
 * which on newer servers is followed by a chunk refresh. All methods are static and keep no state
 * between calls.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;

public final class SignUtils {

    /**
     * These are the line-one texts that identify a bundled config. Both the current and the legacy
     * text count as a default line one when deciding whether to migrate an old sign format.
     */
    private static final String SIGN_LINE_1_DEFAULT = "&6[&lMailbox&r&6]";
    private static final String SIGN_LINE_1_LEGACY_DEFAULT = "&c[&aMailboxGUI&c]";

    private static final String PLAYER_SIGN_LINE_2_DEFAULT = "%player%";

    /**
     * Each *_LEGACY_DEFAULT value is compared against config text to detect an untouched old
     * format. The matching *_DEFAULT value is both the getString fallback and the text written in
     * its place.
     */
    private static final String PLAYER_SIGN_LINE_3_LEGACY_DEFAULT = "&bMailbox &c#&6%number%";
    private static final String PLAYER_SIGN_LINE_3_DEFAULT = "&bPersonal Access";

    private static final String PLAYER_SIGN_LINE_4_LEGACY_DEFAULT = "";
    private static final String PLAYER_SIGN_LINE_4_DEFAULT = "&7Right Click";

    private static final String POST_OFFICE_SIGN_LINE_2_DEFAULT = "%publicmailboxname%";

    private static final String POST_OFFICE_SIGN_LINE_3_LEGACY_DEFAULT = "&6PO Box #%number%";
    private static final String POST_OFFICE_SIGN_LINE_3_DEFAULT = "&6Public Access";

    private static final String POST_OFFICE_SIGN_LINE_4_LEGACY_DEFAULT = "";
    private static final String POST_OFFICE_SIGN_LINE_4_DEFAULT = "&7Right Click";

    private SignUtils() {
    }

    /**
     * Null gives false; the material test itself is left to MailboxDesignRegistry.isRegularSign.
     */
    public static boolean isAnySign(Block block) {
        if (block == null) {
            return false;
        }
        return MailboxDesignRegistry.isRegularSign(block.getType());
    }

    /**
     * Gives the same answer as isMailboxContainerMaterial. Only classic bodies count, so shelf
     * materials return false here.
     */
    public static boolean isMailboxChestMaterial(Material material) {
        return isMailboxContainerMaterial(material);
    }

    public static boolean isMailboxContainerMaterial(Material material) {
        return MailboxDesignRegistry.isSupportedClassicBody(material);
    }

    /**
     * Accepts both classic and shelf bodies, unlike the container-only checks above.
     */
    public static boolean isMailboxBodyMaterial(Material material) {
        return MailboxDesignRegistry.isSupportedClassicBody(material)
                || MailboxDesignRegistry.isSupportedShelfBody(material);
    }

    public static boolean isShelfMailboxMaterial(Material material) {
        return MailboxDesignRegistry.isSupportedShelfBody(material);
    }

    /**
     * Works by enum name suffix, so OAK_FENCE or NETHER_BRICK_FENCE match while OAK_FENCE_GATE
     * does not; null gives false.
     */
    public static boolean isFenceMaterial(Material material) {
        if (material == null) {
            return false;
        }

        String name = material.name();
        return name.endsWith("_FENCE") && !name.endsWith("_FENCE_GATE");
    }

    /**
     * Decides whether a block may serve as a mailbox body. Shelves, and every classic body other
     * than plain CHEST, pass outright; a CHEST passes only as a single chest.
     */
    public static boolean isValidMailboxContainer(Block block) {
        if (block == null || !isMailboxBodyMaterial(block.getType())) {
            return false;
        }

        if (isShelfMailboxMaterial(block.getType())) {
            return true;
        }

        if (block.getType() != Material.CHEST) {
            return true;
        }

        // A chest joined to a neighbour reports a DoubleChest holder and is rejected, as is a
        // CHEST whose state is not a Chest.
        if (block.getState() instanceof Chest chest) {
            return !(chest.getInventory().getHolder() instanceof DoubleChest);
        }

        return false;
    }

    /**
     * Collects signs touching any of the six faces in the fixed order +X, -X, +Y, -Y, +Z, -Z.
     * Callers that take the first match depend on this order. Null input gives an empty list,
     * never null.
     */
    public static List<Block> getAdjacentSigns(Block chestBlock) {
        List<Block> signs = new ArrayList<>();

        if (chestBlock == null) {
            return signs;
        }

        Block[] nearby = {
                chestBlock.getRelative(1, 0, 0),
                chestBlock.getRelative(-1, 0, 0),
                chestBlock.getRelative(0, 1, 0),
                chestBlock.getRelative(0, -1, 0),
                chestBlock.getRelative(0, 0, 1),
                chestBlock.getRelative(0, 0, -1)
        };

        for (Block nearbyBlock : nearby) {
            if (isAnySign(nearbyBlock)) {
                signs.add(nearbyBlock);
            }
        }

        return signs;
    }

    /**
     * Finds the sign belonging to a body in two passes. First, any adjacent wall sign whose back
     * face touches this block wins. Only if none does, and the body has a facing, are non-wall
     * signs considered, each matched by asking which container it would attach to.
     */
    public static Block findAttachedSign(Block chestBlock) {
        if (chestBlock == null) {
            return null;
        }

        List<Block> signs = getAdjacentSigns(chestBlock);

        for (Block signBlock : signs) {
            BlockData data = signBlock.getBlockData();

            if (data instanceof WallSign wallSign) {
                Block attachedTo = signBlock.getRelative(wallSign.getFacing().getOppositeFace());

                if (attachedTo.getLocation().equals(chestBlock.getLocation())) {
                    return signBlock;
                }
            }
        }

        // Bodies without a facing stop after the wall-sign pass.
        if (!(chestBlock.getBlockData() instanceof Directional)) {
            return null;
        }

        for (Block signBlock : signs) {
            BlockData data = signBlock.getBlockData();

            if (data instanceof WallSign) {
                continue;
            }

            // findChestAttachedToSign returns the first container around the sign. So when a
            // standing sign touches two containers, it is credited to whichever comes first in +X,
            // -X, +Y, -Y, +Z, -Z order, and the other container finds no sign here.
            Block attachedChest = findChestAttachedToSign(signBlock);

            if (attachedChest != null && attachedChest.getLocation().equals(chestBlock.getLocation())) {
                return signBlock;
            }
        }

        return null;
    }

    /**
     * Resolves the container a sign belongs to. A wall sign answers only with the block behind it,
     * or null if that block is not a classic body. Any other sign takes the first classic-body
     * neighbour in face order.
     */
    public static Block findChestAttachedToSign(Block signBlock) {
        if (signBlock == null || !isAnySign(signBlock)) {
            return null;
        }

        BlockData data = signBlock.getBlockData();

        if (data instanceof WallSign wallSign) {
            // The facing is reversed to reach the supporting block: a wall sign facing NORTH hangs
            // on the block to its SOUTH.
            Block attachedTo = signBlock.getRelative(wallSign.getFacing().getOppositeFace());

            if (isMailboxChestMaterial(attachedTo.getType())) {
                return attachedTo;
            }

            return null;
        }

        Block[] nearby = {
                signBlock.getRelative(1, 0, 0),
                signBlock.getRelative(-1, 0, 0),
                signBlock.getRelative(0, 1, 0),
                signBlock.getRelative(0, -1, 0),
                signBlock.getRelative(0, 0, 1),
                signBlock.getRelative(0, 0, -1)
        };

        for (Block nearbyBlock : nearby) {
            if (isMailboxChestMaterial(nearbyBlock.getType())) {
                return nearbyBlock;
            }
        }

        return null;
    }

    /**
     * Stricter than findAttachedSign for bodies with a facing. Only the block in front of the body
     * is examined, and it must be a wall sign mounted on this very block. A standing sign there,
     * or a wall sign hung on something else, gives null. Bodies without a facing fall back to
     * findAttachedSign.
     */
    public static Block findFrontAttachedSign(Block chestBlock) {
        if (chestBlock == null || !isMailboxChestMaterial(chestBlock.getType())) {
            return null;
        }

        if (chestBlock.getBlockData() instanceof Directional directional) {
            Block frontBlock = chestBlock.getRelative(directional.getFacing());

            if (!isAnySign(frontBlock)) {
                return null;
            }

            if (frontBlock.getBlockData() instanceof WallSign wallSign) {
                Block attachedTo = frontBlock.getRelative(wallSign.getFacing().getOppositeFace());
                if (!sameBlock(attachedTo, chestBlock)) {
                    return null;
                }

                return frontBlock;
            }

            return null;
        }

        return findAttachedSign(chestBlock);
    }

    /**
     * Shelves look for their sign directly underneath and classic bodies use findAttachedSign; any
     * other material, or null, gives null.
     */
    public static Block findAssociatedMailboxSign(Block mailboxBody) {
        if (mailboxBody == null || !isMailboxBodyMaterial(mailboxBody.getType())) {
            return null;
        }

        if (isShelfMailboxMaterial(mailboxBody.getType())) {
            return findShelfSignBelow(mailboxBody);
        }

        return findAttachedSign(mailboxBody);
    }

    /**
     * Works the inverse way from findAssociatedMailboxSign. The shelf-above check runs first, so a
     * wall sign under a matching shelf resolves to the shelf even if a container also sits behind
     * it. Non-wall signs always give null, since both lookups require a WallSign.
     */
    public static Block findMailboxBodyFromAssociatedSign(Block signBlock) {
        if (signBlock == null || !isAnySign(signBlock)) {
            return null;
        }

        Block shelfBlock = findShelfAboveSign(signBlock);
        if (shelfBlock != null) {
            return shelfBlock;
        }

        return findContainerBehindFrontSign(signBlock);
    }

    /**
     * The sign must be a wall sign directly below. When the shelf has a facing, the sign must face
     * the same way, so a NORTH shelf accepts only a NORTH-facing sign; a shelf without a facing
     * accepts any wall sign.
     */
    public static Block findShelfSignBelow(Block shelfBlock) {
        if (shelfBlock == null || !isShelfMailboxMaterial(shelfBlock.getType())) {
            return null;
        }

        Block signBlock = shelfBlock.getRelative(0, -1, 0);
        if (!isAnySign(signBlock) || !(signBlock.getBlockData() instanceof WallSign wallSign)) {
            return null;
        }

        if (shelfBlock.getBlockData() instanceof Directional shelfDirectional
                && wallSign.getFacing() != shelfDirectional.getFacing()) {
            return null;
        }

        return signBlock;
    }

    /**
     * Mirrors findShelfSignBelow, looking one block up from a wall sign with the same facing rule.
     * A sign–shelf pair found one way is therefore found the other way too.
     */
    public static Block findShelfAboveSign(Block signBlock) {
        if (signBlock == null || !isAnySign(signBlock) || !(signBlock.getBlockData() instanceof WallSign wallSign)) {
            return null;
        }

        Block shelfBlock = signBlock.getRelative(0, 1, 0);
        if (!isShelfMailboxMaterial(shelfBlock.getType())) {
            return null;
        }

        if (shelfBlock.getBlockData() instanceof Directional shelfDirectional
                && wallSign.getFacing() != shelfDirectional.getFacing()) {
            return null;
        }

        return shelfBlock;
    }

    /**
     * Checks only the single block underneath the body; null gives false.
     */
    public static boolean hasFencePostBelow(Block mailboxBody) {
        if (mailboxBody == null) {
            return false;
        }

        return isFenceMaterial(mailboxBody.getRelative(0, -1, 0).getType());
    }

    public static Block findChestBehindFrontSign(Block signBlock) {
        return findContainerBehindFrontSign(signBlock);
    }

    /**
     * Unlike findChestAttachedToSign, there is no neighbour scan here. Only a wall sign counts,
     * and only the block it is mounted on is returned, provided it is a classic body.
     */
    public static Block findContainerBehindFrontSign(Block signBlock) {
        if (signBlock == null || !isAnySign(signBlock) || !(signBlock.getBlockData() instanceof WallSign wallSign)) {
            return null;
        }

        Block attachedTo = signBlock.getRelative(wallSign.getFacing().getOppositeFace());

        if (!isMailboxContainerMaterial(attachedTo.getType())) {
            return null;
        }

        return attachedTo;
    }

    /**
     * Writes a personal mailbox sign and does nothing unless the block's state is a Sign. The four
     * formats come from mailbox.sign-format.line-1 to line-4, falling back to the constants when a
     * key is absent.
     */
    public static void updateMailboxSign(MailboxGUIPlugin plugin, Block signBlock, String playerName, int mailboxNumber) {
        if (signBlock == null || !(signBlock.getState() instanceof Sign sign)) {
            return;
        }

        String line1 = plugin.getConfig().getString("mailbox.sign-format.line-1", SIGN_LINE_1_DEFAULT);
        String line2 = plugin.getConfig().getString("mailbox.sign-format.line-2", PLAYER_SIGN_LINE_2_DEFAULT);
        String line3 = plugin.getConfig().getString("mailbox.sign-format.line-3", PLAYER_SIGN_LINE_3_DEFAULT);
        String line4 = plugin.getConfig().getString("mailbox.sign-format.line-4", PLAYER_SIGN_LINE_4_DEFAULT);

        if (isLegacyDefaultPlayerSignFormat(line1, line2, line3, line4)
                || isPreviousPersonalMailDefault(line1, line2, line3, line4)) {
            line3 = PLAYER_SIGN_LINE_3_DEFAULT;
            line4 = PLAYER_SIGN_LINE_4_DEFAULT;
        }

        // Placeholders are filled before colorize, so the substituted name goes through colorize
        // along with the format text.
        line1 = plugin.getMessageManager().colorize(replacePlaceholders(line1, playerName, mailboxNumber));
        line2 = plugin.getMessageManager().colorize(replacePlaceholders(line2, playerName, mailboxNumber));
        line3 = plugin.getMessageManager().colorize(replacePlaceholders(line3, playerName, mailboxNumber));
        line4 = plugin.getMessageManager().colorize(replacePlaceholders(line4, playerName, mailboxNumber));

        // Lines use indices 0 to 3. All four are set on the state before the single update call
        // below writes them to the world.
        setSignLineForCurrentVersion(plugin, sign, 0, line1);
        setSignLineForCurrentVersion(plugin, sign, 1, line2);
        setSignLineForCurrentVersion(plugin, sign, 2, line3);
        setSignLineForCurrentVersion(plugin, sign, 3, line4);
        updateSignForCurrentVersion(plugin, sign);
    }

    public static void updatePostOfficeMailboxSign(MailboxGUIPlugin plugin, Block signBlock, String postOfficeName, int mailboxNumber) {
        if (signBlock == null || !(signBlock.getState() instanceof Sign sign)) {
            return;
        }

        String line1 = plugin.getConfig().getString("public-mailbox.mailboxes.sign-format.line-1", SIGN_LINE_1_DEFAULT);
        String line2 = plugin.getConfig().getString("public-mailbox.mailboxes.sign-format.line-2", POST_OFFICE_SIGN_LINE_2_DEFAULT);
        String line3 = plugin.getConfig().getString("public-mailbox.mailboxes.sign-format.line-3", POST_OFFICE_SIGN_LINE_3_DEFAULT);
        String line4 = plugin.getConfig().getString("public-mailbox.mailboxes.sign-format.line-4", POST_OFFICE_SIGN_LINE_4_DEFAULT);

        if (isLegacyDefaultPostOfficeSignFormat(line1, line2, line3, line4)) {
            line3 = POST_OFFICE_SIGN_LINE_3_DEFAULT;
            line4 = POST_OFFICE_SIGN_LINE_4_DEFAULT;
        }

        line1 = plugin.getMessageManager().colorize(replacePostOfficePlaceholders(line1, postOfficeName, mailboxNumber));
        line2 = plugin.getMessageManager().colorize(replacePostOfficePlaceholders(line2, postOfficeName, mailboxNumber));
        line3 = plugin.getMessageManager().colorize(replacePostOfficePlaceholders(line3, postOfficeName, mailboxNumber));
        line4 = plugin.getMessageManager().colorize(replacePostOfficePlaceholders(line4, postOfficeName, mailboxNumber));

        setSignLineForCurrentVersion(plugin, sign, 0, line1);
        setSignLineForCurrentVersion(plugin, sign, 1, line2);
        setSignLineForCurrentVersion(plugin, sign, 2, line3);
        setSignLineForCurrentVersion(plugin, sign, 3, line4);
        updateSignForCurrentVersion(plugin, sign);
    }

    /**
     * Blanks all four lines. With no plugin passed, the refresh decision falls back to
     * Bukkit.getServer().
     */
    public static void clearSign(Block signBlock) {
        if (signBlock == null || !(signBlock.getState() instanceof Sign sign)) {
            return;
        }

        setSignLineForCurrentVersion(null, sign, 0, "");
        setSignLineForCurrentVersion(null, sign, 1, "");
        setSignLineForCurrentVersion(null, sign, 2, "");
        setSignLineForCurrentVersion(null, sign, 3, "");
        updateSignForCurrentVersion(null, sign);
    }

    private static boolean isLegacyDefaultPlayerSignFormat(String line1, String line2, String line3, String line4) {
        return isBundledDefaultLineOne(line1)
                && PLAYER_SIGN_LINE_2_DEFAULT.equals(line2)
                && PLAYER_SIGN_LINE_3_LEGACY_DEFAULT.equals(line3)
                && PLAYER_SIGN_LINE_4_LEGACY_DEFAULT.equals(line4);
    }

    private static boolean isPreviousPersonalMailDefault(String line1, String line2, String line3, String line4) {
        return isBundledDefaultLineOne(line1)
                && PLAYER_SIGN_LINE_2_DEFAULT.equals(line2)
                && "&bPersonal Mail".equals(line3)
                && PLAYER_SIGN_LINE_4_DEFAULT.equals(line4);
    }

    private static boolean isLegacyDefaultPostOfficeSignFormat(String line1, String line2, String line3, String line4) {
        return isBundledDefaultLineOne(line1)
                && (POST_OFFICE_SIGN_LINE_2_DEFAULT.equals(line2)
                || "%postofficename%".equals(line2))
                && POST_OFFICE_SIGN_LINE_3_LEGACY_DEFAULT.equals(line3)
                && POST_OFFICE_SIGN_LINE_4_LEGACY_DEFAULT.equals(line4);
    }

    /**
     * Either line-one text counts, so a config that kept the old title is still migrated when its
     * other lines match a bundled format.
     */
    private static boolean isBundledDefaultLineOne(String line1) {
        return SIGN_LINE_1_DEFAULT.equals(line1)
                || SIGN_LINE_1_LEGACY_DEFAULT.equals(line1);
    }

    /**
     * Substitutes %player% with playerName; String.replace swaps every occurrence.
     */
    private static String replacePlaceholders(String input, String playerName, int mailboxNumber) {
        return input.replace("%player%", playerName);
    }

    /**
     * Both the current %publicmailboxname% token and the older %postofficename% spelling become
     * the post office name.
     */
    private static String replacePostOfficePlaceholders(String input, String postOfficeName, int mailboxNumber) {
        return input
                .replace(POST_OFFICE_SIGN_LINE_2_DEFAULT, postOfficeName)
                .replace("%postofficename%", postOfficeName);
    }

    /**
     * Prefers the front side of a two-sided sign and falls back to the single-sided Sign.setLine
     * only when the side API is unavailable.
     */
    private static void setSignLineForCurrentVersion(MailboxGUIPlugin plugin, Sign sign, int lineIndex, String lineText) {
        if (setFrontSideSignLine(sign, lineIndex, lineText)) {
            return;
        }

        sign.setLine(lineIndex, lineText);
    }

    // Uses the sign-side API through reflection when it exists; returns false when it does not.
    private static boolean setFrontSideSignLine(Sign sign, int lineIndex, String lineText) {
        try {
            // Side is looked up through the loader that loaded Sign, without initialising it. The
            // probe therefore succeeds only where the server API provides that class.
            ClassLoader loader = Sign.class.getClassLoader();
            Class<?> sideClass = Class.forName("org.bukkit.block.sign.Side", false, loader);
            Object frontSide = Enum.valueOf(sideClass.asSubclass(Enum.class), "FRONT");
            Method getSideMethod = Sign.class.getMethod("getSide", sideClass);
            Object signSide = getSideMethod.invoke(sign, frontSide);
            if (signSide == null) {
                return false;
            }

            Class<?> signSideClass = Class.forName("org.bukkit.block.sign.SignSide", false, loader);
            Method setLineMethod = signSideClass.getMethod("setLine", int.class, String.class);
            setLineMethod.invoke(signSide, lineIndex, lineText);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * update(true, false) writes the state even if the block type changed, without applying
     * physics. The chunk refresh follows only when that write reports success and the server
     * version calls for it.
     */
    private static void updateSignForCurrentVersion(MailboxGUIPlugin plugin, Sign sign) {
        if (sign.update(true, false) && needsSignRefresh(plugin)) {
            refreshSignChunk(sign);
        }
    }

    /**
     * Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives: x =
     * 37 gives chunk 2, and x = -1 gives chunk -1.
     */
    private static void refreshSignChunk(Sign sign) {
        try {
            Block block = sign.getBlock();
            block.getWorld().refreshChunk(block.getX() >> 4, block.getZ() >> 4);
        } catch (RuntimeException | LinkageError ignored) {
            // The chunk refresh is best-effort; the sign update itself already succeeded.
        }
    }

    /**
     * The plugin's server is preferred; a null plugin, as passed by clearSign, uses the global
     * Bukkit server.
     */
    private static boolean needsSignRefresh(MailboxGUIPlugin plugin) {
        Server server = plugin == null ? Bukkit.getServer() : plugin.getServer();
        return needsSignRefresh(server);
    }

    // A chunk refresh is only done on server versions 26.2 and later.
    static boolean needsSignRefresh(Server server) {
        // The Bukkit version string is parsed first, and the full server version only if that
        // fails. A null server, or two unparseable strings, give false. Examples: 26.1 gives
        // false, while 26.2 and 27.0 give true.
        if (server == null) {
            return false;
        }
        return MinecraftServerVersion.parse(server.getBukkitVersion())
                .or(() -> MinecraftServerVersion.parse(server.getVersion()))
                .map(version -> version.getMajor() > 26
                        || (version.getMajor() == 26 && version.getMinor() >= 2))
                .orElse(false);
    }

    /**
     * Compares worlds by name plus block coordinates rather than by object identity. A null block,
     * or one without a world, never matches.
     */
    private static boolean sameBlock(Block a, Block b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) {
            return false;
        }

        return a.getWorld().getName().equals(b.getWorld().getName())
                && a.getX() == b.getX()
                && a.getY() == b.getY()
                && a.getZ() == b.getZ();
    }
}
