/*
 * STAND-IN for the emulator core, a native library that runs the game and can't be had here.
 * It renders nothing: it reads naruto.ini's game_directory and frame_rate, writes what it does to
 * the game log, paces a frame loop at that rate on its own thread, and once a second reports the
 * frames it really counted; CPU and GPU figures, which it cannot measure, are reported as -1.
 */
package emu.core;

import app.menu.MetricsListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class EmulatorCore implements Runnable {
	public final File ini;
	public final File log;
	public final MetricsListener listener;
	public volatile boolean running;
	public Thread thread;

	public EmulatorCore(File ini, File log, MetricsListener listener) {
		this.ini = ini;
		this.log = log;
		this.listener = listener;
	}

	public void start() {
		running = true;
		thread = new Thread(this, "emulator core");
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		String gameDirectory = "";
		int frameRate = 60;
		try (PrintWriter out = new PrintWriter(new FileWriter(log))) {
			try (BufferedReader in = new BufferedReader(new FileReader(ini))) {
				String line;
				while ((line = in.readLine()) != null) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).trim() : "";
					if (key.equals("game_directory")) {
						gameDirectory = line.substring(eq + 1).trim();
					} else if (key.equals("frame_rate")) {
						frameRate = Math.max(1, Integer.parseInt(line.substring(eq + 1).trim()));
					}
				}
			} catch (IOException | NumberFormatException e) {
				out.println("core: cannot read " + ini + ": " + e.getMessage());
			}
			out.println("core: stand-in started with " + ini);
			out.println("core: game_directory = " + gameDirectory + ", default.xex "
					+ (new File(gameDirectory, "default.xex").isFile() ? "found" : "missing"));
			out.println("core: frame_rate = " + frameRate);
			out.flush();
			long period = 1_000_000_000L / frameRate, next = System.nanoTime(), second = next;
			int frames = 0;
			while (running) {
				next += period;
				long wait = next - System.nanoTime();
				if (wait > 0) {
					try {
						Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
					} catch (InterruptedException e) {
						break;
					}
				}
				frames++;
				long now = System.nanoTime();
				if (now - second >= 1_000_000_000L) {
					int fps = Math.round(frames * 1e9f / (now - second));
					listener.onMetrics(fps, -1, -1, -1, -1, fps > 0 ? 1000 / fps : -1, -1);
					out.println("core: " + fps + " fps");
					out.flush();
					frames = 0;
					second = now;
				}
			}
			out.println("core: stopped");
		} catch (IOException e) {
			running = false;
		}
	}
}
