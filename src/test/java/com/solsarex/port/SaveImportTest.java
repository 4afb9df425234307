/*
 * Robolectric tests for importing a save into the game's save folder and for the Save 100% switch.
 * Imports arrive through onActivityResult with request code 3 or through an importSave launch
 * extra, and they report through an alert dialog. Each check therefore waits for a new dialog
 * before reading the files. Plain files, zip archives and STFS packages built byte by byte by
 * stfs() are covered, along with backups, size warnings and inputs that must leave the current
 * save untouched.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.menu.SaveFiles;
import app.menu.ToggleSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveImportTest {
	/**
	 * Title value for packages that are expected to import with no title warning.
	 */
	static final long TITLE = 1313671234L;

	@Before
	public void setUp() {
		host();
	}

	static File save() {
		// Full path of the main save file inside the app's save folder.
		return new File(SaveFiles.getSaveDir(RuntimeEnvironment.getApplication()), "STORM_G.S");
	}

	static File file(String name, byte[] data) throws Exception {
		File f = new File(files(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		// The i / 4096 term makes each 4096-byte block differ. i * 7 alone repeats every 256
		// bytes, and 4096 is a multiple of 256, so without it a block read from the wrong place
		// would still compare equal.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + seed + i / 4096);
		return data;
	}

	/** Picks file as the save to import and returns the dialog's message. */
	static String importSave(LauncherActivity launcher, File file) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Calls the handler directly with the picker's request code 3, so no picker is involved.
		launcher.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The import reports later, so the message is read only once a different dialog is the
		// latest.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Lays an STFS package out block by block as the format describes it: a level-0 hash table
	 * before every 0xAA data blocks, the level-1 table before the second level-0 one, each table
	 * twice when bit 0 of the block separation is clear (bit 1 then marks the second copy as the
	 * one in use). files: {name, parent index, contents or null for a folder, contiguous}; the
	 * blocks of a chained file run last to first.
	 */
	static byte[] stfs(long title, int separation, Object[]... files) {
		// copies is 1 when bit 0 of separation is set, else 2; n starts at 1 because block 0 holds
		// the file table.
		int copies = (separation & 1) == 1 ? 1 : 2, n = 1;
		List<int[]> chains = new ArrayList<>();
		for (Object[] f : files) {
			int count = f[2] == null ? 0 : (((byte[]) f[2]).length + 4095) / 4096;
			int[] chain = new int[count];
			// Contiguous files take ascending blocks and the others descending ones; for example,
			// a 2-block file starting at n = 1 gets the chain {2, 1}.
			for (int i = 0; i < count; i++) chain[i] = (Boolean) f[3] ? n + i : n + count - 1 - i;
			chains.add(chain);
			n += count;
		}
		int[] next = new int[n];
		// Blocks without a successor, the last of each chain, keep 0xFFFFFF.
		Arrays.fill(next, 0xFFFFFF);
		for (int[] chain : chains) for (int i = 0; i + 1 < chain.length; i++) next[chain[i]] = chain[i + 1];
		// groups rounds up to whole runs of 0xAA blocks, and the buffer adds one table per group,
		// plus the level-1 table past 0xAA blocks, each times copies. For the first package below,
		// n = 176 and groups = 2, so with one copy the buffer holds 0xA000 + 179 * 4096 bytes.
		int groups = (n + 0xA9) / 0xAA;
		ByteBuffer out = ByteBuffer.allocate(0xA000 + (n + (groups + (n > 0xAA ? 1 : 0)) * copies) * 4096);
		int[] at = new int[n];
		for (int b = 0, raw = 0; b < n; b++) {
			if (b % 0xAA == 0) {
				// At block 0xAA the level-1 table's copies are skipped first, so the second
				// level-0 table sits after them.
				raw += b == 0xAA ? copies : 0;
				// With two copies and bit 1 set, entries go into the second copy, and the first
				// stays all zeros; reading the chain from the wrong copy would then fail.
				int table = 0xA000 + (raw + ((separation & 2) != 0 && copies == 2 ? 1 : 0)) * 4096;
				for (int e = 0; e < 0xAA && b + e < n; e++) {
					// Each table entry is 0x18 bytes long, and the next block number goes
					// big-endian into its last three bytes.
					out.putShort(table + e * 0x18 + 0x15, (short) (next[b + e] >> 8)).put(table + e * 0x18 + 0x17, (byte) next[b + e]);
				}
				raw += copies;
			}
			// Data blocks follow their table; raw counts every 4096-byte slot after the 0xA000
			// header.
			at[b] = 0xA000 + raw++ * 4096;
		}
		// Header fields: the type tag, title, separation, block count n and, below, the display
		// name as big-endian UTF-16.
		out.put("CON ".getBytes(StandardCharsets.US_ASCII)).putInt(0x340, 0x971A).putInt(0x360, (int) title);
		out.put(0x37B, (byte) separation).put(0x37C, (byte) 1).putInt(0x395, n);
		"My Save".chars().forEach(c -> out.putChar(0x411 + 2 * "My Save".indexOf(c), (char) c));
		for (int i = 0; i < files.length; i++) {
			Object[] f = files[i];
			// File entries are 0x40 bytes each, in the table block at at[0]; start is the chain's
			// first block, or 0 for a folder.
			int entry = at[0] + i * 0x40, start = chains.get(i).length == 0 ? 0 : chains.get(i)[0];
			out.position(entry);
			out.put(((String) f[0]).getBytes(StandardCharsets.US_ASCII));
			// The flag byte packs the name length with 0x40 for contiguous and 0x80 for a folder.
			out.put(entry + 0x28, (byte) (((String) f[0]).length() | ((Boolean) f[3] ? 0x40 : 0) | (f[2] == null ? 0x80 : 0)));
			out.put(entry + 0x2F, (byte) start).put(entry + 0x30, (byte) (start >> 8));
			out.putShort(entry + 0x32, (short) (int) (Integer) f[1]).putInt(entry + 0x34, f[2] == null ? 0 : ((byte[]) f[2]).length);
			byte[] data = (byte[]) f[2];
			for (int k = 0; data != null && k < chains.get(i).length; k++) {
				out.position(at[chains.get(i)[k]]);
				// A file's last block takes only the remaining bytes, for example 5000 - 4096 =
				// 904.
				out.put(data, k * 4096, Math.min(4096, data.length - k * 4096));
			}
		}
		return out.array();
	}

	@Test
	public void importPicksAFileAndReplacesTheSaveKeepingABackup() throws Exception {
		save().getParentFile().mkdirs();
		Files.write(save().toPath(), bytes(4096, 1));
		LauncherActivity launcher = launch().get();
		tap(launcher, findText(launcher.getWindow().getDecorView(), "Import"), 0.5f);
		Intent pick = shadowOf(launcher).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals(3, shadowOf(launcher).peekNextStartedActivityForResult().requestCode);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("raw.sav", bytes(3000, 2)))));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// 3000 bytes shows as 2 KB, the size rounded down to whole KB.
		assertEquals("save file (2 KB)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertArrayEquals(bytes(3000, 2), Files.readAllBytes(save().toPath()));
		File[] backups = new File(files(), "save-backups").listFiles();
		// The replaced save is kept whole under save-backups, in a storm_g.s folder inside the
		// first backup directory listed.
		assertArrayEquals(bytes(4096, 1), Files.readAllBytes(new File(backups[0], "storm_g.s/STORM_G.S").toPath()));
		assertTrue(launcher.saveText.getText().toString().startsWith("Current save: 2 KB"));
	}

	@Test
	public void aZipGivesItsSaveEntryAndBadFilesLeaveTheSaveAlone() throws Exception {
		LauncherActivity launcher = launch().get();
		File zip = new File(files(), "save.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry holds its own name as its bytes, so the save's contents show which entry
			// was taken: the third one, dir/storm_g.s.
			for (String name : new String[] {"Headers/STORM_G.S", "readme.txt", "dir/storm_g.s"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals("from the .zip (storm_g.s)", importSave(launcher, zip));
		assertEquals("dir/storm_g.s", read(save()));

		File noSave = new File(files(), "other.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noSave))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(1);
		}
		assertEquals("the .zip contains neither STORM_G.S nor an Xbox 360 save package", importSave(launcher, noSave));
		// Neither the zip without a save nor the empty file changes the save imported before.
		assertEquals("the file is empty", importSave(launcher, file("empty", new byte[0])));
		assertEquals("dir/storm_g.s", read(save()));

		String message = importSave(launcher, file("big", bytes(300 * 1024, 3)));
		// The save is now 13 bytes, which shows as 0 KB, so a 300 KB file triggers the size
		// warning.
		assertTrue(message, message.endsWith("Warning: the size (300 KB) differs greatly from the current save (0 KB)."));
	}

	@Test
	public void anStfsPackageImportsItsFilesAcrossChainsAndHashTables() throws Exception {
		// big needs 172 blocks, more than one run of 0xAA, so its chain crosses into the second
		// hash-table group.
		byte[] big = bytes(0xAA * 4096 + 5000, 4), small = bytes(5000, 5), nested = bytes(10, 6);
		LauncherActivity launcher = launch().get();
		// The savedata folder at the root holds STORM_G.S, and extra.bin sits at the root. up.bin
		// lies in a folder named .. inside savedata, and the asserts expect it in savedata, so the
		// .. folder adds no path component. The count of 3 files takes only entries with data.
		String message = importSave(launcher, file("pkg", stfs(0x41560001L, 1,
				new Object[] {"savedata", -1, null, false},
				new Object[] {"STORM_G.S", 0, big, false},
				new Object[] {"extra.bin", -1, small, true},
				new Object[] {"..", 0, null, false},
				new Object[] {"up.bin", 3, nested, true})));
		assertEquals("Xbox 360 package \"My Save\", 3 files\n\n"
				+ "Warning: this package is for title 41560001, not Storm Generations (4E4D0842).", message);
		File dir = SaveFiles.getSaveDir(RuntimeEnvironment.getApplication());
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "savedata/STORM_G.S").toPath()));
		assertArrayEquals(small, Files.readAllBytes(new File(dir, "extra.bin").toPath()));
		assertArrayEquals(nested, Files.readAllBytes(new File(dir, "savedata/up.bin").toPath()));
		// The package's display name is written beside the save folder, in UTF-16LE.
		assertEquals("My Save", new String(Files.readAllBytes(new File(dir.getParentFile(), dir.getName() + ".name").toPath()),
				StandardCharsets.UTF_16LE));

		// Two copies of each hash table: the chain is read from the copy in use.
		assertEquals("Xbox 360 package \"My Save\", 1 file",
				importSave(launcher, file("pkg2", stfs(TITLE, 2, new Object[] {"STORM_G.S", -1, small, false}))));
		assertArrayEquals(small, Files.readAllBytes(save().toPath()));

		byte[] broken = stfs(TITLE, 1, new Object[] {"STORM_G.S", -1, big, false});
		// Dropping the last 8192 bytes cuts off two data blocks; the import is refused and the
		// earlier save is kept.
		assertTrue(importSave(launcher, file("broken", Arrays.copyOf(broken, broken.length - 8192))).startsWith("broken Xbox 360 package"));
		assertArrayEquals(small, Files.readAllBytes(save().toPath()));
	}

	@Test
	public void theImportSaveExtraImportsAtLaunch() throws Exception {
		File raw = file("extra.sav", bytes(2048, 7));
		// A file outside the app's folder is not taken.
		File outside = new File(files().getParentFile(), "extra.sav");
		Files.write(outside.toPath(), bytes(4096, 5));
		// This path lies one level above files(), outside the app's folder; after the wait, no
		// dialog has appeared and no save has been written.
		launch("importSave", outside.getPath());
		Thread.sleep(300);
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(save().exists());
		launch("importSave", raw.getPath());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("save file (2 KB)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertArrayEquals(bytes(2048, 7), Files.readAllBytes(save().toPath()));
	}

	@Test
	public void save100SwitchInstallsTheBundledSaveAndRestoresTheOriginal() throws Exception {
		File dir = SaveFiles.getSaveDir(RuntimeEnvironment.getApplication());
		File name = new File(dir.getParentFile(), dir.getName() + ".name");
		new File(dir, "sub").mkdirs();
		Files.write(save().toPath(), bytes(5000, 8));
		Files.write(new File(dir, "sub/x").toPath(), bytes(10, 9));
		Files.write(name.toPath(), "Mine".getBytes(StandardCharsets.UTF_16LE));
		LauncherActivity launcher = launch().get();
		ToggleSwitch sw = (ToggleSwitch) toggle(launcher, "Save 100%");
		// Turning the switch on puts the bundled 2048-byte save in place and removes the rest of
		// the folder.
		tap(launcher, sw, 0.5f);
		assertArrayEquals(new byte[2048], Files.readAllBytes(save().toPath()));
		assertFalse(new File(dir, "sub").exists());
		// Turning it off brings back the earlier save, the sub folder and the .name file.
		tap(launcher, sw, 0.5f);
		assertArrayEquals(bytes(5000, 8), Files.readAllBytes(save().toPath()));
		assertArrayEquals(bytes(10, 9), Files.readAllBytes(new File(dir, "sub/x").toPath()));
		assertEquals("Mine", new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_16LE));
		assertFalse(sw.checked);

		// A save folder that cannot be made: the error shows and the switch goes back.
		SaveFiles.deleteTree(dir);
		// A plain file where the folder should be makes creating the folder fail.
		Files.write(dir.toPath(), new byte[1]);
		tap(launcher, sw, 0.5f);
		assertFalse(sw.checked);
		assertEquals("Save 100%: could not create " + dir, launcher.hintText.getText().toString());
	}

	@Test
	public void theFirstResumeInstallsTheBundledSaveOnce() throws Exception {
		prefs().edit().remove("save100_default_done").commit();
		LauncherActivity launcher = launch().get();
		assertTrue(prefs().getBoolean("save100_default_done", false));
		// The first launch installs the bundled save and records save100_default_done.
		assertArrayEquals(new byte[2048], Files.readAllBytes(save().toPath()));
		tap(launcher, toggle(launcher, "Save 100%"), 0.5f);
		// Switching off with no earlier save leaves none, and the next launch, with the flag
		// already set, does not install it again.
		assertFalse(save().exists());
		launch();
		assertFalse(save().exists());
	}
}
