package app.menu;

/** One entry of an Xbox 360 package's file table. */
public final class PackageFile {
    public String name;
    public boolean isDirectory;
    /** Index of the parent directory entry in the table, -1 for the root. */
    public int parentIndex;
    /** The file's blocks follow each other, so the hash chain is not needed. */
    public boolean contiguous;
    public int startBlock;
    public int size;
}
