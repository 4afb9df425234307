package app.menu;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The self-update's state and helpers: the pending APK, whether this run has checked, the
 * connection setup, version compare, release-note text and the hand-over to the installer. As a
 * receiver it takes the installer's answers.
 */
public final class DownloadContext extends BroadcastReceiver {
	public static final String INSTALL_STATUS = "com.solsarex.port.INSTALL_STATUS";

	public final Context context;
	public final LauncherActivity activity;
	public final SharedPreferences prefs;
	public File pendingApk;
	public boolean checked;
	public boolean registered;

	public DownloadContext(LauncherActivity activity) {
		this.context = activity;
		this.activity = activity;
		this.prefs = activity.prefs;
	}

	/**
	 * The setting update.server (a system property), when set, replaces the URL's scheme and
	 * host, so a run can point the update at this machine.
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		String server = System.getProperty("update.server");
		URL target = new URL(url);
		if (server != null && !server.isEmpty()) {
			target = new URL(server.replaceAll("/+$", "") + target.getFile());
		}
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	/** True when dotted version a is above b; parts compare as numbers, a missing part is 0. */
	public static boolean isNewerVersion(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}

	/** Release notes in Markdown as plain dialog text: no heading marks, emphasis, code or link targets. */
	public static String formatNotes(String markdown) {
		StringBuilder out = new StringBuilder();
		for (String line : markdown.replace("\r", "").split("\n")) {
			line = line.replaceFirst("^\\s*#+\\s*", "").replaceFirst("^(\\s*)[-*+]\\s+", "$1• ")
					.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1").replaceAll("\\*\\*|__|`", "");
			out.append(line).append('\n');
		}
		return out.toString().replaceAll("\n{3,}", "\n\n").trim();
	}

	/**
	 * Hands the APK to the system installer; without the permission to install unknown apps it
	 * keeps the APK pending and asks for it.
	 */
	public void install(File apk) {
		if (!context.getPackageManager().canRequestPackageInstalls()) {
			pendingApk = apk;
			new AlertDialog.Builder(activity).setTitle("Allow updates")
					.setMessage("To install the update, allow this app to install unknown apps, then come back.")
					.setPositiveButton("Settings", new UnknownSourcesListener(this, 0))
					.setNegativeButton("Cancel", new UnknownSourcesListener(this, 1)).show();
			return;
		}
		try {
			if (!registered) {
				context.getApplicationContext().registerReceiver(this, new IntentFilter(INSTALL_STATUS),
						Context.RECEIVER_NOT_EXPORTED);
				registered = true;
			}
			PackageInstaller installer = context.getPackageManager().getPackageInstaller();
			int id = installer.createSession(new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			try (PackageInstaller.Session session = installer.openSession(id)) {
				try (InputStream in = new FileInputStream(apk);
						OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
					in.transferTo(out);
					session.fsync(out);
				}
				Intent status = new Intent(INSTALL_STATUS).setPackage(context.getPackageName());
				session.commit(PendingIntent.getBroadcast(context, id, status,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
			}
		} catch (IOException | RuntimeException e) {
			Toast.makeText(context, "Could not install the update: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** The installer's answer: it asks the user to confirm, or reports a failure. */
	@Override
	public void onReceive(Context c, Intent intent) {
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
			activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (status != PackageInstaller.STATUS_SUCCESS) {
			Toast.makeText(c, "Update not installed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
					Toast.LENGTH_LONG).show();
		}
	}
}
