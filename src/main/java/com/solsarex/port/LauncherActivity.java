/*
 * Builds the game launcher screen. The left column holds a logo, a play button and links, and the
 * right column holds settings panels whose choices are stored in SharedPreferences. onCreate
 * migrates old preference keys, builds every view, and then handles launch extras that import a
 * driver, import a save or select a driver. onResume refreshes the labels and shows warnings read
 * from files in the app's external files folder. writeConfig turns the preferences into key =
 * value lines in naruto.ini and keeps the lines of keys it does not set. prefs and density must be
 * assigned before any helper that reads them runs, and panels must exist before the entrance
 * animation loop at the end of onCreate.
 */
package com.solsarex.port;

import app.menu.DefaultSaveCopier;
import app.menu.DialogButtonListener;
import app.menu.DownloadContext;
import app.menu.ImportClickListener;
import app.menu.ImportTask;
import app.menu.TitleLayoutListener;
import app.menu.ControlLayout;
import app.menu.CursorOverlay;
import app.menu.OptionSelector;
import app.menu.ToggleSwitch;
import app.menu.TaskRunnable;
import app.menu.PressFeedbackListener;
import app.menu.PreviewOverlay;
import app.menu.WaveSunView;
import app.menu.ScaleFitLayout;
import app.menu.LoveGlowView;
import app.menu.TrailerLayout;
import app.menu.GpuDriver;
import app.menu.SaveFiles;
import app.menu.MenuClickListener;
import app.menu.ResolutionChangeListener;
import app.menu.OptionListener;
import app.menu.AntialiasingListener;
import app.menu.ToggleListener;
import app.menu.MapToggleListener;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.lorvolin.port134985.Entry;

/**
 * One activity serves as the launcher menu or, when the previewControls extra is present, as a
 * bare control-layout preview; previewMode records which of the two onCreate built.
 */
public class LauncherActivity extends Activity {

	/** Labels of the seven resolution buttons; the index matches render_size/render_height. */
	public static final String[] RESOLUTION_LABELS = {"360p", "480p", "720p", "900p", "1080p", "2K", "4K"};
	/** Short tags shown with the resolution labels. */
	public static final String[] RESOLUTION_TAGS = {"+FPS", "light", "default", "fine", "sharp", "1440p", "2160p"};
	/**
	 * Render height written as xnr.sa2_render_height_handheld, picked by the clamped resolution
	 * index in writeConfig; index 2 writes 720.
	 */
	public static final String[] RENDER_HEIGHTS = {"360", "480", "720", "900", "1080", "1440", "2160"};
	/**
	 * Value written as render_size for the same resolution index; index 0 writes 640x360 and
	 * indices 2 to 6 all write 1280x720.
	 */
	public static final String[] RENDER_SIZES = {
			"640x360", "960x544", "1280x720", "1280x720", "1280x720", "1280x720", "1280x720",
	};
	/** Values written as player1 and player2. */
	public static final String[][] PLAYER_SLOTS = {{"all", "pad2"}};

	/**
	 * Labels of the FPS selector; the value written as frame_rate comes from FPS_VALUES at the
	 * same index and is twice the label, so index 2 shows 30 and writes 60.
	 */
	public static final String[] FPS_LIMIT_LABELS = {"20", "24", "30"};
	public static final String[] FPS_VALUES = {"40", "48", "60"};
	/**
	 * Antialiasing labels and the values written as antialiasing pair by index: index 2 shows
	 * FXAA+ and writes fxaa_hq.
	 */
	public static final String[] AA_LABELS = {"Off", "FXAA", "FXAA+"};
	public static final String[] AA_VALUES = {"off", "fxaa", "fxaa_hq"};
	/**
	 * Upscaling labels pair with UPSCALE_VALUES by index; index 1 also sets
	 * xnr.szr_present_upscale to 1 in writeConfig.
	 */
	public static final String[] UPSCALE_LABELS = {"Normal", "FSR"};
	public static final String[] UPSCALE_VALUES = {"bilinear", "fsr"};
	/**
	 * Sharpness labels pair with SHARPNESS_VALUES, which writeConfig writes as
	 * xnr.szr_present_sharpness; High writes 0.85.
	 */
	public static final String[] SHARPNESS_LABELS = {"Off", "Low", "Medium", "High"};
	public static final String[] SHARPNESS_VALUES = {"0", "0.25", "0.5", "0.85"};
	public static final int[] RESOLUTION_INDEX_MAP = {3, 4, 5, 16, 6, 1, 13};
	/**
	 * One short text per resolution option, in the same order as RESOLUTION_LABELS.
	 */
	public static final String[] RESOLUTION_TOOLTIPS_SHORT = {
			"360p · +FPS: fewer pixels make the game much lighter to run (leaves in the wind).",
			"540p · light: a good balance for midrange phones (flying shuriken).",
			"720p · default: the original game image (Rasengan).",
			"900p · this device uses Xenia: the game stays at 720p.",
			"1080p · sharp: 720p with FXAA+ and FSR for the phone screen; more demanding (Sharingan).",
			"2K · this device uses Xenia: the game stays at 720p with FXAA+ and FSR.",
			"4K · this device uses Xenia: the game stays at 720p with FXAA+ and FSR.",
	};
	/**
	 * Longer text for each of the same seven options, in the same order.
	 */
	public static final String[] RESOLUTION_TOOLTIPS_DETAILED = {
			"360p · +FPS: the game renders at 640x360 internally, much lighter on the GPU (leaves in the wind).",
			"480p · light: 853x480 internally, a good balance (flying shuriken).",
			"720p · default: the original game resolution (Rasengan).",
			"900p · fine: 1600x900 internally (1.56 times the pixels of 720p), close to 1080p with more GPU headroom (chakra).",
			"1080p · sharp: 1920x1080 internally (2.25 times the pixels of 720p), much more demanding (Sharingan).",
			"2K · 2560x1440 internally (4 times the pixels of 720p): for powerful GPUs only.",
			"4K · 3840x2160 internally (9 times the pixels of 720p): extremely demanding, for testing only.",
	};
	/**
	 * Index 0 describes 16:9 and index 1 Stretch, the same order as the menu_screen_v3 value.
	 */
	public static final String[] SCREEN_TOOLTIPS = {
			"16:9 · the original image, with bars at the sides.",
			"Stretch · the image fills the entire screen.",
	};
	/**
	 * One text per antialiasing option, indexed like AA_LABELS.
	 */
	public static final String[] AA_TOOLTIPS = {
			"Off · no antialiasing: lighter, with jagged edges.",
			"FXAA · smoother edges at very little cost.",
			"FXAA+ · smoother edges, slightly more demanding.",
	};
	/**
	 * One text per upscaling option, indexed like UPSCALE_LABELS.
	 */
	public static final String[] UPSCALE_TOOLTIPS = {
			"Normal · basic image scaling to the screen.",
			"FSR · AMD upscaling follows image edges for a sharper picture, but costs performance on mid-range devices.",
	};

	/**
	 * Loaded in onCreate; every settings helper reads it, so none of them may run before onCreate
	 * assigns it.
	 */
	public SharedPreferences prefs;
	/**
	 * Assigned only when the main menu is built and null in preview mode, which updateSaveLabel
	 * checks before writing to it.
	 */
	public TextView saveText;
	/**
	 * Created only when the driver panel is built; updateDriverLabel returns early while it is
	 * null.
	 */
	public TextView driverText;
	public TextView statusText;
	public CursorOverlay cursorView;
	public TextView hintText;
	public TrailerLayout menuVideoView;
	/**
	 * Its text switches between PLAY and CHOOSE FOLDER in updateGameDirectoryText.
	 */
	public TextView playButton;

