/* Stand-in for the Bukkit API type org.bukkit.block.Sign, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

import standin.BlockRecord;

/** A snapshot of a sign's text, front and back; update() writes it to the block. */
public class Sign extends BlockState {
    private final String[] front = {"", "", "", ""};
    private final String[] back = {"", "", "", ""};

    public Sign(Block block, Material type) {
        super(block, type);
        BlockRecord record = block == null ? null : block.getWorld().getRecord(block.getX(), block.getY(), block.getZ());
        if (record != null) {
            System.arraycopy(record.frontLines, 0, front, 0, 4);
            System.arraycopy(record.backLines, 0, back, 0, 4);
        }
    }

    /** The front side's line (the older single-sided API). */
    public String getLine(int index) {
        return front[index];
    }

    public void setLine(int index, String line) {
        front[index] = line == null ? "" : line;
    }

    public SignSide getSide(Side side) {
        return new LinesSide(side == Side.BACK ? back : front);
    }

    @Override
    protected void writeTo(BlockRecord record) {
        System.arraycopy(front, 0, record.frontLines, 0, 4);
        System.arraycopy(back, 0, record.backLines, 0, 4);
    }

    /** One side's lines inside this snapshot. */
    private static final class LinesSide implements SignSide {
        private final String[] lines;

        private LinesSide(String[] lines) {
            this.lines = lines;
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }
    }
}
