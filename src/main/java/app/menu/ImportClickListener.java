/*
 * Starts an open-document pick limited to openable files. The request code is what tells the two
 * kinds of pick apart when the result comes back.
 */
package app.menu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solsarex.port.LauncherActivity;

/** Opens the document picker: mode 1 for a save (request 3), mode 0 for a driver .zip (request 2). */
public final class ImportClickListener implements View.OnClickListener {
	public final LauncherActivity activity;
	public final TextView button;
	public final int mode;

	public ImportClickListener(LauncherActivity activity, TextView button, int mode) {
		this.activity = activity;
		this.button = button;
		this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		// A save may have any type, but a driver pick lists only zip documents.
		pick.setType(mode == 1 ? "*/*" : "application/zip");
		activity.startActivityForResult(pick, mode == 1 ? 3 : 2);
	}
}