	/**
	 * Set in onCreate before the first dpToPx call; while it is still 0, dpToPx returns 0 for
	 * every size.
	 */
	public float density;
	public WaveSunView backgroundView;
	public boolean music_allowed = true;
	/**
	 * GPU name taken from shadowzero.txt when that file marks the device unsupported; onResume
	 * puts it into its warning dialog.
	 */
	public String shadowZeroName = "";
	/**
	 * Created on the first onResume and kept for the activity's life, so its pendingApk and
	 * checked values survive later resumes.
	 */
	public DownloadContext installer;
	public LoveGlowView logoView;
	/**
	 * Limits the GPU warning dialog to one per activity instance, while the hint text is still
	 * refreshed on every resume.
	 */
	public boolean gpuWarningShown;

	/**
	 * Every view built by createPanel, plus hintText, in creation order; the end of onCreate fades
	 * and slides them in with delays that grow with the index.
	 */
	public final ArrayList<View> animatedPanels = new ArrayList<View>();
	/**
	 * True when onCreate built the preview screen; onResume then skips all menu work because the
	 * menu fields were never assigned.
	 */
	public boolean previewMode;


	/** A directory counts as a valid game folder when it contains the game executable. */
	public static boolean isValidGameDirectory(String path) {
		// Requires a regular file named default.xex, so a directory with that name fails; a null
		// path, as when a launch extra is absent, gives false.
		return path != null && new File(path, "default.xex").isFile();
	}

	/**
	 * Cancels any running animation first, so repeated calls restart from the current scale, then
	 * grows the view to 103.5% over 110 ms and hands it to TaskRunnable as the end action.
	 */
	public static void pulseView(final View v) {
		v.animate().cancel();
		v.animate().scaleX(1.035f).scaleY(1.035f).setDuration(110).withEndAction(new TaskRunnable(2, v)).start();
	}

