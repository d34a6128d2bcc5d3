/*
 * Reports each scroll step to every listener added through addCallbacks, after the ScrollView has
 * handled it, as the change in position rather than the position itself.
 */
package com.cyrifen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that passes every scroll change, as the distance moved, to its callbacks.
 */
public class ObservableScrollView extends ScrollView {

	public interface Callbacks {
		void onScrollChanged(int deltaX, int deltaY);
	}

	private final List<Callbacks> callbacks = new ArrayList<>();

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addCallbacks(Callbacks c) {
		callbacks.add(c);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (Callbacks c : callbacks) {
			// Deltas are new minus old: scrolling down from 100 to 130 gives deltaY 30, and
			// scrolling back up gives -30.
			c.onScrollChanged(l - oldl, t - oldt);
		}
	}
}
