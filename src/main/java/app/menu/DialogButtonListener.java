package app.menu;

import android.content.DialogInterface;

import com.solsarex.port.LauncherActivity;

/**
 * Dialog button listener with a mode-based dispatch; target is cast by each mode.
 * 1 = back to the system driver (target is the LauncherActivity)
 * otherwise = sets the download's cancel flag (target is its boolean[])
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final Object target;

	public DialogButtonListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 1 -> {
				var activity = (LauncherActivity) target;
				activity.setGpuDriver("");
				activity.writeConfig();
			}
			default -> ((boolean[]) target)[0] = true;
		}
	}
}
