/*
 * Each instance carries a type and an untyped target, and run casts the target to the class that
 * type expects, so a mismatched pair fails with ClassCastException only when it runs. Types 0 to 4
 * only touch views; any other type does blocking network I/O and passes its result to the UI
 * thread.
 */
package app.menu;

import android.util.Log;
import android.view.View;

import com.solsarex.port.ControllerMapActivity;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Small runnables with a mode-based dispatch.
 * 0 = clears the ControllerMapActivity selection
 * 1 = resets WaveSunView's warmth
 * 2 = scales a view back to full size
 * 3 = restores the emblem position
 * 4 = clamps the stats overlay to its parent
 * otherwise = update check
 */
public final class TaskRunnable implements Runnable {
	public final int type;
	public final Object target;

	public TaskRunnable(int type, Object target) {
		this.type = type;
		this.target = target;
	}

	@Override
	public void run() {
		switch (type) {
			case 0 -> ((ControllerMapActivity) target).selectKey(null);
			case 1 -> ((ResetAnimationListener) target).owner.warmth = 0f;
			case 2 -> ((View) target).animate().scaleX(1f).scaleY(1f).setDuration(160).start();
			case 3 -> {
				var emblemView = (EmblemView) target;
				var prefs = emblemView.prefs;
				float x = prefs.getFloat("shadow_emblem_x_v2", -1f), y = prefs.getFloat("shadow_emblem_y_v2", -1f);
				var emblem = emblemView.emblem;
				if (x < 0 || y < 0) {
					// Default position when none is saved.
					x = emblemView.getWidth() * 0.5f - emblemView.getHeight() * 0.27f - emblem.getWidth() * 0.5f;
					y = emblemView.getHeight() * 0.075f - emblem.getHeight() * 0.5f;
				}
				emblem.setX(Math.max(0f, Math.min(x, emblemView.getWidth() - emblem.getWidth())));
				emblem.setY(Math.max(0f, Math.min(y, emblemView.getHeight() - emblem.getHeight())));
				emblemView.requestTransparentRegion(emblem);
			}
			case 4 -> ((StatsOverlayView) target).clampToParent();
			// Updater: reads the list of releases; if the first one with an arm64 APK is newer (and not skipped), shows the update dialog.
			default -> {
				// Network and JSON work run on whichever thread executes this task; only the
				// dialog is moved to the UI thread.
				var host = (DownloadContext) target;
				var activity = host.activity;
				try {
					HttpURLConnection api = DownloadContext.openConnection("https://api.github.com/repos/example-dev/example-app/releases?per_page=10");
					// Any status other than 200 ends the check silently.
					if (api.getResponseCode() != 200) {
						api.disconnect();
						return;
					}
					String json;
					try (var in = api.getInputStream()) {
						json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
					var releases = new JSONArray(json);
					String currentVersion;
					try {
						currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					} catch (Exception ignored) {
						// If the installed version cannot be read, "0" is compared instead.
						currentVersion = "0";
					}
					for (int i = 0; i < releases.length(); i++) {
						var release = releases.getJSONObject(i);
						if (release.optBoolean("draft")) continue;
						var assets = release.optJSONArray("assets");
						String apkUrl = null;
						long apkSize = 0L;
						for (int j = 0; assets != null && j < assets.length(); j++) {
							var asset = assets.getJSONObject(j);
							// When several assets match, the last one's URL and size are kept.
							if (asset.optString("name").endsWith("-arm64.apk")) {
								apkUrl = asset.optString("browser_download_url");
								apkSize = asset.optLong("size");
							}
						}
						if (apkUrl == null) continue;
						// A tag such as "v2.1.0" becomes "2.1.0" before the comparison.
						String version = release.optString("tag_name").replaceFirst("^[vV]", "");
						// The first non-draft release with an arm64 APK decides the outcome; when
						// it is not newer or equals the skipped version, older releases are not
						// examined.
						if (!DownloadContext.isNewerVersion(version, currentVersion) || version.equals(host.prefs.getString("update_skip_version", ""))) return;
						String notice = DownloadContext.formatNotes(release.optString("body"));
						activity.runOnUiThread(new UpdateDialogTask(host, version, currentVersion, notice, apkUrl, apkSize));
						return;
					}
				} catch (Exception e) {
					// Network, HTTP and parsing failures are only logged, and no dialog is shown.
					Log.i("naruto", "update check: " + e);
				}
			}
		}
	}
}
