package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a draggable emblem whose place is kept in prefs; TaskRunnable mode 3 restores it. */
public final class EmblemView extends FrameLayout {
	public final SharedPreferences prefs;
	public final View emblem;

	public EmblemView(Context context, SharedPreferences prefs, View emblem) {
		super(context);
		this.prefs = prefs;
		this.emblem = emblem;
		addView(emblem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
