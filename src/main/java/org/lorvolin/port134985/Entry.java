/*
 * Runs an update check, then shows a one-time long toast once the activity's window has focus,
 * polling on the main looper.
 */
package org.lorvolin.port134985;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.update.UpdateChecker;

public final class Entry {
    /**
     * Static, so the toast appears at most once per process; it is read and set only on the main
     * thread.
     */
    private static boolean shown;

    public static void show(Activity activity) {
        // A runtime failure here is logged and still lets the toast be scheduled.
        try {
            UpdateChecker.check(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-134985", "Update check unavailable", error);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            // Each show call gets its own retry count.
            int attempts;

            @Override
            public void run() {
                if (shown || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Wait for the window to gain focus, retrying a limited number of times
                if (!activity.hasWindowFocus()) {
                    // The first run is at 700 ms, and up to 20 reschedules follow 250 ms apart, so
                    // the last try is at 5700 ms.
                    if (attempts++ < 20) {
                        handler.postDelayed(this, 250);
                    }
                    return;
                }
                Toast.makeText(activity, "LORVOLIN.ORG", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-134985", "ready");
            }
        }, 700);
    }
}
