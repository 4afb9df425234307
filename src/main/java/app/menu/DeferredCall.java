/*
 * Holds a CampaignMenu, an int array and a start offset so that applyValues can run later; it
 * keeps the array reference, so edits made before run are seen.
 */
package app.menu;

/**
 * Forwards to CampaignMenu.applyValues(values, offset + 2) from the message queue.
 */
public final class DeferredCall implements Runnable {
	public final CampaignMenu owner;
	public final int[] values;
	public final int offset;

	public DeferredCall(CampaignMenu owner, int[] values, int offset) {
		this.owner = owner;
		this.values = values;
		this.offset = offset;
	}

	@Override
	public void run() {
		owner.applyValues(values, offset + 2);
	}
}
