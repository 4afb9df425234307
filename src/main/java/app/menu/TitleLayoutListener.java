/*
 * Recomputes a three-stop vertical gradient shader on the title's text paint whenever the observed
 * view's height changes, so the colours run from its top to its bottom.
 */
package app.menu;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

/** Gives the title's letters a vertical gradient sized to the title's height. */
public final class TitleLayoutListener implements View.OnLayoutChangeListener {
	public final TextView title;

	public TitleLayoutListener(TextView title) {
		this.title = title;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int height = bottom - top;
		// Zero and unchanged heights are skipped, so no new shader is built on every layout pass;
		// a move from 10..50 to 30..70 keeps height 40 and does nothing.
		if (height > 0 && height != oldBottom - oldTop) {
			title.getPaint().setShader(new LinearGradient(0, 0, 0, height,
					new int[] {0xFFFFF4DC, 0xFFFFC24A, 0xFFD94A38}, null, Shader.TileMode.CLAMP));
			title.invalidate();
		}
	}
}
