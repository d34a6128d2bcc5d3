/*
 * Lays out children in wrapping rows. onMeasure measures every child, then runs arrange without
 * placing anything to learn the height and the widest row; onLayout runs arrange again with the
 * final width and places each child. Both passes share arrange and its contentWidth field, which
 * onMeasure reads straight after its own call.
 */
package com.velterio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velterio.flowlayout.R;

/**
 * Places its children left to right and starts a new row when the next child does not fit.
 * horizontalPadding is the space between children of a row, verticalPadding the space between
 * rows; children's margins are kept.
 */
public class FlowLayout extends ViewGroup {

    private final int horizontalPadding;
    private final int verticalPadding;
    private int contentWidth;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        horizontalPadding = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalPadding, 0);
        verticalPadding = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalPadding, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured against the whole width with nothing used, so a single child
            // may be as wide as the layout.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // With no width limit nothing ever wraps, and all children share one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = arrange(maxWidth, false);
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The final width can differ from the measured limit, so the rows are recomputed rather
        // than reused.
        arrange(r - l, true);
    }

    /**
     * Walks the rows for the given width, laying the children out if layout is true. Returns the
     * height used and keeps the width used in contentWidth.
     */
    private int arrange(int maxWidth, boolean layout) {
        int left = getPaddingLeft();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The cast holds because checkLayoutParams and the generate methods below make every
            // child's params MarginLayoutParams.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            int h = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            // A child wraps only when it is not first in its row, so an over-wide first child
            // stays put instead of leaving an empty row. With width 300, no padding and
            // horizontalPadding 10, three 120-wide children go at 0 and 130; the third, at x 260,
            // would end at 380, so it starts a new row.
            if (x > left && x + w > maxWidth - getPaddingRight()) {
                x = left;
                y += rowHeight + verticalPadding;
                rowHeight = 0;
            }
            if (layout) {
                int cl = x + lp.leftMargin;
                int ct = y + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
            }
            // Taken before x moves on, so the gap after a row's last child is not counted in the
            // width.
            contentWidth = Math.max(contentWidth, x + w + getPaddingRight());
            x += w + horizontalPadding;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + getPaddingBottom();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
