package app.menu;

import android.content.Intent;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runnable with a mode-based dispatch.
 * 1 = (worker thread) installs the driver zips bundled under assets gpu_drivers/ that are not
 *     installed yet, then refreshes the driver label through mode 0
 * 2 = end of the PLAY animation: marks a custom-driver test, starts the game, enables PLAY again
 * otherwise = refreshes the driver label (UI thread)
 */
public final class DefaultSaveCopier implements Runnable {
	public final LauncherActivity activity;
	public final int mode;

	public DefaultSaveCopier(LauncherActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void run() {
		switch (mode) {
			case 1 -> {
				try {
					String[] bundled = activity.getAssets().list("gpu_drivers");
					for (String name : bundled == null ? new String[0] : bundled) {
						if (name.endsWith(".zip") && !isInstalled("gpu_drivers/" + name)) {
							try (InputStream in = activity.getAssets().open("gpu_drivers/" + name)) {
								SaveFiles.importGpuDriver(activity, in);
							}
						}
					}
				} catch (IOException e) {
					android.util.Log.w("naruto", "bundled drivers: " + e.getMessage());
				}
				activity.runOnUiThread(new DefaultSaveCopier(activity, 0));
			}
			case 2 -> {
				File dir = activity.getExternalFilesDir(null);
				if (dir != null && activity.loadSelectedDriver() != null) {
					try {
						new File(dir, "gpu_driver_testing").createNewFile();
					} catch (IOException ignored) {
					}
				}
				activity.startActivity(new Intent(activity, NarutoActivity.class));
				activity.playButton.setEnabled(true);
			}
			default -> activity.updateDriverLabel();
		}
	}

	/** True when the folder that SaveFiles.importGpuDriver would make for this zip holds a driver. */
	private boolean isInstalled(String asset) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open(asset))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (new File(entry.getName()).getName().equals("meta.json")) {
					JSONObject meta = new JSONObject(new String(SaveFiles.readStreamBytes(zip), StandardCharsets.UTF_8));
					String folder = SaveFiles.driverFolderName(meta.optString("name", ""), meta.optString("driverVersion", ""));
					return !folder.isEmpty() && SaveFiles.readDriverMeta(new File(SaveFiles.getDriversDir(activity), folder)) != null;
				}
			}
		} catch (org.json.JSONException e) {
			return false;
		}
		return false;
	}
}
