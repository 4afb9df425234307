/*
 * Manages the game's save folder under the external files directory and a GPU driver folder in
 * internal storage. Saves come from a bundled asset or from a picked file that may be a raw save,
 * a .zip or a package parsed by XboxPackage. Replacing a save backs up or snapshots the folder,
 * then wipes it. The bundled-save pair shares a save100.active marker and a save100-original
 * snapshot, so restoreOriginalSave acts only after installBundledSave has set the marker.
 */
package app.menu;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public abstract class SaveFiles {

    /**
     * 64 MiB (67,108,864 bytes): the ceiling for any stream read by readStreamBytes and for each
     * file size declared inside a package.
     */
    private static final long SAVE_SIZE_MAX_BYTES = 64L * 1024 * 1024;

    public static boolean isQualcommDevice() {
        // SOC_MANUFACTURER exists only from API 31; older devices get an empty string and are
        // judged by a lowercased Build.HARDWARE substring alone.
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        return "QTI".equalsIgnoreCase(soc) || "Qualcomm".equalsIgnoreCase(soc)
                || hardware.contains("qcom");
    }

    /**
     * Prefers an entry named STORM_G.S in any letter case; otherwise returns the first regular
     * file in listing order, which is unsorted, or null when the folder is missing or holds no
     * files.
     */
    public static File findSaveFile(Context context) {
        File[] entries = getSaveDir(context).listFiles();
        if (entries == null) return null;
        for (File entry : entries) {
            if (entry.isFile() && entry.getName().equalsIgnoreCase("STORM_G.S")) return entry;
        }
        for (File entry : entries) {
            if (entry.isFile()) return entry;
        }
        return null;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; a plain file has a
     * null listing and is deleted directly, and failed deletions are ignored.
     */
    public static void deleteTree(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        path.delete();
    }

    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            // The check follows each write, so a stream is rejected once it passes the cap by at
            // least one byte, possibly after buffering up to one extra 64 KiB chunk.
            if (out.size() > SAVE_SIZE_MAX_BYTES) {
                throw new IOException("file too large for a save");
            }
        }
        return out.toByteArray();
    }

    public static void backupSave(Context context, File saveDir) throws IOException {
        if (!saveDir.isDirectory()) return;
        // Locale.ROOT keeps the stamp in ASCII digits; two backups within the same second share
        // one folder, and the later copy overwrites the earlier one.
        String stamp = new java.text.SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new java.util.Date());
        File backup = new File(new File(context.getExternalFilesDir(null), "save-backups"), stamp);
        copyRecursive(saveDir, new File(backup, saveDir.getName()));
        File nameFile = new File(saveDir.getParentFile(), saveDir.getName() + ".name");
        if (nameFile.isFile()) copyFile(nameFile, new File(backup, nameFile.getName()));
    }

    public static void copyRecursive(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursive(child, new File(target, child.getName()));
                }
            }
        } else {
            copyFile(source, target);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = new java.io.FileInputStream(source);
             OutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
        }
    }

    public static void restoreOriginalSave(Context context) throws IOException {
        java.io.File activeMark = new java.io.File(context.getExternalFilesDir(null), "save100.active");
        // Without the marker no bundled save is installed, so the current save is left alone.
        if (!activeMark.isFile()) return;
        java.io.File target = getSaveDir(context);
        java.io.File spare = new java.io.File(context.getExternalFilesDir(null), "save100-original");
        java.io.File[] current = target.listFiles();
        // The folder is emptied before restoring; if the snapshot holds only the "none" marker,
        // the folder stays empty, as it was before the bundled save.
        if (current != null) {
            for (java.io.File child : current) deleteTree(child);
        }
        java.io.File packageDir = new java.io.File(spare, "package");
        if (packageDir.isDirectory()) {
            java.io.File[] children = packageDir.listFiles();
            if (children != null) {
                for (java.io.File child : children) {
                    copyRecursive(child, new java.io.File(target, child.getName()));
                }
            }
            java.io.File name = new java.io.File(spare, "name");
            if (name.isFile()) copyFile(name, new java.io.File(target.getParentFile(), target.getName() + ".name"));
        }
        // The marker goes last, so if a copy throws, the marker survives and a later call retries
        // the whole restore.
        activeMark.delete();
    }

    public static void installBundledSave(Context context) throws IOException {
        java.io.File target = getSaveDir(context);
        java.io.File activeMark = new java.io.File(context.getExternalFilesDir(null), "save100.active");
        // The snapshot is taken only on the first install; once the marker exists the folder holds
        // the bundled save, and snapshotting it would overwrite the real original.
        if (!activeMark.isFile()) {
            java.io.File spare = new java.io.File(context.getExternalFilesDir(null), "save100-original");
            deleteTree(spare);
            spare.mkdirs();
            // Only a folder with at least one entry counts as an original save; it is also backed
            // up to save-backups before being snapshotted.
            if (target.isDirectory() && target.listFiles() != null && target.listFiles().length > 0) {
                backupSave(context, target);
                copyRecursive(target, new java.io.File(spare, "package"));
                java.io.File name = new java.io.File(target.getParentFile(), target.getName() + ".name");
                if (name.isFile()) copyFile(name, new java.io.File(spare, "name"));
            } else {
                new java.io.File(spare, "none").createNewFile();
            }
        }
        byte[] bytes;
        // The asset is read fully before the folder is wiped, so a failed read leaves the current
        // save untouched.
        try (InputStream in = context.getAssets().open("save100/STORM_G.S")) {
            bytes = readStreamBytes(in);
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("could not create " + target);
        }
        java.io.File[] existing = target.listFiles();
        if (existing != null) {
            for (java.io.File child : existing) deleteTree(child);
        }
        try (OutputStream out = new java.io.FileOutputStream(new java.io.File(target, "STORM_G.S"))) {
            out.write(bytes);
        }
        java.io.File nameFile = new java.io.File(target.getParentFile(), target.getName() + ".name");
        if (!nameFile.isFile()) {
            try (OutputStream out = new java.io.FileOutputStream(nameFile)) {
                out.write("Naruto Storm Generations".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
            }
        }
        // The marker is created only after the save and name file are written.
        activeMark.createNewFile();
    }

    /**
     * Reads the picked content fully, unwraps a .zip, and either splits a package into its files
     * or treats the bytes as one raw save. It then backs up and replaces the save folder; the
     * result carries a description and any non-fatal warnings.
     */
    public static ImportResult importSaveFromUri(Context context, Uri uri) throws IOException {
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("could not open the file");
            data = readStreamBytes(in);
        }

        ImportResult result = new ImportResult();
        result.warning = "";
        java.util.ArrayList<SaveFile> saveFiles = new java.util.ArrayList<>();
        String newName = null;

        // ZIP local file header signature
        if (data.length >= 4 &&
                data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
            byte[] found = null;
            String foundName = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String path = entry.getName().replace('\\', '/');
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    // A STORM_G.S entry wins and ends the scan, while the first entry XboxPackage
                    // accepts is kept only as a fallback and the scan continues.
                    if (path.contains("Headers/")
                            || name.endsWith(".header") || name.endsWith(".name")) continue;
                    byte[] content = readStreamBytes(zip);
                    boolean isSave = name.equalsIgnoreCase("STORM_G.S");
                    if (isSave || (found == null && XboxPackage.isPackage(content))) {
                        found = content;
                        foundName = name;
                        if (isSave) break;
                    }
                }
            }
            if (found == null) {
                throw new IOException("the .zip contains neither STORM_G.S nor an Xbox 360 save package");
            }
            // The chosen entry replaces the data, so a package from the zip is unpacked by the
            // branch below and a plain STORM_G.S falls to the raw-file branch.
            data = found;
            result.description = "from the .zip (" + foundName + ")";
        }

        if (XboxPackage.isPackage(data)) {
            XboxPackage pkg = new XboxPackage(data);
            // A different title id only adds a warning; the import still proceeds.
            if (pkg.titleId != 1313671234L) {
                result.warning = String.format(Locale.ROOT,
                        "Warning: this package is for title %08X, not Storm Generations (%08X).",
                        pkg.titleId, 1313671234L);
            }

            // Build full paths by walking up the parent chain (depth-limited)
            ArrayList<PackageFile> flatFiles = new ArrayList<>();
            for (PackageFile pfile : pkg.entries) {
                if (pfile.isDirectory) continue;
                StringBuilder path = new StringBuilder(pfile.name);
                int parentIndex = pfile.parentIndex;
                // Prefixes each parent's name for up to 32 levels; a negative or out-of-range
                // index ends the walk, and the cap stops a cyclic chain. Example: file "a" whose
                // parent is "dir" with parent -1 gives "dir/a".
                for (int depth = 0; parentIndex >= 0 && parentIndex < pkg.entries.size()
                        && depth < 32; depth++) {
                    PackageFile parent = pkg.entries.get(parentIndex);
                    path.insert(0, parent.name + "/");
                    parentIndex = parent.parentIndex;
                }
                PackageFile flat = new PackageFile();
                flat.name = path.toString();
                flat.contiguous = pfile.contiguous;
                flat.startBlock = pfile.startBlock;
                flat.size = pfile.size;
                flatFiles.add(flat);
            }

            for (PackageFile pfile : flatFiles) {
                // Checked before allocation, so a corrupt size cannot request a negative length or
                // an array beyond 64 MiB.
                if (pfile.size < 0 || pfile.size > SAVE_SIZE_MAX_BYTES) {
                    throw new IOException("invalid size in package: " + pfile.name);
                }
                byte[] contents = new byte[pfile.size];
                int block = pfile.startBlock;
                int total = 0;
                // Read the file block by block, following the block chain unless it is contiguous
                while (total < pfile.size) {
                    long offset = pkg.blockOffset(block);
                    // Files are read in 4096-byte blocks: a 10000-byte file takes 4096, 4096 and
                    // 1808 bytes from three blocks, and the next block is looked up only while
                    // bytes remain.
                    int chunk = Math.min(0x1000, pfile.size - total);
                    pkg.checkRange(offset, chunk);
                    System.arraycopy(pkg.data, (int) offset, contents, total, chunk);
                    total += chunk;
                    if (total < pfile.size) {
                        block = pfile.contiguous ? block + 1 : pkg.nextBlock(block);
                    }
                }
                saveFiles.add(new SaveFile(pfile.name, contents));
            }
            if (saveFiles.isEmpty()) throw new IOException("the Xbox 360 package is empty");
            newName = pkg.displayName;
            result.description = "Xbox 360 package" + (pkg.displayName.isEmpty() ? "" : " \"" + pkg.displayName + "\"")
                    + ", " + saveFiles.size() + (saveFiles.size() == 1 ? " file" : " files");
        } else {
            if (data.length == 0) throw new IOException("the file is empty");
            saveFiles.add(new SaveFile("STORM_G.S", data));
            if (result.description == null) {
                result.description = "save file (" + (data.length / 1024) + " KB)";
            }
        }

        java.io.File currentSave = findSaveFile(context);
        if (currentSave != null && currentSave.length() > 0) {
            long currentSize = currentSave.length();
            long newSize = saveFiles.get(0).data.length;
            // Only the first imported file is compared with the current save: against a 100 KB
            // save, 40 KB (below 50) or 210 KB (above 200) adds a warning, but nothing blocks the
            // import.
            if (newSize < currentSize / 2 || newSize > currentSize * 2) {
                result.warning += (result.warning.isEmpty() ? "" : "\n")
                        + "Warning: the size (" + (newSize / 1024) + " KB) differs greatly from the "
                        + "current save (" + (currentSize / 1024) + " KB).";
            }
        }

        java.io.File saveDir = getSaveDir(context);
        // The old save is backed up before the folder is emptied, so the files deleted next
        // survive in save-backups.
        backupSave(context, saveDir);
        if (saveDir.isDirectory() || saveDir.mkdirs()) {
            java.io.File[] existing = saveDir.listFiles();
            if (existing != null) {
                for (java.io.File old : existing) deleteTree(old);
            }
        } else {
            throw new IOException("could not create " + saveDir);
        }

        for (SaveFile sf : saveFiles) {
            String path = sf.name.replace('\\', '/');
            StringBuilder safe = new StringBuilder();
            // Empty, "." and ".." segments are dropped so every file lands inside the save folder:
            // "../a//./b" becomes "a/b", and a name made only of such segments becomes STORM_G.S.
            for (String part : path.split("/")) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
                if (safe.length() > 0) safe.append('/');
                safe.append(part);
            }
            if (safe.length() == 0) safe.append("STORM_G.S");
            java.io.File destination = new java.io.File(saveDir, safe.toString());
            java.io.File parent = destination.getParentFile();
            if (parent != null) parent.mkdirs();
            try (OutputStream out = new java.io.FileOutputStream(destination)) {
                out.write(sf.data);
            }
        }

        java.io.File nameFile = new java.io.File(saveDir.getParentFile(), saveDir.getName() + ".name");
        // The name file is rewritten when it is missing or when the package supplied a non-empty
        // display name; a raw save keeps any existing name.
        if (!nameFile.isFile() || (newName != null && !newName.isEmpty())) {
            String name = (newName == null || newName.isEmpty()) ? "Naruto Storm Generations" : newName;
            try (OutputStream out = new java.io.FileOutputStream(nameFile)) {
                out.write(name.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
            }
        }
        return result;
    }

    /**
     * Unpacks the .zip into a hidden .import staging folder, keeping only each entry's base name,
     * so later entries with the same name overwrite earlier ones and dot-names are skipped. The
     * staging folder becomes the install only after readDriverMeta accepts it, and it is deleted
     * when validation or the rename fails.
     */
    public static GpuDriver importGpuDriver(Context context, InputStream zipStream) throws IOException {
        java.io.File temp = new java.io.File(getDriversDir(context), ".import");
        deleteTree(temp);
        if (!temp.mkdirs()) throw new IOException("could not create the driver folder");

        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            byte[] buffer = new byte[65536];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = new java.io.File(entry.getName()).getName();
                if (name.isEmpty() || name.startsWith(".")) continue;
                try (OutputStream out = new java.io.FileOutputStream(new java.io.File(temp, name))) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) out.write(buffer, 0, read);
                }
            }
        }

        GpuDriver info = readDriverMeta(temp);
        if (info == null) {
            deleteTree(temp);
            throw new IOException("the .zip is not an AdrenoTools driver (meta.json or the .so is missing)");
        }

        String folderName = driverFolderName(info.name, info.driverVersion);
        // A time-stamped name replaces an empty or dot-leading one, keeping the install apart from
        // hidden names such as the staging folder.
        if (folderName.isEmpty() || folderName.startsWith(".")) folderName = "driver_" + System.currentTimeMillis();
        java.io.File destination = new java.io.File(getDriversDir(context), folderName);
        // An earlier install with the same folder name is removed so the rename can take its
        // place.
        deleteTree(destination);
        if (!temp.renameTo(destination)) {
            deleteTree(temp);
            throw new IOException("could not install the driver");
        }
        // The metadata is read again from the new location because the GpuDriver folder field
        // comes from the directory name.
        return readDriverMeta(destination);
    }

    /** The folder a driver of this name and version is installed in, before any fallback. */
    public static String driverFolderName(String name, String driverVersion) {
        // Runs of characters other than letters, digits, dot, underscore and hyphen collapse to
        // one underscore: name "My Driver" with version "1.2" gives "My_Driver-1.2", and an empty
        // version adds no hyphen.
        return (name + (driverVersion.isEmpty() ? "" : "-" + driverVersion)).replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    public static File getSaveDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        // Saves live under data/content in the external files directory; an existing folder named
        // STORM_G.S in any case is reused, otherwise the lowercase path is returned without being
        // created.
        File content = new File(new File(externalFilesDir, "data"), "content");
        File[] entries = content.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory() && entry.getName().equalsIgnoreCase("STORM_G.S")) return entry;
            }
        }
        return new File(content, "STORM_G.S".toLowerCase(Locale.ROOT));
    }

    public static GpuDriver readDriverMeta(File dir) {
        // Any failure, such as a missing meta.json or malformed JSON, returns null, as does a
        // meta.json whose libraryName is empty or names no file in the folder.
        try {
            File metaFile = new File(dir, "meta.json");
            String json;
            try (InputStream in = new FileInputStream(metaFile)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                json = out.toString(StandardCharsets.UTF_8.name());
            }
            JSONObject meta = new JSONObject(json);
            String libraryName = meta.optString("libraryName", "");
            if (!libraryName.isEmpty() && new File(dir, libraryName).isFile()) {
                String folder = dir.getName();
                String name = meta.optString("name", dir.getName());
                String description = meta.optString("description", "");
                String driverVersion = meta.optString("driverVersion", "");
                return new GpuDriver(folder, name, description, driverVersion, libraryName);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static File getDriversDir(Context context) {
        // Drivers go to internal app storage, unlike saves, which use the external files
        // directory.
        return new File(context.getFilesDir(), "gpu_drivers");
    }
}
