/*
 * The worker thread fills result or driver on success, or error on failure, then posts this same
 * object to the UI thread. There, showOutcome reads those fields, so it never runs before the
 * import has finished. An exception becomes a message instead of escaping the thread.
 */
package app.menu;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.solsarex.port.LauncherActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Imports a picked file on a worker thread, then runs again on the UI thread to show the
 * outcome. Mode 1 = a save (SaveFiles.importSaveFromUri), 0 = a GPU driver .zip.
 */
public final class ImportTask implements Runnable {
	public final LauncherActivity activity;
	public final Uri uri;
	public final int mode;
	public ImportResult result;
	public GpuDriver driver;
	public String error;

	public ImportTask(LauncherActivity activity, Uri uri, int mode) {
		this.activity = activity;
		this.uri = uri;
		this.mode = mode;
	}

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showOutcome();
			return;
		}
		try {
			if (mode == 1) {
				result = SaveFiles.importSaveFromUri(activity, uri);
			} else {
				try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
					// The resolver may return null here; raising this exception sends that case
					// down the same error path.
					if (in == null) throw new IOException("could not open the file");
					driver = SaveFiles.importGpuDriver(activity, in);
				}
			}
		} catch (IOException | RuntimeException e) {
			// When an exception has no message, its toString is used, so the user never sees
			// "null".
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		activity.runOnUiThread(this);
	}

	private void showOutcome() {
		if (mode == 1) {
			// The save label is refreshed whether the import worked or failed.
			activity.updateSaveLabel();
			String message = error != null ? error
					: result.description + (result.warning.isEmpty() ? "" : "\n\n" + result.warning);
			new AlertDialog.Builder(activity).setTitle(error != null ? "Import failed" : "Save imported")
					.setMessage(message).setPositiveButton("OK", null).show();
		} else if (error != null) {
			Toast.makeText(activity, "Could not install the driver: " + error, Toast.LENGTH_LONG).show();
		} else {
			// A newly installed driver becomes the selected one at once, and the config is written
			// so the choice is saved.
			activity.setGpuDriver(driver.id);
			activity.writeConfig();
			Toast.makeText(activity, "Driver installed: " + driver.displayName(), Toast.LENGTH_LONG).show();
		}
	}
}
