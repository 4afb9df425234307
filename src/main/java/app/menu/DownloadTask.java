/*
 * One instance runs on both threads, and run checks which looper it is on to choose its role. The
 * worker thread writes the volatile permille, error and done fields and posts the same object to
 * the UI thread. There, showState reads those fields to update the bar and text, or to finish the
 * download.
 */
package app.menu;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Downloads the update APK on its own thread, posting itself to the UI thread to show progress
 * in tenths of a percent; a cancel stops it and deletes the file; at the end it hands the APK
 * to DownloadContext.install, and a failure shows its message in the dialog.
 */
public final class DownloadTask implements Runnable {
	public final DownloadContext context;
	public final String url;
	public final long size;
	public final boolean[] cancel;
	public final ProgressBar bar;
	public final TextView text;
	public final AlertDialog dialog;
	public final File target;
	/**
	 * Progress in tenths of a percent, 0 to 1000, so 1000 shows as "100.0%".
	 */
	public volatile int permille;
	public volatile String error;
	public volatile boolean done;

	public DownloadTask(DownloadContext context, String url, long size, boolean[] cancel, ProgressBar bar,
			TextView text, AlertDialog dialog) {
		this.context = context;
		this.url = url;
		this.size = size;
		this.cancel = cancel;
		this.bar = bar;
		this.text = text;
		this.dialog = dialog;
		this.target = new File(context.context.getCacheDir(), "update.apk");
	}

	@Override
	public void run() {
		// Posts from the worker land here on the main looper, so this branch only redraws and
		// never downloads again.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showState();
			return;
		}
		try {
			HttpURLConnection connection = DownloadContext.openConnection(url);
			int code = connection.getResponseCode();
			if (code != 200) {
				connection.disconnect();
				throw new IOException("the server answered " + code);
			}
			// A positive given size is preferred over Content-Length. When both are unknown (0 or
			// -1), no progress is posted. For example, with a total of 2,000,000 bytes, 65536
			// bytes read gives 65536000 / 2000000 = 32, shown as "3.2%".
			long total = size > 0 ? size : connection.getContentLengthLong();
			long read = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[65536];
				int n;
				// The cancel flag is checked before each read, and the loop ends when read returns
				// 0 or -1.
				while (!cancel[0] && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					read += n;
					if (total > 0) {
						permille = (int) Math.min(1000, read * 1000 / total);
						context.activity.runOnUiThread(this);
					}
				}
			}
			// A cancelled download returns without a final post, so the dialog keeps its last
			// text.
			if (cancel[0]) {
				target.delete();
				return;
			}
			done = true;
		} catch (IOException | RuntimeException e) {
			target.delete();
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		// The last post carries either done or error to the UI thread.
		context.activity.runOnUiThread(this);
	}

	private void showState() {
		if (error != null) {
			text.setText("Download failed: " + error);
		} else if (done) {
			// The install starts only while the dialog is still open. Clearing done afterwards
			// stops a later repost from installing a second time.
			if (dialog.isShowing()) {
				dialog.dismiss();
				context.install(target);
			}
			done = false;
		} else {
			bar.setProgress(permille);
			text.setText(String.format(Locale.ROOT, "%.1f%%", permille / 10f));
		}
	}
}
