/*
 * Receives performance samples; only onMetrics must be implemented, the other two callbacks
 * default to no-ops.
 */
package app.menu;

public interface MetricsListener {
	void onMetrics(int fps, int cpuPercent, int cpuMhz, int gpuPercent, int gpuMhz, int frameMs, int renderMs);

	default void onFlag(boolean flag) {}

	default void onValue(String copy, float pitch, boolean fourPlayers, boolean beastFrame) {}
}
