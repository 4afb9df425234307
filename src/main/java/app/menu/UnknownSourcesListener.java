/*
 * Handles a button of a dialog about installing from unknown sources. The action fixed at
 * construction decides the result and the clicked button is ignored.
 */
package app.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solsarex.port.LauncherActivity;

public final class UnknownSourcesListener implements DialogInterface.OnClickListener {
    public final int action;
    public final DownloadContext host;

    public UnknownSourcesListener(DownloadContext host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0 -> {
                LauncherActivity activity = host.activity;
                // Opens the system screen where the user lets this package install apps.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            }
            // Any nonzero action drops the pending APK.
            default -> host.pendingApk = null;
        }
    }
}
