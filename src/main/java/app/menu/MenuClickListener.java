/*
 * Dispatches a tap on a launcher menu control to an action chosen by the code fixed at
 * construction. Code 0 shows the bundled license text in a scrolling dialog, 1 shares the existing
 * log files with a device and settings summary, 2 opens an external web page, and 3 saves the
 * config and plays the launch animations. Code 3 falls back to the activity's file-access request
 * when its checks fail, and any other code goes straight there.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.solsarex.port.LauncherActivity;

public final class MenuClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final LauncherActivity activity;
    
    public MenuClickListener(LauncherActivity activity, int action) {
    	this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            case 0 -> {
                String text;
                // The license asset is read whole as UTF-8; if it cannot be opened or read, the
                // dialog still appears, with an empty body.
                try (java.io.InputStream licences = activity.getAssets().open("licenses.txt")) {
                    text = new String(licences.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                } catch (java.io.IOException ignored) {
                    text = "";
                }
                android.widget.TextView body = new android.widget.TextView(activity);
                body.setText(text);
                body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 10);
                body.setTextColor(0xDDFFFFFF);
                body.setTypeface(android.graphics.Typeface.MONOSPACE);
                body.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), activity.dpToPx(8));
                android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
                scroll.addView(body);
                new android.app.AlertDialog.Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Open-source licenses")
                        .setView(scroll)
                        .setPositiveButton("Close", null)
                        .show();
            }
            case 1 -> {
                // getExternalFilesDir can return null when external storage is unavailable; then
                // no file is checked and the empty-list dialog is shown.
                java.io.File logDir = activity.getExternalFilesDir(null);
                java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                for (String name : com.solsarex.port.LogProvider.LOG_FILES) {
                    if (logDir != null && new java.io.File(logDir, name).isFile()) {
                        // Only files that exist are offered, each as a content URI under the
                        // package name plus ".logs", which Android resolves through the provider
                        // registered for that authority.
                        uris.add(android.net.Uri.parse("content://" + activity.getPackageName() + ".logs/" + name));
                    }
                }
                if (uris.isEmpty()) {
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage("No log yet: start the game once, then try again.")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    // The stored index is clamped to 0..6 before it indexes RESOLUTION_LABELS, so
                    // a stored 9 reports label 6 and a stored -1 reports label 0; the default is
                    // 1.
                    int menuResolution = Math.max(0, Math.min(6, activity.prefs.getInt("menu_resolution_v4", 1)));
                    // When the index is 4 or more and readShadowZeroName returns null, the summary
                    // shows fixed smoothing labels in place of the stored antialiasing (clamped
                    // 0..2) and upscaling (clamped 0..1) choices.
                    boolean forceSmoothing = menuResolution >= 4 && activity.readShadowZeroName() == null;
                    // SOC_MODEL exists only from API 31, so older devices report Build.HARDWARE
                    // instead.
                    String config = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                            + " (" + (android.os.Build.VERSION.SDK_INT >= 31 ? android.os.Build.SOC_MODEL : android.os.Build.HARDWARE)
                            + ", Android " + android.os.Build.VERSION.RELEASE + ")"
                            + "\nResolution: " + LauncherActivity.RESOLUTION_LABELS[menuResolution]
                            + ", antialiasing: " + (forceSmoothing ? "FXAA+" : LauncherActivity.AA_LABELS[
                                    Math.max(0, Math.min(2, activity.prefs.getInt("menu_antialiasing", 0)))])
                            + ", upscaling: " + (forceSmoothing ? "FSR" : LauncherActivity.UPSCALE_LABELS[
                                    Math.max(0, Math.min(1, activity.prefs.getInt("menu_upscaling", 0)))])
                            + "\nRenderer: " + (activity.readShadowZeroName() != null ? "shadowZero" : "Xenia")
                            + "\nDriver: " + (activity.loadSelectedDriver() != null ? activity.loadSelectedDriver().displayName() : "sistema");
                    android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    share.setType("text/plain");
                    share.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log - Naruto Storm Generations");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, config);
                    // Without this flag, the app picked in the chooser could not read the content
                    // URIs in EXTRA_STREAM.
                    share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(android.content.Intent.createChooser(share, "Share log"));
                }
            }
            case 2 -> {
                try {
                    activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://www.video.example/@channel")));
                } catch (RuntimeException ignored) {
                    android.widget.Toast.makeText(activity, "Could not open YouTube", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            case 3 -> {
                // Launching needs all-files access and a stored game directory that
                // isValidGameDirectory accepts; if either is missing, the user is sent to the
                // file-access request instead.
                if (android.os.Environment.isExternalStorageManager()
                        && LauncherActivity.isValidGameDirectory(activity.prefs.getString("gameDirectory", null))) {
                    activity.writeConfig();
                    // Disabling the button first keeps a second tap from starting another
                    // animation and launch while this one runs.
                    activity.playButton.setEnabled(false);
                    activity.moveCursorToView(activity.playButton, 0.5f, 5);
                    // Fade the background while the logo animates, then launch
                    WaveSunView background = activity.backgroundView;
                    ValueAnimator fade = ValueAnimator.ofFloat(0.0f, 1.0f);
                    fade.setDuration(1100L);
                    fade.setInterpolator(new AccelerateDecelerateInterpolator());
                    fade.addUpdateListener(new ViewAnimatorUpdater(background, 0));
                    fade.addListener(new ResetAnimationListener(background));
                    fade.start();
                    LoveGlowView logo = activity.logoView;
                    // The launch step is not run here: it is handed to PulseEndListener on the
                    // 1150 ms logo animation, which outlasts the 1100 ms background fade.
                    DefaultSaveCopier launch = new DefaultSaveCopier(activity, 2);
                    ValueAnimator beat = ValueAnimator.ofFloat(0.0f, 2.0f);
                    beat.setDuration(1150L);
                    beat.setInterpolator(new AccelerateInterpolator(1.2f));
                    beat.addUpdateListener(new PulseUpdateListener(logo, 1));
                    beat.addListener(new PulseEndListener(logo, launch));
                    beat.start();
                } else {
                    activity.requestFileAccess();
                }
            }
            default -> activity.requestFileAccess();
        }
    }
}
