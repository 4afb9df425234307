/*
 * STAND-IN for the port service's update client, which can't be had here. The real client asks
 * the port service for a newer build; this one asks no server and finds no update.
 */
package io.avm.update;

import android.app.Activity;
import android.util.Log;

public final class UpdateChecker {
	private UpdateChecker() {
	}

	public static void check(Activity activity) {
		Log.i("UpdateChecker", "stand-in: no update service here, nothing checked for " + activity.getPackageName());
	}
}
