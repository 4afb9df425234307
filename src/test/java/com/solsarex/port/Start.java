package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a user would: LauncherActivity on a landscape phone screen, with the launch
 * extras gameDirectory, previewControls, importDriver, importSave and selectDriver taken from -D
 * properties, all-files access granted (-Daccess=false withholds it), -Dqualcomm=true for a
 * Qualcomm device, and -Dtap=PLAY or -Dtap=MAP to press that button and show the screen it opens.
 * Writes PNG screenshots under target/screens/. Also holds the helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		allowFileAccess(!"false".equals(System.getProperty("access")));
		if (Boolean.getBoolean("qualcomm")) {
			ShadowBuild.setHardware("qcom");
		}
		ArrayList<String> extras = new ArrayList<>();
		for (String extra : new String[] {"gameDirectory", "previewControls", "importDriver", "importSave", "selectDriver"}) {
			if (System.getProperty(extra) != null) {
				extras.add(extra);
				String value = System.getProperty(extra);
				// The launcher takes these files only from its own folder, where a user pushes them first.
				if (extra.startsWith("import")) {
					File pushed = new File(files(), new File(value).getName());
					app.menu.SaveFiles.copyFile(new File(value), pushed);
					value = pushed.getPath();
				}
				extras.add(value);
			}
		}
		ActivityController<LauncherActivity> controller = launch(extras.toArray(new String[0]));
		// Lets the update check and any import on a worker thread answer.
		Thread.sleep(1000);
		settle();
		// The first resume may install the bundled 100% save and recreate the launcher.
		LauncherActivity launcher = controller.get();
		shoot(launcher, "launcher");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			shoot(dialog.getWindow().getDecorView(), "dialog");
		}
		String tap = System.getProperty("tap");
		if (tap != null) {
			findText(launcher.getWindow().getDecorView(), tap.equals("PLAY") ? launcher.playButton.getText().toString() : tap)
					.performClick();
			settle();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity screen = Robolectric.buildActivity(type, next).setup().get();
				Thread.sleep(1500);
				settle();
				shoot(screen, type.getSimpleName());
			}
		}
	}

	/** A started launcher with these extras (name, value, ...), its first frames run. */
	static ActivityController<LauncherActivity> launch(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
		// As on a device, the shown window gets the focus.
		controller.windowFocusChanged(true);
		settle();
		return controller;
	}

	/** The host as the tests share it: file access granted, the one-time 100% save already done. */
	static void host() {
		allowFileAccess(true);
		prefs().edit().putBoolean("save100_default_done", true).commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
	}

	static File files() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** A finger's tap on view at fraction fx of its width, sent through the window as a user's. */
	static void tap(Activity activity, View view, float fx) {
		android.graphics.Rect shown = new android.graphics.Rect();
		view.getGlobalVisibleRect(shown);
		float x = shown.left + shown.width() * fx, y = shown.exactCenterY();
		long t = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that follows the TextView titled title in its parent (a panel's content). */
	static View after(Activity activity, String title) {
		View label = findText(activity.getWindow().getDecorView(), title);
		ViewGroup parent = (ViewGroup) label.getParent();
		return parent.getChildAt(parent.indexOfChild(label) + 1);
	}

	/** The switch of the toggle row titled title. */
	static View toggle(Activity activity, String title) {
		return ((ViewGroup) findText(activity.getWindow().getDecorView(), title).getParent().getParent()).getChildAt(1);
	}

	static String read(File file) throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws java.io.IOException {
		java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The host's shared storage, with all-files access granted or not. */
	static void allowFileAccess(boolean allowed) {
		ShadowEnvironment.addExternalDir("storage");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Runs what the UI thread has due within the next 3 seconds. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Runs the UI thread until a worker's result arrives, for up to 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The view under root whose text is text, or null. */
	static View findText(View root, String text) {
		if (root instanceof TextView t && text.contentEquals(t.getText())) {
			return root;
		}
		if (root instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void shoot(Activity activity, String name) throws Exception {
		shoot(activity.getWindow().getDecorView(), name);
	}

	static void shoot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
