/*
 * Three fields drive the drawing: selected, previous and progress. onDraw places the highlight
 * between the previous and the selected segment according to progress. onTouchEvent picks the new
 * index from where the finger lifts, updates the fields, starts the slide animation and calls the
 * listener. setCompact and the tags change the measured height, which is why setCompact asks for a
 * new layout.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.solsarex.port.LauncherActivity;

/**
 * Segmented control: equal segments side by side, the selected one highlighted. A tap on another
 * segment selects it, slides the highlight there (progress 0..1, driven by ViewAnimatorUpdater
 * mode 1) and reports the index to the listener.
 */
public final class OptionSelector extends View {
	public final String[] labels;
	/** Small text under each label, or null. */
	public final String[] tags;
	public final float density;
	public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF bounds = new RectF();

	public int selected;
	public int previous;
	/** 0 = highlight still on previous, 1 = on selected. */
	public float progress = 1f;
	public boolean compact;
	public ResolutionCallback listener;

	public OptionSelector(LauncherActivity activity, String[] labels, String[] tags, int selected) {
		super(activity);
		this.labels = labels;
		this.tags = tags;
		// An out-of-range starting choice is clamped, so 5 with three labels becomes 2. Previous
		// matches it, so the highlight starts at rest.
		this.selected = Math.max(0, Math.min(labels.length - 1, selected));
		this.previous = this.selected;
		density = activity.getResources().getDisplayMetrics().density;
		trackPaint.setColor(0x66000000);
		highlightPaint.setColor(0xFFC0392B);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		tagPaint.setTextAlign(Paint.Align.CENTER);
		tagPaint.setTextSize(8.5f * density);
		setClickable(true);
	}

	public final void setCompact(boolean compact) {
		this.compact = compact;
		requestLayout();
	}

	public final void setListener(ResolutionCallback listener) {
		this.listener = listener;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height in dp is 40, or 30 when compact, plus 11 when there are tags. For example,
		// compact with tags gives 41 dp, which is 82 px at density 2; resolveSize can still shrink
		// it to fit the parent.
		float height = (compact ? 30f : 40f) + (tags != null ? 11f : 0f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.round(height * density), heightMeasureSpec));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), segment = w / labels.length, r = 9f * density;
		bounds.set(0, 0, w, h);
		canvas.drawRoundRect(bounds, r, r, trackPaint);
		// The highlight's left edge is interpolated between the two segments. With previous 0,
		// selected 2 and progress 0.5, it sits at 1 × segment.
		float left = (previous + (selected - previous) * progress) * segment;
		// The highlight is inset by one dp on each side so the dark track shows around it.
		bounds.set(left + density, density, left + segment - density, h - density);
		canvas.drawRoundRect(bounds, r, r, highlightPaint);
		labelPaint.setTextSize((compact ? 11.5f : 13f) * density);
		// Without tags, the label is centred vertically using the font's ascent and descent. With
		// tags, its baseline sits at 48% of the height and the tag goes 11 dp below.
		float labelY = tags == null ? h / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f : h * 0.48f;
		for (int i = 0; i < labels.length; i++) {
			float cx = segment * (i + 0.5f);
			labelPaint.setColor(i == selected ? 0xFFFFF4DC : 0xCCF5E6C4);
			canvas.drawText(labels[i], cx, labelY, labelPaint);
			// A tags array shorter than labels is allowed; segments past its end get no tag.
			if (tags != null && i < tags.length) {
				tagPaint.setColor(i == selected ? 0xFFFFE2A8 : 0x99F5E6C4);
				canvas.drawText(tags[i], cx, labelY + 11f * density, tagPaint);
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// The index comes from where the finger lifts. On a 300 px view with three labels, x =
			// 250 gives 2.5, which becomes 2. Math.max(1, …) avoids dividing by zero before
			// layout, and the clamp covers a lift outside the view.
			int index = (int) (event.getX() / Math.max(1, getWidth()) * labels.length);
			index = Math.max(0, Math.min(labels.length - 1, index));
			performClick();
			// Tapping the segment already selected neither animates nor calls the listener.
			if (index != selected) {
				previous = selected;
				selected = index;
				ValueAnimator slide = ValueAnimator.ofFloat(0f, 1f);
				slide.setDuration(220);
				slide.setInterpolator(new DecelerateInterpolator());
				slide.addUpdateListener(new ViewAnimatorUpdater(this, 1));
				slide.start();
				if (listener != null) {
					listener.onSelected(index);
				}
			}
		}
		// Every event is consumed, so the view keeps receiving the touch through to ACTION_UP.
		return true;
	}
}