	/**
	 * Works in two steps: without all-files access it only opens the system settings page for this
	 * package and returns, so the user must tap again after granting; with access it opens the
	 * folder-tree picker under request code 1, which onActivityResult turns into a gameDirectory
	 * path.
	 */
	public final void requestFileAccess() {
		if (!Environment.isExternalStorageManager()) {
			startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())));
			return;
		}
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
	}


	/**
	 * Rounds to the nearest pixel: at density 2.75, 6 dp is 16.5 and becomes 17.
	 */
	public final int dpToPx(float dp) {
		return Math.round(dp * density);
	}

	/**
	 * localX is a fraction of the target's visible width: 0 aims at its left edge and 0.5 at its
	 * centre. Screen coordinates are turned into cursorView coordinates by subtracting the
	 * overlay's own screen position, and the vertical aim is always the visible centre.
	 */
	public final void moveCursorToView(View target, float localX, int buttonIndex) {
		if (cursorView == null || target == null) {
			return;
		}

		Rect rect = new Rect();
		// A target that is off screen or not yet laid out has no visible rectangle, so the cursor
		// stays where it was.
		if (!target.getGlobalVisibleRect(rect)) {
			return;
		}

		int[] location = new int[2];
		cursorView.getLocationOnScreen(location);
		cursorView.moveTo(buttonIndex, rect.left + rect.width() * localX - location[0], rect.centerY() - location[1]);
	}

	/**
	 * Ends every listed running process whose name ends with :game before the import starts, then
	 * runs ImportTask in mode 1 on a new thread so file work stays off the UI thread.
	 */
	public final void importSave(Uri uri) {
		ActivityManager activityManager = getSystemService(ActivityManager.class);
		if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
				if (process.processName.endsWith(":game")) {
					Process.killProcess(process.pid);
				}
			}
		}
		new Thread(new ImportTask(this, uri, 1)).start();
	}

	/** The file at a launch extra's path, only inside the app's own folder, where other apps cannot write. */
	public final File fileInAppFolder(String path) throws IOException {
		File dir = getExternalFilesDir(null);
		// getCanonicalFile resolves .. segments and symbolic links before the prefix test, so a
		// path such as the files folder followed by /../other canonicalizes outside and is
		// rejected.
		File file = new File(path).getCanonicalFile();
		// The appended separator makes the folder itself, and siblings whose names start with its
		// name such as files2, fail the test; an unavailable external folder also throws.
		if (dir == null || !file.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException(path + " is not in " + dir);
		}
		return file;
	}

	/**
	 * Builds the rounded buttons used across the menu; a bg of 0 gives a transparent fill, which
	 * the PLAY button later replaces with its own gradient.
	 */
	public final TextView createButton(String text, int bg, int fg) {
		TextView b = new TextView(this);
		b.setText(text);
		b.setTextColor(fg);
		b.setGravity(Gravity.CENTER);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		GradientDrawable d = new GradientDrawable();
		d.setColor(bg);
		d.setCornerRadius(dpToPx(20));
		b.setBackground(d);
		b.setClickable(true);
		b.setOnTouchListener(new PressFeedbackListener(1));
		return b;
	}

	public final void updateGameDirectoryText() {
		// The checks run in order: missing file access comes before a missing folder, which comes
		// before a folder without default.xex, so exactly one message shows.
		String dir = prefs.getString("gameDirectory", null);
		boolean hasAccess = Environment.isExternalStorageManager();
		if (!hasAccess) {
			statusText.setText("Tap CHOOSE FOLDER and allow access to your files.");
		} else if (dir == null) {
			statusText.setText("Choose the folder containing default.xex for the game.");
		} else if (!isValidGameDirectory(dir)) {
			statusText.setText("No default.xex in " + dir + " (tap to change)");
		} else {
			statusText.setText(dir + "  •  tap to change");
		}
		// The same two conditions choose the label, so the button reads PLAY only when the status
		// line shows the tap-to-change text.
		playButton.setText(
				hasAccess && isValidGameDirectory(prefs.getString("gameDirectory", null)) ? "PLAY" : "CHOOSE FOLDER");
	}

	/**
	 * Each child gets zero width and weight 1, so children share the row equally unless a caller
	 * changes a weight afterwards, as onCreate does for the resolution and FPS panels; the 6 dp
	 * gap follows every child except the last.
	 */
	public final LinearLayout createHorizontalRow(View... children) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < children.length; i++) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			p.rightMargin = i < children.length - 1 ? dpToPx(6) : 0;
			row.addView(children[i], p);
		}
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLp.bottomMargin = dpToPx(6);
		// The row carries its own layout params, so callers can add it with addView(row) and still
		// get the 6 dp gap below it.
		row.setLayoutParams(rowLp);
		return row;
	}

	/** Writes the explanatory text below the settings panels. */
	public final void setHintText(String text) {
		if (hintText != null) {
			hintText.setText(text);
		}
	}

	/**
	 * Stores the id and refreshes the driver label at once; naruto.ini is not rewritten here, so
	 * callers that need it updated call writeConfig themselves, as the launch extras in onCreate
	 * do.
	 */
	public final void setGpuDriver(String id) {
		prefs.edit().putString("gpu_driver", id).apply();
		updateDriverLabel();
	}

	/**
	 * Returns null, meaning the system driver, when no id is stored, the id is empty, or it does
	 * not name a direct child of the drivers folder; otherwise SaveFiles.readDriverMeta reads the
	 * metadata from that folder.
	 */
	public final GpuDriver loadSelectedDriver() {
		String id = prefs.getString("gpu_driver", "");
		if (id == null || id.isEmpty()) {
			return null;
		}
		File driversDir = SaveFiles.getDriversDir(this);
		if (!isDirectChild(driversDir, id)) {
			return null;
		}
		return SaveFiles.readDriverMeta(new File(driversDir, id));
	}

	/**
	 * Canonicalizes both paths and requires the child's parent to be the base itself, so names
	 * such as ../x, a/b or . are refused; any IOException also counts as a refusal.
	 */
	private static boolean isDirectChild(File base, String name) {
		try {
			File canonicalBase = base.getCanonicalFile();
			File child = new File(canonicalBase, name).getCanonicalFile();
			return canonicalBase.equals(child.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Has three results with different meanings: an empty string when the file is absent, the
	 * folder is unavailable or reading fails; the name when the device is marked supported; null
	 * when a supported line ending in =0 marks it unsupported. Callers test only for null, so a
	 * missing file counts as supported.
	 */
	public final String readShadowZeroName() {
		File dir = getExternalFilesDir(null);
		File info = dir == null ? null : new File(dir, "shadowzero.txt");
		if (info == null || !info.isFile()) {
			return "";
		}
		String name = "";
		boolean supported = true;
		try (BufferedReader r = new BufferedReader(new FileReader(info))) {
			String l;
			while ((l = r.readLine()) != null) {
				// Only a value ending in =0 turns support off; any other value, or no supported
				// line at all, leaves it on. When a key repeats, the last line wins.
				if (l.startsWith("supported=")) {
					supported = !l.endsWith("=0");
				} else if (l.startsWith("name=")) {
					// substring(5) skips the five characters of name=.
					name = l.substring(5).trim();
				}

			}

		} catch (IOException e) {
			return "";
		}
		if (!supported) {
			// Kept for onResume, which names this GPU in its dialog.
			shadowZeroName = name;
		}

		return supported ? name : null;
	}

	/**
	 * Puts a bold title and a one-line subtitle on the left and the switch, scaled to 85%, on the
	 * right, then wraps the row in an untitled panel so it also joins the entrance animation.
	 */
	public final LinearLayout createToggleRow(String title, String subtitle, ToggleSwitch sw) {
		LinearLayout r = new LinearLayout(this);
		r.setOrientation(LinearLayout.HORIZONTAL);
		r.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout text = new LinearLayout(this);
		text.setOrientation(LinearLayout.VERTICAL);
		TextView t = new TextView(this);
		t.setText(title);
		t.setTextColor(0xfff5e6c4);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
		text.addView(t);
		TextView d = new TextView(this);
		d.setText(subtitle);
		d.setTextColor(0xaaffffff);
		d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
		d.setMaxLines(1);
		text.addView(d);
		r.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		sw.setScaleX(0.85f);
		sw.setScaleY(0.85f);
		r.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return createPanel(null, r);
	}

	/**
	 * The order of createPanel calls sets the order in which panels animate in, because each panel
	 * is appended to animatedPanels here.
	 */
	public final LinearLayout createPanel(String title, View content) {
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(6));
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0xaa06180f, 0x7712301c});
		background.setCornerRadius(dpToPx(14));
		// Math.max keeps the outline at least 1 px even where 1 dp would round down to 0.
		background.setStroke(Math.max(1, dpToPx(1)), 0x66f5e6c4);
		panel.setBackground(background);
		if (title != null) {
			TextView label = new TextView(this);
			label.setText(title);
			label.setTextColor(0xfff5e6c4);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
			label.setPadding(dpToPx(2), 0, 0, dpToPx(3));
			panel.addView(label);
		}

		panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		animatedPanels.add(panel);
		return panel;
	}

	/**
	 * Dispatches on the request code; any other code, a cancelled result or a result without data
	 * changes nothing.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3: the chosen document goes to importSave, which ends the game processes
		// first.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				importSave(data.getData());
			}
			return;
		}
		// Request code 2: ImportTask imports the chosen document in mode 0 on a new thread, with
		// no processes ended.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				new Thread(new ImportTask(this, data.getData(), 0)).start();
			}
			return;
		}
		// Request code 1 comes from the folder picker that requestFileAccess opens.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Turns the tree document id into a file path. For example, primary:Games/Title
			// becomes the primary external storage path plus /Games/Title, and ABCD-1234:Games
			// becomes /storage/ABCD-1234/Games. An id without a colon leaves path null, so the
			// stored folder is kept.
			String id = DocumentsContract.getTreeDocumentId(data.getData());
			int colon = id.indexOf(':');
			String path = null;
			if (colon >= 0) {
				String volume = id.substring(0, colon);
				String relative = id.substring(colon + 1);
				path = volume.equalsIgnoreCase("primary")
						? Environment.getExternalStorageDirectory().getAbsolutePath()
						: "/storage/" + volume;
				// A volume root yields an empty relative part, which would otherwise add a
				// trailing slash.
				if (!relative.isEmpty()) {
					path = path + "/" + relative;
				}

			}

			if (path != null) {
				prefs.edit().putString("gameDirectory", path).apply();
			}
			// Runs even when path stays null, so the status line matches the stored preference.
			updateGameDirectoryText();
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Entry.show(this);

		prefs = getSharedPreferences("naruto", MODE_PRIVATE);
		// Moves an old v3 resolution index into the v4 key only when no v4 value exists: indices
		// from 3 up shift by one and 0 to 2 stay, so 3 becomes 4 and 2 stays 2.
		if (!prefs.contains("menu_resolution_v4") && prefs.contains("menu_resolution_v3")) {
			int v3 = prefs.getInt("menu_resolution_v3", 1);
			prefs.edit().putInt("menu_resolution_v4", v3 >= 3 ? v3 + 1 : v3).remove("menu_resolution_v3").apply();
		}
		// Installs below defaults_version 2 lose the listed menu keys, so every selector falls
		// back to its code default, and naruto.ini is deleted so the next writeConfig starts from
		// empty lines. Because this runs after the migration, a just-migrated resolution is
		// removed too.
		if (prefs.getInt("defaults_version", 0) < 2) {
			prefs.edit().remove("menu_resolution_v4").remove("menu_screen_v3").remove("menu_stats")
					.remove("menu_performance").remove("menu_players")
					.remove("menu_fps").remove("menu_antialiasing").remove("menu_upscaling").remove("stretch")
					.putInt("defaults_version", 2).apply();
			File filesDir = getExternalFilesDir(null);
			if (filesDir != null) {
				new File(filesDir, "naruto.ini").delete();
			}
		}

		music_allowed = false;
		// density must be set before the first dpToPx call below.
		density = getResources().getDisplayMetrics().density;
		// On devices where the SaveFiles device check passes, DefaultSaveCopier in mode 1 runs on
		// its own thread while the UI is built.
		if (SaveFiles.isQualcommDevice()) {
			new Thread(new DefaultSaveCopier(this, 1)).start();
		}
		// A valid gameDirectory extra replaces the stored folder; an invalid or absent one is
		// ignored.
		String forcedDir = getIntent().getStringExtra("gameDirectory");
		if (isValidGameDirectory(forcedDir)) {
			prefs.edit().putString("gameDirectory", forcedDir).apply();
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Lets the window extend under display cutouts, which goes with the system bars being
		// hidden later.
		params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
		getWindow().setAttributes(params);
		String previewControls = getIntent().getStringExtra("previewControls");
		// In preview mode the image file named by the extra is stretched over the window with a
		// PreviewOverlay on top, and onCreate returns before any menu view, field or launch extra
		// is handled. An unreadable file decodes to null and leaves the background empty.
		if (previewControls != null) {
			previewMode = true;
			FrameLayout root = new FrameLayout(this);
			ImageView background = new ImageView(this);
			background.setScaleType(ImageView.ScaleType.FIT_XY);
			background.setImageBitmap(android.graphics.BitmapFactory.decodeFile(previewControls));
			root.addView(background);
			ControlLayout layout = new ControlLayout();
			PreviewOverlay overlay = new PreviewOverlay(this, layout);
			root.addView(overlay);
			setContentView(root);
			getWindow().setDecorFitsSystemWindows(false);
			// Hides the status and navigation bars; a swipe shows them briefly.
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
			return;
		}

		FrameLayout root = new FrameLayout(this);
		backgroundView = new WaveSunView(this);
		backgroundView.sunXRatio = 0.21f;
		backgroundView.sunYRatio = 0.36f;
		root.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The menu layout: video occupies the left, settings the right.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(dpToPx(40), dpToPx(14), dpToPx(28), dpToPx(14));
		root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Created here so moveCursorToView can target it, but added to root last so it draws above
		// every panel.
		cursorView = new CursorOverlay(this);

		menuVideoView = new TrailerLayout(this);
		LinearLayout menuColumn = new LinearLayout(this);
		menuColumn.setOrientation(LinearLayout.VERTICAL);
		menuColumn.setGravity(Gravity.CENTER);
		int screenHeightDp = Math
				.round(getResources().getDisplayMetrics().heightPixels / density);
		// Width left for the play button: the screen width minus 86 dp. The button takes 40% of
		// that, capped at 230 dp where its layout params are built.
		int screenWidthPx = getResources().getDisplayMetrics().widthPixels - dpToPx(86);
		int playWidthPx = Math.round(screenWidthPx * 0.40f);
		logoView = new LoveGlowView(this);
		// The logo is 36% of the screen height in dp, clamped to 100 to 170 dp: a 400 dp tall
		// screen gives 144 dp, and 250 dp gives 90, which is raised to 100.
		int logoPx = dpToPx(Math.min(170f, Math.max(100f, screenHeightDp * 0.36f)));
		menuColumn.addView(logoView, new LinearLayout.LayoutParams(logoPx, logoPx));
		TextView title = new TextView(this);
		title.setText("NARUTO");
		title.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
		title.setLetterSpacing(0.08f);
		title.setGravity(Gravity.CENTER);
		title.setIncludeFontPadding(false);
		title.setTextColor(0xffffffff);
		title.setShadowLayer(dpToPx(9), 0, dpToPx(2), 0xcc0b2a1a);
		title.addOnLayoutChangeListener(new TitleLayoutListener(title));

		// A second copy of the title is drawn only as a 5 dp dark stroke and stacked under the
		// filled title in a centred frame, which outlines the text; its text, typeface, size and
		// letter spacing must match the title or the outline drifts.
		TextView titleBack = new TextView(this);
		titleBack.setText(title.getText());
		titleBack.setTypeface(title.getTypeface());
		titleBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
		titleBack.setLetterSpacing(0.08f);
		titleBack.setGravity(Gravity.CENTER);
		titleBack.setIncludeFontPadding(false);
		titleBack.setTextColor(0xff0b2016);
		titleBack.getPaint().setStyle(android.graphics.Paint.Style.STROKE);
		titleBack.getPaint().setStrokeJoin(android.graphics.Paint.Join.ROUND);
		titleBack.getPaint().setStrokeWidth(dpToPx(5));
		FrameLayout titleGroup = new FrameLayout(this);
		titleGroup.addView(titleBack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		titleGroup.addView(title,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		menuColumn.addView(titleGroup);
		TextView subtitle = new TextView(this);
		subtitle.setText("STORM GENERATIONS");
		subtitle.setTextColor(0xfff5e6c4);
		subtitle.setShadowLayer(dpToPx(4), 0, dpToPx(1), 0xcc000000);
		subtitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		subtitle.setLetterSpacing(0.35f);
		subtitle.setGravity(Gravity.CENTER);
		subtitle.setPadding(0, dpToPx(2), 0, dpToPx(2));
		menuColumn.addView(subtitle);

		TextView japanese = new TextView(this);
		japanese.setText("我愛羅 · THE KAZEKAGE OF THE SAND");
		japanese.setTextColor(0xccffd27a);
		japanese.setShadowLayer(dpToPx(3), 0, dpToPx(1), 0xcc000000);
		japanese.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		japanese.setLetterSpacing(0.18f);
		japanese.setGravity(Gravity.CENTER);
		japanese.setPadding(0, 0, 0, dpToPx(10));
		menuColumn.addView(japanese);
		// The transparent fill from createButton is replaced below by a three-colour gradient.
		playButton = createButton("PLAY", 0, 0xfffff4dc);
		playButton.setLetterSpacing(0.2f);
		playButton.setMaxLines(1);
		playButton.setPadding(dpToPx(14), 0, dpToPx(14), 0);
		// Autosizing between 10 and 19 sp keeps the longer CHOOSE FOLDER label on one line within
		// the same fixed width.
		playButton.setAutoSizeTextTypeUniformWithConfiguration(10, 19, 1, TypedValue.COMPLEX_UNIT_SP);
		playButton.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
		GradientDrawable play = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0xffd94a38, 0xffb3261e, 0xff7a1410});
		play.setStroke(Math.max(1, dpToPx(1.5f)), 0xeef5e6c4);
		play.setCornerRadius(dpToPx(26));
		playButton.setBackground(play);
		playButton.setElevation(dpToPx(6));
		playButton.setOnClickListener(new MenuClickListener(this, 3));
		LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(Math.min(dpToPx(230), playWidthPx),
				dpToPx(50));
		menuColumn.addView(playButton, playParams);
		// Pulses the play button endlessly, scaling between 100% and 104% every 900 ms and
		// reversing at each end.
		android.animation.ObjectAnimator pulse = android.animation.ObjectAnimator.ofPropertyValuesHolder(playButton,
				android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.04f),
				android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.04f));
		pulse.setDuration(900);
		pulse.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
		pulse.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
		pulse.start();
		statusText = new TextView(this);
		statusText.setTextColor(0xaaffffff);
		statusText.setGravity(Gravity.CENTER);
		statusText.setMaxLines(2);
		statusText.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), 0);
		// Two lines autosized between 7 and 10 sp let long folder paths fit the fixed 36 dp
		// height.
		statusText.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, TypedValue.COMPLEX_UNIT_SP);
		statusText.setOnClickListener(new MenuClickListener(this, 4));
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36));
		menuColumn.addView(statusText, statusParams);

		TextView licensesLink = new TextView(this);
		licensesLink.setText("Licenses");
		licensesLink.setTextColor(0x77ffffff);
		licensesLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		licensesLink.setPaintFlags(licensesLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		licensesLink.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
		licensesLink.setOnClickListener(new MenuClickListener(this, 0));

		TextView shareLogLink = new TextView(this);
		shareLogLink.setText("Share log");
		shareLogLink.setTextColor(0x77ffffff);
		shareLogLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		shareLogLink.setPaintFlags(shareLogLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		shareLogLink.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
		shareLogLink.setOnClickListener(new MenuClickListener(this, 1));
		LinearLayout legalRow = new LinearLayout(this);
		legalRow.setOrientation(LinearLayout.HORIZONTAL);
		legalRow.setGravity(Gravity.CENTER);
		legalRow.addView(licensesLink);
		legalRow.addView(shareLogLink);
		menuColumn.addView(legalRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView creditLink = new TextView(this);
		creditLink.setText("Created by KitsuneDev  ·  YouTube");
		creditLink.setTextColor(0xccffb25a);
		creditLink.setShadowLayer(dpToPx(3), 0, dpToPx(1), 0xcc000000);
		creditLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		creditLink.setPaintFlags(creditLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		creditLink.setGravity(Gravity.CENTER);
		creditLink.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
		creditLink.setOnClickListener(new MenuClickListener(this, 2));
		menuColumn.addView(creditLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ScaleFitLayout fittedMenu = new ScaleFitLayout(this);
		fittedMenu.addView(menuColumn, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuVideoView.addView(fittedMenu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (music_allowed) {
			// Releases from a paused state and turns the music on.
			menuVideoView.paused = false;
			if (menuVideoView.player != null) {
				try {
					menuVideoView.player.start();
				} catch (IllegalStateException ignored) {
				}
			}
		}

		// The left column gets weight 0.36 and the settings column 0.64 of the row's width.
		layout.addView(menuVideoView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.36f));

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_VERTICAL);

		// A missing shadowzero.txt counts as present here, since only a null result marks the
		// device unsupported.
		final boolean shadowZeroPresent = readShadowZeroName() != null;
		// The stored index is clamped to 0..6 with 1 as the default, so stale values cannot index
		// past the seven labels.
		final OptionSelector resolution = new OptionSelector(this, RESOLUTION_LABELS, RESOLUTION_TAGS,
				Math.max(0, Math.min(6, prefs.getInt("menu_resolution_v4", 1))));
		resolution.setCompact(true);
		final LinearLayout resolutionPanel = createPanel("Resolution", resolution);
		resolution.setListener(new ResolutionChangeListener(this, resolution, resolutionPanel, shadowZeroPresent));

		OptionSelector fps = new OptionSelector(this, FPS_LIMIT_LABELS, null,
				Math.max(0, Math.min(2, prefs.getInt("menu_fps", 2))));
		fps.setCompact(true);
		final LinearLayout fpsPanel = createPanel("FPS", fps);
		fps.setListener(new OptionListener(this, fps, fpsPanel,1));

		// Weights are changed after createHorizontalRow has attached its equal-weight params; the
		// resolution panel ends up with 1.7 of 2.7 parts, about 63% of the row.
		float[] weights = {1.7f, 1.0f};
		View[] panels = {resolutionPanel, fpsPanel};
		LinearLayout row = createHorizontalRow(panels);
		for (int i = 0; i < panels.length; i++) {
			((LinearLayout.LayoutParams) panels[i].getLayoutParams()).weight = weights[i];
		}
		column.addView(row);
		// Index 0 is 16:9 and 1 is Stretch; writeConfig treats any nonzero value as stretch.
		OptionSelector screen = new OptionSelector(this, new String[] {"16:9", "Stretch"}, null,
				prefs.getInt("menu_screen_v3", 0));
		screen.setCompact(true);
		final LinearLayout screenPanel = createPanel("Screen", screen);
		screen.setListener(new OptionListener(this, screen, screenPanel,2));
		OptionSelector antialiasing = new OptionSelector(this, AA_LABELS, null,
				prefs.getInt("menu_antialiasing", 0));
		antialiasing.setCompact(true);
		final LinearLayout aaPanel = createPanel("Antialiasing", antialiasing);
		antialiasing.setListener(
				new AntialiasingListener(this, antialiasing, new int[] {11, 9, 10}, aaPanel, 0));

		OptionSelector upscaling = new OptionSelector(this, UPSCALE_LABELS, null,
				Math.max(0, Math.min(1, prefs.getInt("menu_upscaling", 0))));
		upscaling.setCompact(true);
		final LinearLayout upscalePanel = createPanel("Screen upscaling", upscaling);
		upscaling.setListener(
				new AntialiasingListener(this, upscaling, new int[] {16, 12, 13}, upscalePanel, 1));

		column.addView(createHorizontalRow(screenPanel, aaPanel, upscalePanel));
		// Defaults to on, the same default writeConfig uses for show_stats.
		ToggleSwitch statsSw = new ToggleSwitch(this, prefs.getBoolean("menu_stats", true));
		final LinearLayout statsPanel = createToggleRow("FPS panel", "FPS, CPU and RAM", statsSw);
		statsSw.setListener(new ToggleListener(this, statsSw, statsPanel, 0));
		LinearLayout saveHundredPanel = null;
		boolean bundledSave100 = false;
		// The Save 100% toggle appears only when the save100 asset folder lists entries; an error
		// while listing hides it.
		try {
			String[] assets = getAssets().list("save100");
			bundledSave100 = assets != null && assets.length > 0;
		} catch (IOException ignored) {
		}
		if (bundledSave100) {
			// Its starting state comes from the save100.active marker file, not from a preference.
			ToggleSwitch saveSw = new ToggleSwitch(this,
					new File(getExternalFilesDir(null), "save100.active").isFile());
			saveHundredPanel = createToggleRow("Save 100%", "everything unlocked", saveSw);
			saveSw.setListener(new ToggleListener(this, saveSw, saveHundredPanel, 1));
		}

		ToggleSwitch perf = new ToggleSwitch(this, prefs.getBoolean("menu_performance", false));
		final LinearLayout perfPanel = createToggleRow("Performance", "no shadows", perf);
		perf.setListener(new ToggleListener(this, perf, perfPanel, 2));


		// The row holds two or three panels, depending on whether the bundled save exists.
		column.addView(saveHundredPanel != null
				? createHorizontalRow(perfPanel, statsPanel, saveHundredPanel)
				: createHorizontalRow(perfPanel, statsPanel));

		LinearLayout mapRow = new LinearLayout(this);
		mapRow.setOrientation(LinearLayout.HORIZONTAL);
		mapRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView mapLabel = new TextView(this);
		mapLabel.setText("Controls · Xbox 360 · PS3");
		mapLabel.setTextColor(0xfff5e6c4);
		mapLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		mapLabel.setTypeface(Typeface.DEFAULT_BOLD);
		mapRow.addView(mapLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final TextView mapButton = createButton("MAP", 0xfff5e6c4, 0xff5a1410);
		mapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mapRow.addView(mapButton, new LinearLayout.LayoutParams(dpToPx(70), dpToPx(30)));
		final LinearLayout mapPanel = createPanel(null, mapRow);
		mapButton.setOnClickListener(new MapToggleListener(this, mapButton, mapPanel));
		LinearLayout saveRow = new LinearLayout(this);
		saveRow.setOrientation(LinearLayout.HORIZONTAL);
		saveRow.setGravity(Gravity.CENTER_VERTICAL);

		saveText = new TextView(this);
		saveText.setTextColor(0xeeffffff);
		saveText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		saveText.setMaxLines(2);
		saveRow.addView(saveText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView importButton = createButton("Import", 0xfff5e6c4, 0xff5a1410);
		importButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		saveRow.addView(importButton, new LinearLayout.LayoutParams(dpToPx(74), dpToPx(30)));
		LinearLayout savePanel = createPanel("Game save", saveRow);
		importButton.setOnClickListener(new ImportClickListener(this, importButton, 1));
		// Fills the save label now that saveText exists; onResume refreshes it again.
		updateSaveLabel();

		// The driver panel is built only on devices where the SaveFiles device check passes;
		// elsewhere driverText stays null and the save panel fills its row alone.
		if (SaveFiles.isQualcommDevice()) {
			LinearLayout driverRow = new LinearLayout(this);
			driverRow.setOrientation(LinearLayout.HORIZONTAL);
			driverRow.setGravity(Gravity.CENTER_VERTICAL);
			driverText = new TextView(this);
			driverText.setTextColor(0xeeffffff);
			driverText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
			driverText.setMaxLines(2);
			driverRow.addView(driverText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView driverButton = createButton("Change", 0xfff5e6c4, 0xff5a1410);
			driverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			driverButton.setOnClickListener(new ImportClickListener(this, driverButton, 0));
			driverRow.addView(driverButton, new LinearLayout.LayoutParams(dpToPx(66), dpToPx(30)));
			LinearLayout driverPanel = createPanel("GPU driver", driverRow);
			column.addView(createHorizontalRow(savePanel, driverPanel));
			// Called after driverText is assigned, since updateDriverLabel returns early while it
			// is null.
			updateDriverLabel();

		} else {
			column.addView(createHorizontalRow(savePanel));
		}

		OptionSelector sharpness = new OptionSelector(this, SHARPNESS_LABELS, null,
				Math.max(0, Math.min(3, prefs.getInt("menu_sharpness", 0))));
		sharpness.setCompact(true);
		LinearLayout sharpnessPanel = createPanel("Sharpness", sharpness);
		sharpness.setListener(new OptionListener(this, sharpness, sharpnessPanel, 0));
		column.addView(createHorizontalRow(sharpnessPanel, mapPanel));
		hintText = new TextView(this);
		hintText.setText("Tap an option: each one uses a jutsu. "
				+ "⚠ FXAA+, FSR and sharpness cost performance; if FPS drops, use Off and Normal.");
		hintText.setTextColor(0xccf5e6c4);
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		hintText.setMaxLines(2);
		hintText.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), 0);
		column.addView(hintText);
		// hintText is not built by createPanel, so it is registered here and animates in last.
		animatedPanels.add(hintText);
		ScaleFitLayout fittedColumn = new ScaleFitLayout(this);
		fittedColumn.addView(column, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.64f);
		columnParams.leftMargin = dpToPx(14);
		layout.addView(fittedColumn, columnParams);

		// Added after the layout so the cursor overlay draws on top of all menu views.
		root.addView(cursorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		getWindow().setDecorFitsSystemWindows(false);
		WindowInsetsController controller = getWindow().getInsetsController();
		if (controller != null) {
			controller.hide(WindowInsets.Type.systemBars());
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}

		// The left column slides in from 40 dp to the left over 500 ms. Each registered panel
		// slides in from 60 dp to the right over 420 ms, starting after 150 ms plus 80 ms per
		// index, so index 5 starts at 550 ms.
		menuVideoView.setAlpha(0f);
		menuVideoView.setTranslationX(-dpToPx(40));
		menuVideoView.animate().alpha(1f).translationX(0f).setDuration(500)
				.setInterpolator(new DecelerateInterpolator(1.6f)).start();
		for (int i = 0; i < animatedPanels.size(); i++) {
			View panel = animatedPanels.get(i);
			panel.setAlpha(0f);
			panel.setTranslationX(dpToPx(60));
			panel.animate().alpha(1f).translationX(0f).setStartDelay(150 + i * 80).setDuration(420)
					.setInterpolator(new DecelerateInterpolator(1.6f)).start();
		}

		// Imports a GPU driver passed in the launch intent, from the app's own folder only.
		String pendingDriver = getIntent().getStringExtra("importDriver");
		// fileInAppFolder throws for paths outside the app folder; that and any import failure are
		// logged and the stored driver is kept, yet writeConfig still runs.
		if (pendingDriver != null) {
			try {
				Uri driverUri = Uri.fromFile(fileInAppFolder(pendingDriver));
				GpuDriver imported;
				// try-with-resources closes the stream even when importGpuDriver throws.
				try (InputStream driverIn = getContentResolver().openInputStream(driverUri)) {
					imported = SaveFiles.importGpuDriver(this, driverIn);
				}
				setGpuDriver(imported.id);
			} catch (Exception ex) {
				Log.e("naruto", "importDriver: " + ex.getMessage());
			}
			writeConfig();
		}
		// Imports a save passed in the launch intent, from the app's own folder only.
		String pendingUri = getIntent().getStringExtra("importSave");
		if (pendingUri != null) {
			try {
				// importSave ends the game processes and imports on a background thread; only a
				// path outside the app folder is caught here.
				importSave(Uri.fromFile(fileInAppFolder(pendingUri)));
			} catch (IOException ex) {
				Log.e("naruto", "importSave: " + ex.getMessage());
			}
		}
		// Selects a driver passed in the launch intent.
		String pendingDriverId = getIntent().getStringExtra("selectDriver");
		// The id is stored without checks; loadSelectedDriver later treats an id that is not a
		// direct child of the drivers folder as the system driver.
		if (pendingDriverId != null) {
			setGpuDriver(pendingDriverId);
			writeConfig();
		}

	}


	/**
	 * Releases the menu video player whenever the activity leaves the foreground; the null check
	 * covers preview mode, where the menu is never built.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		if (menuVideoView != null) {
			menuVideoView.paused = true;
			menuVideoView.releasePlayer();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Preview mode has no menu views, so every refresh below would reach unassigned fields.
		if (previewMode) {
			return;
		}
		// installer persists across resumes, so its pending package and its checked value carry
		// over.
		if (installer == null) {
			installer = new DownloadContext(this);
		}
		// Installs a pending package once the permission to install packages is granted.
		if (installer.pendingApk != null && installer.context.getPackageManager().canRequestPackageInstalls()) {
			// pendingApk is cleared before installing, so a later resume does not install the same
			// file again.
			File apk = installer.pendingApk;
			installer.pendingApk = null;
			installer.install(apk);
		} else if (!installer.checked) {
			// checked is set before the background task starts, so at most one such TaskRunnable
			// runs for the installer per activity instance.
			installer.checked = true;
			new Thread(new TaskRunnable(5, installer)).start();
		}
		if (menuVideoView != null && music_allowed) {
			menuVideoView.paused = false;
			if (menuVideoView.player != null) {
				try {
					menuVideoView.player.start();
				} catch (IllegalStateException ignored) {
				}
			}
		}

		// Refreshes in case folder access or the save changed while another screen was shown.
		updateGameDirectoryText();
		updateSaveLabel();
		boolean bundled100 = false;
		try {
			String[] assets = getAssets().list("save100");
			bundled100 = assets != null && assets.length > 0;
		} catch (IOException ignored) {
		}
		// A one-time default whose flag is saved before the attempt, so a failed install is not
		// retried on later resumes. Without a save100.active marker, the bundled save is installed
		// and recreate() rebuilds the menu so the Save 100% toggle reads the new marker.
		if (bundled100 && !prefs.getBoolean("save100_default_done", false)) {
			prefs.edit().putBoolean("save100_default_done", true).apply();
			if (!new File(getExternalFilesDir(null), "save100.active").isFile()) {
				try {
					SaveFiles.installBundledSave(this);
					recreate();
				} catch (IOException e) {
					setHintText("Could not enable the 100% save: " + e.getMessage());
				}
			}
		}
		// Warns once per install, not once per activity: a null result means shadowzero.txt marks
		// the device unsupported, and readShadowZeroName has just stored the GPU name the message
		// shows.
		String shadowZero = readShadowZeroName();
		if (shadowZero == null && !prefs.getBoolean("shadowzero_unsupported_warned", false)) {
			prefs.edit().putBoolean("shadowzero_unsupported_warned", true).apply();
			new AlertDialog.Builder(this).setTitle("shadowZero unavailable")
					.setMessage("This phone cannot run shadowZero: the GPU (" + shadowZeroName
							+ ") lacks its required Vulkan features. The game uses Xenia.")
					.setPositiveButton("OK", null).show();
		}
		// Warns about GPU features listed as missing in gpu_caps.txt.
		File capsFile = new File(getExternalFilesDir(null), "gpu_caps.txt");
		String gpuWarning = null;
		if (capsFile.exists()) {
			// Parses key=value lines; lines without = or starting with = are skipped, and a later
			// duplicate key replaces an earlier one.
			LinkedHashMap<String, String> caps = new LinkedHashMap<String, String>();
			// A read error keeps whatever was parsed but suppresses the warning.
			boolean capsRead = true;
			try (BufferedReader r = new BufferedReader(new FileReader(capsFile))) {
				String l;
				while ((l = r.readLine()) != null) {
					int eq = l.indexOf('=');
					if (eq > 0) {
						caps.put(l.substring(0, eq), l.substring(eq + 1).trim());
					}

				}

			} catch (IOException ignored) {
				capsRead = false;
			}

			StringBuilder missing = new StringBuilder();
			String[][] mandatory = {
					{"geometryShader", "geometry shader (parts of the image may be missing)"},
					{"fullDrawIndexUint32", "32-bit indices"},
					{"RGBA16F", "16-bit float color target (brightness)"},
			};
			for (String[] m : mandatory) {
				// Only an explicit 0 counts as missing; an absent key is not reported.
				if ("0".equals(caps.get(m[0]))) {
					if (missing.length() > 0) {
						missing.append(", ");
					}
					missing.append(m[1]);
				}
			}
			// Depth with stencil is reported missing only when both D24S8 and D32S8 are 0, so one
			// available format is enough to skip it.
			if ("0".equals(caps.get("D24S8")) && "0".equals(caps.get("D32S8"))) {
				if (missing.length() > 0) {
					missing.append(", ");
				}
				missing.append("depth with stencil");
			}

			if (capsRead && missing.length() > 0) {
				// For example, geometryShader=0 and RGBA16F=0 list the geometry shader and the
				// 16-bit float color target, joined by a comma. The GPU name prints as null when
				// the file has no name line.
				gpuWarning = "Warning: your GPU (" + caps.get("name") + ") lacks: " + missing + ".";
			}

		}

		// The hint text is updated on every resume, but the dialog appears once per activity
		// instance.
		if (gpuWarning != null) {
			setHintText(gpuWarning);
			if (!gpuWarningShown) {
				gpuWarningShown = true;
				new AlertDialog.Builder(this).setTitle("GPU warning")
						.setMessage(gpuWarning + " The game may start with rendering errors or freezes.")
						.setPositiveButton("OK", null).show();
			}

		}

		// Detects a game closure after a custom driver is selected.
		File testMarker = getExternalFilesDir(null) == null ? null
				: new File(getExternalFilesDir(null), "gpu_driver_testing");
		if (testMarker != null && testMarker.isFile()) {
			// The marker is deleted before the dialog, so the question is asked once per marker
			// file; with the system driver selected nothing is shown.
			testMarker.delete();
			GpuDriver testing = loadSelectedDriver();
			if (testing != null) {
				new AlertDialog.Builder(this).setTitle("The game closed with driver " + testing.displayName())
						.setMessage("It may not be compatible with this phone. Switch back to the system driver?")
						.setPositiveButton("Use system driver", new DialogButtonListener(1, this))
						.setNegativeButton("Keep", null).show();
			}

		}

	}

	/**
	 * Does nothing without the driver panel; otherwise it shows the selected driver's display
	 * name, or the system-driver text when loadSelectedDriver returns null.
	 */
	public final void updateDriverLabel() {
		if (driverText == null) {
			return;
		}
		GpuDriver selected = loadSelectedDriver();
		driverText.setText(selected == null ? "System (phone default)" : selected.displayName());
	}

	public final void updateSaveLabel() {
		if (saveText == null) {
			return;
		}
		File save = SaveFiles.findSaveFile(this);
		// A missing save file and a zero-length one both count as no save.
		if (save == null || save.length() == 0) {
			saveText.setText("No save yet");
		} else {
			String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
					.format(new Date(save.lastModified()));
			// Size in KB by integer division, floored at 1: 300 bytes shows 1 KB and 5000 bytes
			// shows 4 KB.
			saveText.setText("Current save: " + Math.max(1, save.length() / 1024) + " KB · " + date);
		}

	}

	/** Writes the menu settings to naruto.ini, keeping the lines of keys it does not set. */
	public final void writeConfig() {
		// Clamped like the selector, so RENDER_SIZES and RENDER_HEIGHTS are never indexed out of
		// range.
		int res = Math.max(0, Math.min(6, prefs.getInt("menu_resolution_v4", 1)));
		boolean stretch = prefs.getInt("menu_screen_v3", 0) != 0;
		boolean perf = prefs.getBoolean("menu_performance", false);
		// LinkedHashMap keeps the order in which keys are first put. Putting a key again, as
		// performance mode does for antialiasing, replaces its value but keeps its place, and that
		// order is the order of the lines appended to the file.
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		values.put("game_directory", prefs.getString("gameDirectory", null));
		values.put("render_size", RENDER_SIZES[res]);
		values.put("resolution_scale", "1");
		values.put("stretch", stretch ? "1" : "0");
		values.put("shading_rate", "off");
		values.put("shadow_blur", "1");
		// Without shadowZero, high resolutions fall back to FXAA+ and FSR.
		boolean forceSmoothing = res >= 4 && readShadowZeroName() == null;
		// For example, resolution index 4 (1080p) with shadowzero.txt marking the device
		// unsupported writes fxaa_hq and fsr whatever the selectors say. With the file missing,
		// readShadowZeroName returns an empty string and the selector values are used.
		values.put("antialiasing",
				forceSmoothing ? "fxaa_hq"
						: AA_VALUES[Math.max(0, Math.min(2, prefs.getInt("menu_antialiasing", 0)))]);
		values.put("upscaling",
				forceSmoothing ? "fsr"
						: UPSCALE_VALUES[Math.max(0, Math.min(1, prefs.getInt("menu_upscaling", 0)))]);
		values.put("show_stats", prefs.getBoolean("menu_stats", true) ? "1" : "0");
		values.put("frame_rate", FPS_VALUES[Math.max(0, Math.min(2, prefs.getInt("menu_fps", 2)))]);
		values.put("player1", PLAYER_SLOTS[0][0]);
		values.put("player2", PLAYER_SLOTS[0][1]);
		values.put("performance_mode", perf ? "1" : "0");
		// These later puts override the earlier ones, forced smoothing included: performance mode
		// always writes antialiasing off and bilinear upscaling.
		if (perf) {
			values.put("antialiasing", "off");
			values.put("upscaling", "bilinear");
		}
		// Takes the first 16 rows of ControllerMapActivity.BUTTONS, using column 0 as the key
		// suffix and column 3 as the default when no preference exists. Each button then writes a
		// pad2_ and a pad_ entry, such as pad_X and pad2_X, with the saved value or that default.
		String[] pads = new String[16];
		for (int i = 0; i < 16; i++) {
			pads[i] = ControllerMapActivity.BUTTONS[i][0];
		}
		for (String pad : pads) {
			String p2Key = "pad2_" + pad;
			String p2Def = "none";
			for (String[] d : ControllerMapActivity.BUTTONS) {
				if (d[0].equals(pad)) {
					p2Def = d[3];
					break;
				}
			}
			values.put(p2Key, prefs.getString(p2Key, p2Def));
			String p1Key = "pad_" + pad;
			String p1Def = "none";
			for (String[] d : ControllerMapActivity.BUTTONS) {
				if (d[0].equals(pad)) {
					p1Def = d[3];
					break;
				}
			}
			values.put(p1Key, prefs.getString(p1Key, p1Def));
		}

		// Any non-null result, including the empty string for a missing file, selects renut; only
		// null selects xenos.
		values.put("xnr.sa2_renderer", readShadowZeroName() != null ? "renut" : "xenos");
		values.put("xnr.renut_present_stretch", stretch ? "true" : "false");
		values.put("xnr.szr_present_trim", "0");

		values.put("xnr.szr_present_aspect", "1.7777778");
		// Copies the bundled pipeline list out of the assets when its size differs.
		boolean warm = false;
		File baseList = getExternalFilesDir(null) == null
				? null
				: new File(getExternalFilesDir(null), "pipeline_list_base.bin");
		if (baseList != null) {
			// Reads the whole asset into memory and rewrites the copy only when the file is
			// missing or its length differs from the asset; read and write failures are ignored.
			try (java.io.InputStream in = getAssets().open("pipeline_list_base.bin");
					java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream()) {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					buf.write(buffer, 0, n);
				}

				if (!baseList.isFile() || baseList.length() != buf.size()) {
					java.nio.file.Files.write(baseList.toPath(), buf.toByteArray());
				}

			} catch (IOException ignored) {
			}

			// warm depends only on a copy existing afterwards, so an older copy still enables it
			// if this copy failed; without any copy, the base list name is written empty.
			warm = baseList.isFile();
		}

		values.put("xnr.szr_prebuild_warm", warm ? "true" : "false");
		values.put("xnr.szr_prebuild_base_list", warm ? "pipeline_list_base.bin" : "");

		values.put("xnr.szr_prebuild_base_depth24", "true");
		// Uses the upscaling preference directly, so forced FSR and performance mode do not change
		// this value.
		values.put("xnr.szr_present_upscale",
				Math.max(0, Math.min(1, prefs.getInt("menu_upscaling", 0))) == 1 ? "1" : "0");
		values.put("xnr.szr_present_sharpness",
				SHARPNESS_VALUES[Math.max(0, Math.min(3, prefs.getInt("menu_sharpness", 0)))]);
		values.put("xnr.renut_brightness_gamma", "1.0");
		values.put("xnr.sa2_render_height_handheld", RENDER_HEIGHTS[res]);
		values.put("xnr.szr_performance", perf ? "true" : "false");
		values.put("xnr.szr_resolve_dirty_rect", "true");
		values.put("xnr.szr_resolve_host_levels", "false");
		values.put("xnr.szr_edram_height_cap", "true");
		values.put("xnr.szr_depth_resolve_float_fb", "true");
		values.put("xnr.szr_clear_load_ops", "true");
		values.put("xnr.szr_defer_texture_clears", "true");
		values.put("xnr.szr_packed_2_10_10_10", "true");
		values.put("xnr.szr_depth24", "true");
		values.put("xnr.szr_depth24_float", "true");
		values.put("xnr.szr_shadow_map_max_height", "720");
		// GPU budget and stream cache follow the device's total RAM in MB.
		long memMb = 0;
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
			// totalMem is in bytes, and shifting right by 20 divides by 1048576; a failure leaves
			// 0.
			memMb = mi.totalMem >> 20;
		} catch (RuntimeException ignored) {
		}
		values.put("xnr.banjo_renut_memory_policy", "true");
		// Budget tiers: 0 MB (unknown) writes 0, up to 4608 MB writes 900, up to 6656 MB writes
		// 1400, and more writes 0. For example, 5600 MB gets 1400 with a 64 MB stream cache, 11000
		// MB gets 0 with 128 MB, and unknown memory also gets 128.
		values.put("xnr.gpu_budget_mb", memMb == 0 ? "0" : memMb <= 4608 ? "900"
				: memMb <= 6656 ? "1400" : "0");
		values.put("xnr.banjo_renut_stream_cache_mb", (memMb == 0 || memMb > 6656) ? "128" : "64");
		values.put("env.NARUTO_PASS_BARRIERS", "auto");
		values.put("env.NARUTO_TEX_FRAGMENT_ONLY", "auto");
		values.put("xenia.async_shader_compilation", "false");
		values.put("xenia.texture_cache_memory_limit_soft", "96");
		values.put("xenia.texture_cache_memory_limit_hard", "192");
		// The driver entries are filled only when the SaveFiles device check passes and a valid
		// driver is selected; otherwise both are written empty. The folder path ends with a slash.
		GpuDriver gpu = SaveFiles.isQualcommDevice() ? loadSelectedDriver() : null;
		values.put("env.NARUTO_GPU_DRIVER_DIR",
				gpu == null ? "" : new File(SaveFiles.getDriversDir(this), gpu.id).getAbsolutePath() + "/");
		values.put("env.NARUTO_GPU_DRIVER_LIBRARY", gpu == null ? "" : gpu.library);
		values.put("env.NARUTO_NATIVE_LIBRARY_DIR", getApplicationInfo().nativeLibraryDir);
		// commit writes the stretch flag synchronously before the file is touched, and it happens
		// even when the external folder is unavailable and the method returns without writing
		// naruto.ini.
		prefs.edit().putBoolean("stretch", stretch).commit();
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			return;
		}

		File f = new File(dir, "naruto.ini");
		ArrayList<String> lines = new ArrayList<String>();
		// Merges with the existing file. A line is kept in place when its key, taken before the
		// first = and trimmed, is not set here; lines without = or starting with = are kept too.
		// Lines for keys set here are dropped and appended afterwards in map order, so their old
		// position is lost.
		if (f.isFile()) {
			try (BufferedReader r = new BufferedReader(new FileReader(f))) {
				String l;
				while ((l = r.readLine()) != null) {
					int eq = l.indexOf('=');
					String key = eq > 0 ? l.substring(0, eq).trim() : null;
					if (key == null || !values.containsKey(key)) {
						lines.add(l);
					}

				}

			} catch (IOException e) {
				// On a read error all kept lines are discarded, so the file is rewritten with only
				// the keys set here.
				lines.clear();
			}

		}
		for (java.util.Map.Entry<String, String> e : values.entrySet()) {
			// Written as key = value; the reader above trims the key, so both the spaced and
			// unspaced forms are recognised on the next run.
			lines.add(e.getKey() + " = " + e.getValue());
		}
		try (Writer w = new FileWriter(f)) {
			for (String l : lines) {
				w.write(l);
				w.write('\n');
			}

		} catch (IOException e) {
			Toast.makeText(this, "Could not write naruto.ini: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}


}
