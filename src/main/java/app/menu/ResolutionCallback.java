package app.menu;

/** Called by OptionSelector with the index of the segment the user chose. */
public interface ResolutionCallback {
	void onSelected(int value);
}
