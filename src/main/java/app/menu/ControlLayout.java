package app.menu;

/**
 * Default place of each on-screen control: centre x and y as fractions of the screen's width
 * and height, and radius as a fraction of its height.
 */
public final class ControlLayout {
	public final String[] labels = {
			"LT", "RT", "LB", "RB", "Stick", "D-pad", "Y", "X", "B", "A", "Back", "Start", "R-stick",
	};
	public final float[][] places = {
			{0.08f, 0.10f, 0.06f}, {0.92f, 0.10f, 0.06f}, {0.08f, 0.26f, 0.06f}, {0.92f, 0.26f, 0.06f},
			{0.14f, 0.62f, 0.15f}, {0.30f, 0.84f, 0.10f},
			{0.86f, 0.48f, 0.065f}, {0.79f, 0.62f, 0.065f}, {0.93f, 0.62f, 0.065f}, {0.86f, 0.76f, 0.065f},
			{0.42f, 0.92f, 0.045f}, {0.58f, 0.92f, 0.045f}, {0.70f, 0.86f, 0.10f},
	};
}
