package app.menu;

/** An installed AdrenoTools-style driver, as read from its meta.json by SaveFiles.readDriverMeta. */
public final class GpuDriver {
    /** Folder name under SaveFiles.getDriversDir. */
    public final String id;
    public final String name;
    public final String description;
    public final String driverVersion;
    /** File name of the driver's .so inside its folder. */
    public final String library;

    public GpuDriver(String id, String name, String description, String driverVersion, String library) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.driverVersion = driverVersion;
        this.library = library;
    }

    public String displayName() {
        return driverVersion.isEmpty() ? name : name + " " + driverVersion;
    }
}
