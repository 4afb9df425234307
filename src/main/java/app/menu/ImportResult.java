package app.menu;

/** What SaveFiles.importSaveFromUri imported: a description and any warning ("" for none). */
public final class ImportResult {
    public String warning;
    public String description;
}
