package app.menu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of Xbox 360 STFS packages (CON, LIVE, PIRS) held in memory. Data blocks are 4 KiB; a
 * level-0 hash table stands before every 0xAA data blocks and a level-1 table after the first
 * 0xAA, each one block long, or two (two copies) when bit 0 of the block separation is clear.
 */
public final class XboxPackage {
    private static final int BLOCKS_PER_TABLE = 0xAA;

    public final byte[] data;
    public final long titleId;
    public final String displayName;
    public final List<PackageFile> entries = new ArrayList<>();

    /** 0 when each hash table is stored once, 1 when twice. */
    private final int shift;
    private final int blockSeparation;
    private final int allocatedBlocks;
    /** Header size rounded up to a block: where the first hash table starts. */
    private final long firstTable;

    public static boolean isPackage(byte[] data) {
        if (data == null || data.length < 4) return false;
        String magic = new String(data, 0, 4, StandardCharsets.US_ASCII);
        return magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
    }

    public XboxPackage(byte[] data) throws IOException {
        if (!isPackage(data)) throw new IOException("not an Xbox 360 package");
        this.data = data;
        checkRange(0x411, 0x80);
        titleId = beInt(0x360, 4);
        firstTable = (beInt(0x340, 4) + 0xFFF) & ~0xFFFL;
        // The volume descriptor at 0x379: block separation, file table block count and block
        // number (little endian), then the allocated block count (big endian).
        blockSeparation = data[0x37B] & 0xFF;
        shift = (blockSeparation & 1) == 1 ? 0 : 1;
        int tableBlocks = (int) leInt(0x37C, 2);
        int block = (int) leInt(0x37E, 3);
        allocatedBlocks = (int) beInt(0x395, 4);
        StringBuilder name = new StringBuilder();
        for (int i = 0x411; i < 0x411 + 0x80; i += 2) {
            char c = (char) beInt(i, 2);
            if (c == 0) break;
            name.append(c);
        }
        displayName = name.toString();

        // Each file table block holds 64 entries of 0x40 bytes; an empty name ends the table.
        for (int t = 0; t < tableBlocks; t++) {
            long offset = blockOffset(block);
            checkRange(offset, 0x1000);
            for (int e = 0; e < 64; e++) {
                int at = (int) offset + e * 0x40;
                int nameLength = data[at + 0x28] & 0x3F;
                if (nameLength == 0) return;
                PackageFile file = new PackageFile();
                file.name = new String(data, at, Math.min(nameLength, 0x28), StandardCharsets.US_ASCII);
                file.contiguous = (data[at + 0x28] & 0x40) != 0;
                file.isDirectory = (data[at + 0x28] & 0x80) != 0;
                file.startBlock = (int) leInt(at + 0x2F, 3);
                int parent = (int) beInt(at + 0x32, 2);
                file.parentIndex = parent == 0xFFFF ? -1 : parent;
                file.size = (int) beInt(at + 0x34, 4);
                entries.add(file);
            }
            block = nextBlock(block);
        }
    }

    /** Byte offset of data block number block, past the hash tables that stand before it. */
    public long blockOffset(int block) {
        long tables = (long) (block / BLOCKS_PER_TABLE + 1) << shift;
        if (block >= BLOCKS_PER_TABLE) tables += 1 << shift;
        return firstTable + ((tables + block) << 12);
    }

    /** The next block of a file's chain, from the block's entry in its level-0 hash table. */
    public int nextBlock(int block) throws IOException {
        if (block < 0) throw new IOException("broken Xbox 360 package: bad block " + block);
        int group = block / BLOCKS_PER_TABLE;
        long level0 = group == 0 ? 0 : (long) group * (BLOCKS_PER_TABLE + (1 << shift)) + (1 << shift);
        long table = firstTable + (level0 << 12);
        if (shift == 1) {
            // Of the two copies, the active one is named by the level-1 entry, or by the block
            // separation when the level-0 table is the top one.
            boolean second = (blockSeparation & 2) != 0;
            if (allocatedBlocks > BLOCKS_PER_TABLE) {
                long level1 = firstTable + ((long) (BLOCKS_PER_TABLE + (1 << shift)) << 12) + (second ? 0x1000 : 0);
                long status = level1 + group * 0x18L + 0x14;
                checkRange(status, 1);
                second = (data[(int) status] & 0x40) != 0;
            }
            if (second) table += 0x1000;
        }
        long entry = table + (block % BLOCKS_PER_TABLE) * 0x18L;
        checkRange(entry, 0x18);
        return (int) beInt((int) entry + 0x15, 3);
    }

    public void checkRange(long offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IOException("broken Xbox 360 package: offset " + offset + " is outside the file");
        }
    }

    private long beInt(int at, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) value = (value << 8) | (data[at + i] & 0xFF);
        return value;
    }

    private long leInt(int at, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | (data[at + i] & 0xFF);
        return value;
    }
}
