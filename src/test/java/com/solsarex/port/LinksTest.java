/*
 * Robolectric tests for the launcher's link rows and for the log content provider. They cover the
 * licence dialog, sharing naruto.log through a chooser, the provider's read-only rules that serve
 * a single file, and the credit link both with and without an activity able to open it.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	/**
	 * The one URI the provider serves; shared streams are compared against it, and the provider is
	 * queried with it directly.
	 */
	static final Uri LOG = Uri.parse("content://com.solsarex.port.logs/naruto.log");

	@Before
	public void setUp() {
		host();
	}

	@Test
	public void licensesShowsTheShippedLicenceText() {
		LauncherActivity launcher = launch().get();
		tap(launcher, findText(launcher.getWindow().getDecorView(), "Licenses"), 0.5f);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open-source licenses", shadowOf(dialog).getTitle().toString());
		// The dialog's view is a ScrollView whose first child is the licence TextView.
		String text = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
		assertTrue(text.contains("Xenia") && text.contains("MIT License") && text.contains("libadrenotools"));
	}

	@Test
	public void shareLogSendsTheLogThroughTheProvider() throws Exception {
		LauncherActivity launcher = launch().get();
		tap(launcher, findText(launcher.getWindow().getDecorView(), "Share log"), 0.5f);
		// Before any log file exists, the tap shows this message instead of sharing.
		assertEquals("No log yet: start the game once, then try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		write(new File(files(), "naruto.log"), "core: 60 fps\n");
		tap(launcher, findText(launcher.getWindow().getDecorView(), "Share log"), 0.5f);
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps an ACTION_SEND_MULTIPLE intent whose first stream is the provider URI,
		// with a read grant so the receiving app can open it.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(LOG, streams.get(0));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String config = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text extra summarises the current settings; with nothing stored, it reports the
		// defaults.
		assertTrue(config, config.contains("\nResolution: 480p, antialiasing: Off, upscaling: Normal\nRenderer: shadowZero\nDriver: sistema"));
		// Reading through the resolver returns the file's bytes unchanged.
		try (InputStream in = launcher.getContentResolver().openInputStream(streams.get(0))) {
			assertEquals("core: 60 fps\n", new String(in.readAllBytes()));
		}
	}

	@Test
	public void theLogProviderServesListedLogsReadOnly() throws Exception {
		write(new File(files(), "naruto.log"), "12345");
		write(new File(files(), "naruto.ini"), "secret");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try (Cursor cursor = resolver.query(LOG, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("naruto.log", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// SIZE is the file's byte length: 5 for the five characters written above.
			assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals("text/plain", resolver.getType(LOG));
		// A file the provider does not list and a path below its root are both refused, by open
		// and by query alike.
		for (String refused : new String[] {"naruto.ini", "x/naruto.log"}) {
			Uri other = Uri.parse("content://com.solsarex.port.logs/" + refused);
			assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
			assertNull(resolver.query(other, null, null, null, null));
		}
		// Opening for writing fails and delete is unsupported, so the provider can only be read.
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(LOG));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(LOG, null, null));
	}

	@Test
	public void theCreditLinkOpensTheChannelOrSaysItCannot() {
		LauncherActivity launcher = launch().get();
		TextView credit = (TextView) findText(launcher.getWindow().getDecorView(), "Created by KitsuneDev  ·  YouTube");
		credit.performClick();
		Intent view = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.video.example/@channel", view.getDataString());

		// Makes Robolectric throw ActivityNotFoundException when no activity resolves an intent,
		// so the second click takes the failure path and shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		credit.performClick();
		assertEquals("Could not open YouTube", ShadowToast.getTextOfLatestToast());
	}
}
