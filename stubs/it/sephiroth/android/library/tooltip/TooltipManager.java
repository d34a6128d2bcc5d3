/*
 * Small replacement for the it.sephiroth tooltip library, which no registry serves: the text is
 * shown in a PopupWindow above the anchor view and closes on a touch outside it or when the
 * given time runs out.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TooltipManager {

    public enum ClosePolicy { TouchOutside }

    /** Where the tooltip goes relative to its anchor. */
    public enum Gravity { TOP }

    private final Context context;

    private TooltipManager(Context context) {
        this.context = context;
    }

    public static TooltipManager getInstance(Context context) {
        return new TooltipManager(context);
    }

    /** The id names a tooltip in the library; this replacement needs none. */
    public Builder create(int id) {
        return new Builder();
    }

    public class Builder {
        private ClosePolicy policy;
        private long duration;
        private View anchor;
        private CharSequence text;

        public Builder closePolicy(ClosePolicy policy, long duration) {
            this.policy = policy;
            this.duration = duration;
            return this;
        }

        /** TOP, the only gravity, puts the tooltip above the anchor. */
        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** No arrow is drawn either way. */
        public Builder toggleArrow(boolean show) {
            return this;
        }

        public void show() {
            TextView view = new TextView(context);
            view.setText(text);
            view.setPadding(16, 8, 16, 8);
            view.setBackgroundColor(0xdd333333);
            view.setTextColor(0xffffffff);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(policy == ClosePolicy.TouchOutside);
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, location[0],
                    location[1] - view.getMeasuredHeight());
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            }, duration);
        }
    }
}
