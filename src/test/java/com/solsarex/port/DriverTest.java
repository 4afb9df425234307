/*
 * Robolectric tests of the launcher's custom GPU driver handling. They cover picking a driver .zip
 * through the Change button, importing or selecting drivers through launch extras, the startup
 * driver install, the offer to return to the system driver after a game ran with a custom one, and
 * the GPU capability warnings shown on resume. setUp calls host() and reports the hardware as
 * qcom, and the tests use Start's helpers. Results are read from toasts, the driver label, the
 * gpu_driver preference and lines of naruto.ini.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.menu.DefaultSaveCopier;
import app.menu.SaveFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
	/**
	 * From this name, version and library, the tests expect the install folder Turnip_Mesa-24.1,
	 * the label Turnip Mesa 24.1 and the library line in naruto.ini.
	 */
	static final String META = "{\"name\":\"Turnip Mesa\",\"driverVersion\":\"24.1\",\"libraryName\":\"libvulkan_freedreno.so\"}";

	@Before
	public void setUp() {
		host();
		ShadowBuild.setHardware("qcom");
	}

	/** A driver .zip holding these entries (name, text, ...). */
	static File zip(String... entries) throws Exception {
		// The name carries the argument count, so a four-argument call writes driver4.zip. Calls
		// with the same count overwrite the same file.
		File zip = new File(files(), "driver" + entries.length + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments alternate entry name and text, so i steps by two.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	static File drivers() {
		return SaveFiles.getDriversDir(RuntimeEnvironment.getApplication());
	}

	static String pickDriver(LauncherActivity launcher, File zip) throws Exception {
		// waitFor ends once the latest toast is a different String object from the one seen
		// before.
		String before = ShadowToast.getTextOfLatestToast();
		// Request code 2 is the one the Change button starts its picker with, as the first test
		// asserts.
		launcher.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void changeInstallsAPickedDriverAndPlayPassesIt() throws Exception {
		LauncherActivity launcher = launch().get();
		assertEquals("System (phone default)", launcher.driverText.getText().toString());
		tap(launcher, findText(launcher.getWindow().getDecorView(), "Change"), 0.5f);
		assertEquals(2, shadowOf(launcher).peekNextStartedActivityForResult().requestCode);
		assertEquals("Driver installed: Turnip Mesa 24.1",
				pickDriver(launcher, zip("meta.json", META, "lib/libvulkan_freedreno.so", "so")));
		assertEquals("Turnip_Mesa-24.1", prefs().getString("gpu_driver", ""));
		assertEquals("Turnip Mesa 24.1", launcher.driverText.getText().toString());
		String ini = read(new File(files(), "naruto.ini"));
		// The driver folder is written with a trailing slash and each setting ends in a newline,
		// so contains() matches the whole line.
		assertTrue(ini.contains("env.NARUTO_GPU_DRIVER_DIR = " + new File(drivers(), "Turnip_Mesa-24.1").getAbsolutePath() + "/\n"));
		assertTrue(ini.contains("env.NARUTO_GPU_DRIVER_LIBRARY = libvulkan_freedreno.so\n"));

		// A same-named driver replaces the installed one.
		pickDriver(launcher, zip("meta.json", META, "libvulkan_freedreno.so", "new", "notes.txt", ""));
		// The second zip holds the library at its root rather than under lib/. Its content must
		// replace the earlier file in the same folder, leaving one driver folder.
		assertEquals("new", read(new File(drivers(), "Turnip_Mesa-24.1/libvulkan_freedreno.so")));
		assertEquals(1, drivers().list().length);
	}

	@Test
	public void aZipWithoutItsMetaOrLibraryInstallsNothing() throws Exception {
		LauncherActivity launcher = launch().get();
		// Both zips get the same refusal. The first lacks meta.json, and the second has meta.json
		// but not the file its libraryName names.
		String refused = "Could not install the driver: the .zip is not an AdrenoTools driver (meta.json or the .so is missing)";
		assertEquals(refused, pickDriver(launcher, zip("libvulkan_freedreno.so", "so")));
		assertEquals(refused, pickDriver(launcher, zip("meta.json", META, "other.so", "so", "x", "")));
		assertEquals(0, drivers().list().length);
		assertEquals("System (phone default)", launcher.driverText.getText().toString());
	}

	@Test
	public void launchExtrasImportAndSelectDrivers() throws Exception {
		// A driver .zip outside the app's folder is not taken.
		File outside = new File(files().getParentFile(), "driver.zip");
		// The zip is built in files() and moved to that folder's parent, outside the app's folder.
		// Importing it must leave the label at System and create no driver folder.
		zip("meta.json", META, "libvulkan_freedreno.so", "so").renameTo(outside);
		assertEquals("System (phone default)", launch("importDriver", outside.getPath()).get().driverText.getText().toString());
		assertFalse(drivers().exists() && drivers().list().length > 0);
		LauncherActivity launcher = launch("importDriver", zip("meta.json", META, "libvulkan_freedreno.so", "so").getPath()).get();
		assertEquals("Turnip Mesa 24.1", launcher.driverText.getText().toString());
		assertTrue(read(new File(files(), "naruto.ini")).contains("env.NARUTO_GPU_DRIVER_LIBRARY = libvulkan_freedreno.so\n"));

		// A valid driver outside the drivers folder is not taken.
		SaveFiles.copyRecursive(new File(drivers(), "Turnip_Mesa-24.1"), new File(drivers().getParentFile(), "outside"));
		launcher = launch("selectDriver", "../outside").get();
		assertEquals("System (phone default)", launcher.driverText.getText().toString());
		assertTrue(read(new File(files(), "naruto.ini")).contains("env.NARUTO_GPU_DRIVER_LIBRARY = \n"));
		launcher = launch("selectDriver", "Turnip_Mesa-24.1").get();
		assertEquals("Turnip Mesa 24.1", launcher.driverText.getText().toString());
	}

	@Test
	public void withNoBundledDriversTheStartupInstallOnlyRefreshesTheLabel() {
		LauncherActivity launcher = launch().get();
		launcher.driverText.setText("stale");
		// The copier is run directly with mode 1, and settle() lets any posted work finish before
		// the label is read.
		new DefaultSaveCopier(launcher, 1).run();
		settle();
		assertEquals("System (phone default)", launcher.driverText.getText().toString());
		assertFalse(drivers().exists() && drivers().list().length > 0);
	}

	@Test
	public void afterAGameWithACustomDriverTheLauncherOffersTheSystemDriver() throws Exception {
		launch("importDriver", zip("meta.json", META, "libvulkan_freedreno.so", "so").getPath());
		// The marker stands for a game that started with a custom driver and never reported
		// metrics, since NarutoActivity deletes it on its first onMetrics call.
		new File(files(), "gpu_driver_testing").createNewFile();
		LauncherActivity launcher = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The game closed with driver Turnip Mesa 24.1", shadowOf(dialog).getTitle().toString());
		assertFalse(new File(files(), "gpu_driver_testing").exists());
		// Accepting the dialog must set gpu_driver to empty and rewrite the ini with an empty
		// driver folder.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("", prefs().getString("gpu_driver", null));
		assertEquals("System (phone default)", launcher.driverText.getText().toString());
		assertTrue(read(new File(files(), "naruto.ini")).contains("env.NARUTO_GPU_DRIVER_DIR = \n"));
	}

	@Test
	public void gpuCapsAndShadowZeroWarningsShowOnResume() throws Exception {
		// Features are key=value with 0 for missing. Geometry shaders and both depth-stencil
		// formats are missing and named in the warning, while fullDrawIndexUint32=1 adds nothing.
		write(new File(files(), "gpu_caps.txt"), "name=Adreno 610\ngeometryShader=0\nfullDrawIndexUint32=1\nD24S8=0\nD32S8=0\n");
		write(new File(files(), "shadowzero.txt"), "supported=0\nname=Adreno 610\n");
		var controller = launch();
		String warning = "Warning: your GPU (Adreno 610) lacks: geometry shader (parts of the image may be missing), depth with stencil.";
		assertEquals(warning, controller.get().hintText.getText().toString());
		assertEquals("GPU warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Two dialogs are shown and the first holds the caps text. Pausing and resuming must not
		// show them again, so the count stays 2.
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage().toString().contains("(Adreno 610) lacks"));
		controller.pause().resume();
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

		// One depth-stencil format is enough.
		write(new File(files(), "gpu_caps.txt"), "name=X\nD24S8=0\nD32S8=1\n");
		controller.pause().resume();
		// This file lacks nothing that is warned of, so the hint keeps the earlier warning. The
		// next file's RGBA16F=0 produces a new one.
		assertEquals(warning, controller.get().hintText.getText().toString());
		write(new File(files(), "gpu_caps.txt"), "name=X\nD24S8=0\nD32S8=1\nRGBA16F=0\n");
		controller.pause().resume();
		assertTrue(controller.get().hintText.getText().toString().endsWith("lacks: 16-bit float color target (brightness)."));
	}
}
