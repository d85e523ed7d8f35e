/*
 * Checks whether a saved physical mailbox still stands in the world and returns LOADED or the
 * first failing MailboxPhysicalStatus. Both check overloads pass the stored coordinates to
 * checkStoredMailbox and differ only in requireFrontSign, which is true for post office mailboxes
 * and false for player mailboxes. The checks run in order: stored world names, loaded worlds, same
 * world, chunks, chest block, single container, sign block, and finally the link between sign and
 * chest. Unloaded chunks are loaded without generating them, so a check can load chunks as a side
 * effect.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PostOfficeMailbox;
import com.telvetor.mailboxgui.util.SignUtils;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class MailboxPhysicalStatusDetector {
    private MailboxPhysicalStatusDetector() {
    }

    public static MailboxPhysicalStatus check(MailboxData.PhysicalMailbox mailbox) {
        if (mailbox == null) return MailboxPhysicalStatus.MISSING_STORED_LOCATION;
        return checkStoredMailbox(mailbox.getChestWorldName(), mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ(),
                mailbox.getSignWorldName(), mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ(), false);
    }

    public static MailboxPhysicalStatus check(PostOfficeMailbox mailbox) {
        if (mailbox == null) return MailboxPhysicalStatus.MISSING_STORED_LOCATION;
        return checkStoredMailbox(mailbox.getChestWorldName(), mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ(),
                mailbox.getSignWorldName(), mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ(), true);
    }

    private static MailboxPhysicalStatus checkStoredMailbox(String chestWorldName, int chestX, int chestY, int chestZ,
                                                            String signWorldName, int signX, int signY, int signZ,
                                                            boolean requireFrontSign) {
        if (isBlank(chestWorldName) || isBlank(signWorldName)) return MailboxPhysicalStatus.MISSING_STORED_LOCATION;
        World chestWorld = Bukkit.getWorld(chestWorldName);
        World signWorld = Bukkit.getWorld(signWorldName);
        if (chestWorld == null || signWorld == null) return MailboxPhysicalStatus.WORLD_UNLOADED;
        // A chest and sign in different worlds are reported as an unattached sign.
        if (!chestWorld.getName().equals(signWorld.getName())) return MailboxPhysicalStatus.SIGN_NOT_ATTACHED;
        // loadChunk with generate set to false fails for chunks never generated, and that case is
        // reported as CHUNK_UNLOADED.
        if (!ensureChunkLoaded(chestWorld, chestX, chestZ) || !ensureChunkLoaded(signWorld, signX, signZ)) {
            return MailboxPhysicalStatus.CHUNK_UNLOADED;
        }

        Block chestBlock = chestWorld.getBlockAt(chestX, chestY, chestZ);
        if (!SignUtils.isMailboxBodyMaterial(chestBlock.getType())) return MailboxPhysicalStatus.CHEST_MISSING;
        if (!SignUtils.isValidMailboxContainer(chestBlock)) return MailboxPhysicalStatus.CHEST_DOUBLE;

        Block signBlock = signWorld.getBlockAt(signX, signY, signZ);
        if (!SignUtils.isAnySign(signBlock)) return MailboxPhysicalStatus.SIGN_MISSING;

        // When no associated mailbox sign is found, player mailboxes also accept any sign attached
        // to the chest; post office mailboxes need the associated one.
        Block attachedSign = SignUtils.findAssociatedMailboxSign(chestBlock);
        if (attachedSign == null && !requireFrontSign) {
            attachedSign = SignUtils.findAttachedSign(chestBlock);
        }

        // Loaded when the sign found on the chest is the saved sign, or when the saved sign can be
        // linked back to the chest from its own side.
        if ((attachedSign != null && sameBlock(attachedSign, signBlock)) || isSavedSignCompatible(chestBlock, signBlock, requireFrontSign)) {
            return MailboxPhysicalStatus.LOADED;
        }
        return MailboxPhysicalStatus.SIGN_NOT_ATTACHED;
    }

    private static boolean isSavedSignCompatible(Block chestBlock, Block signBlock, boolean requireFrontSign) {
        if (chestBlock == null || signBlock == null) return false;
        // Tried in order: the body found from the sign's association, then, for player mailboxes
        // only, the chest the sign hangs on.
        if (sameBlock(SignUtils.findMailboxBodyFromAssociatedSign(signBlock), chestBlock)) return true;
        if (!requireFrontSign && sameBlock(SignUtils.findChestAttachedToSign(signBlock), chestBlock)) return true;
        // Fallback: unless a front sign is required, accept a sign placed directly next to the saved chest.
        return !requireFrontSign && areAdjacent(chestBlock, signBlock);
    }

    /**
     * A Manhattan distance of 1 means a shared face only; a diagonal neighbour at offset (1,0,1)
     * gives 2 and fails.
     */
    private static boolean areAdjacent(Block a, Block b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        if (!a.getWorld().getName().equals(b.getWorld().getName())) return false;
        int dx = Math.abs(a.getX() - b.getX());
        int dy = Math.abs(a.getY() - b.getY());
        int dz = Math.abs(a.getZ() - b.getZ());
        return dx + dy + dz == 1;
    }

    private static boolean ensureChunkLoaded(World world, int blockX, int blockZ) {
        // An arithmetic shift by 4 divides by 16 rounding down, so block -1 lies in chunk -1 and
        // block 15 in chunk 0.
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        if (world.isChunkLoaded(chunkX, chunkZ)) return true;
        return world.loadChunk(chunkX, chunkZ, false);
    }

    /**
     * Compares world name and coordinates rather than Block identity, so two Block objects for the
     * same position match.
     */
    private static boolean sameBlock(Block a, Block b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        return a.getWorld().getName().equals(b.getWorld().getName())
                && a.getX() == b.getX()
                && a.getY() == b.getY()
                && a.getZ() == b.getZ();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
