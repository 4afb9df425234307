package app.menu;

/** One file of an imported save: its path inside the save folder and its contents. */
public final class SaveFile {
    public final String name;
    public final byte[] data;

    public SaveFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
