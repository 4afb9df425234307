package app.menu;

/** Receives the values that DeferredCall forwards. */
public interface CampaignMenu {
	void applyValues(int[] values, int offset);
}
