/*
 * Holds one offered release's details and, when run on the UI thread, shows a dialog. Its Download
 * button hands the same details to a DownloadClickListener, Skip calls back into this object, and
 * Later only closes the dialog.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the update dialog on the UI thread: Download, Skip (this version is not offered again)
 * and Later. It is also the Skip button's listener.
 */
public final class UpdateDialogTask implements Runnable, DialogInterface.OnClickListener {
	public final DownloadContext context;
	public final String version;
	public final String currentVersion;
	public final String notes;
	public final String url;
	public final long size;

	public UpdateDialogTask(DownloadContext context, String version, String currentVersion, String notes,
			String url, long size) {
		this.context = context;
		this.version = version;
		this.currentVersion = currentVersion;
		this.notes = notes;
		this.url = url;
		this.size = size;
	}

	@Override
	public void run() {
		// Returns early when the activity is finishing or destroyed, since no window is left to
		// host the dialog.
		if (context.activity.isFinishing() || context.activity.isDestroyed()) {
			return;
		}
		// The size in bytes is shown in mebibytes with one decimal and a fixed locale: 5242880
		// gives " (5.0 MB)". A size of zero or less adds nothing.
		String sizeText = size > 0 ? String.format(java.util.Locale.ROOT, " (%.1f MB)", size / 1048576f) : "";
		new AlertDialog.Builder(context.activity).setTitle("Update available: v" + version)
				.setMessage("Installed: v" + currentVersion + sizeText + (notes.isEmpty() ? "" : "\n\n" + notes))
				.setPositiveButton("Download", new DownloadClickListener(context, version, url, size))
				.setNeutralButton("Skip", this)
				.setNegativeButton("Later", null).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only Skip uses this listener, so which is not checked. The version is stored under
		// update_skip_version.
		context.prefs.edit().putString("update_skip_version", version).apply();
	}
}
