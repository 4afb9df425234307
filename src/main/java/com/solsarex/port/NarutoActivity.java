package com.solsarex.port;

import app.menu.MetricsListener;
import app.menu.StatsOverlayView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.File;

import emu.core.EmulatorCore;

/**
 * The game screen, in its own process (":game"). Runs the emulator core on the naruto.ini that
 * the launcher wrote and, when "FPS panel" is on, shows the stats overlay fed by onMetrics.
 */
public class NarutoActivity extends Activity implements MetricsListener, Runnable {
	public SharedPreferences prefs;
	public StatsOverlayView statsView;
	public EmulatorCore core;
	/** The latest metrics snapshot, shown by run() on the UI thread. */
	public volatile float[] latestMetrics;

	/** A button next to a seek bar steps it by the Integer in the button's tag. */
	public static void onSeekBarButtonClick(NarutoActivity activity, SeekBar bar, View button) {
		bar.setProgress(bar.getProgress() + (Integer) button.getTag());
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("naruto", MODE_PRIVATE);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xFF000000);
		if (prefs.getBoolean("menu_stats", true)) {
			statsView = new StatsOverlayView(this, prefs);
			float density = getResources().getDisplayMetrics().density;
			boolean collapsed = prefs.getBoolean("stats_collapsed", false);
			root.addView(statsView, new FrameLayout.LayoutParams(Math.round((collapsed ? 74 : 230) * density),
					Math.round((collapsed ? 30 : 100) * density)));
			statsView.setX(prefs.getFloat("stats_x", 8 * density));
			statsView.setY(prefs.getFloat("stats_y", 8 * density));
		}
		setContentView(root);
		WindowInsetsController controller = getWindow().getInsetsController();
		if (controller != null) {
			controller.hide(WindowInsets.Type.systemBars());
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
		File dir = getExternalFilesDir(null);
		core = new EmulatorCore(new File(dir, "naruto.ini"), new File(dir, LogProvider.LOG_FILES[0]), this);
		core.start();
	}

	@Override
	public void onMetrics(int fps, int cpuPercent, int cpuMhz, int gpuPercent, int gpuMhz, int frameMs, int renderMs) {
		if (latestMetrics == null) {
			// The game runs: a custom driver under test has passed, so the launcher need not ask.
			new File(getExternalFilesDir(null), "gpu_driver_testing").delete();
		}
		latestMetrics = new float[] {fps, cpuPercent, cpuMhz, gpuPercent, gpuMhz};
		runOnUiThread(this);
	}

	@Override
	public void run() {
		if (statsView != null && latestMetrics != null) {
			statsView.setValues(latestMetrics);
			// A place saved on a larger screen is pulled back inside.
			statsView.clampToParent();
		}
	}

	@Override
	public final void onDestroy() {
		core.stop();
		super.onDestroy();
	}
}
