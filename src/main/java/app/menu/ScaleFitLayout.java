/*
 * Fits its first child into the available height. The child is measured at full width with
 * unlimited height; if it comes out taller than the space, it is scaled down by the ratio, never
 * below 0.5, and remeasured wider so that it still fills the width once scaled. onLayout applies
 * the scale from the latest onMeasure around the top-left corner and centres the result
 * vertically.
 */
package app.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class ScaleFitLayout extends ViewGroup {
    public float scale = 1f;

    public ScaleFitLayout(Activity activity) {
        super(activity);
        setClipChildren(false);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(width, height);
            return;
        }

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthSpec, childHeightSpec);

        int naturalHeight = child.getMeasuredHeight();
        scale = 1f;
        if (height > 0 && naturalHeight > height) {
            scale = Math.max(0.5f, (float) height / naturalHeight);
            // The width is divided by scale; e.g. 1000 px at scale 0.75 gives 1333 px, which
            // shrinks back to 1000 px when drawn.
            int scaledWidthSpec = MeasureSpec.makeMeasureSpec(Math.round(width / scale), MeasureSpec.EXACTLY);
            child.measure(scaledWidthSpec, childHeightSpec);
        }

        // With an unspecified height, the layout reports the child's scaled height.
        setMeasuredDimension(width, height > 0 ? height : Math.round(child.getMeasuredHeight() * scale));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        if (child == null) return;

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        child.layout(0, 0, childWidth, childHeight);
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);

        int slotHeight = bottom - top;
        // Centres the scaled child; if it still overflows because scale is held at 0.5, it stays
        // pinned to the top instead of shifting up.
        float translation = Math.max(0f, (slotHeight - childHeight * scale) / 2f);
        child.setTranslationY(translation);
    }
}
