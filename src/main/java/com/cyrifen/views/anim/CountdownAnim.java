/*
 * Animates a text change between two stacked TextViews: the new text slides down into the next
 * view while the current view slides out below. When the slide-out ends, the listener replays
 * current with a step-free animator, copies the pending text into it and clears next, so current
 * ends up showing the latest value and next is empty for the following change.
 */
package com.cyrifen.views.anim;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class CountdownAnim {
	
	private ResetViewAnimator resetViewAnimator;
	private TextView current;
	private TextView next;
	private String nextText;
	private YoYo.YoYoString anim;
	private FrameLayout container;
	private Context context;
	
	public CountdownAnim(TextView current, TextView next) {
		resetViewAnimator = new ResetViewAnimator();
		this.current = current;
		this.next = next;
	}
	
	private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// ResetViewAnimator's prepare adds no animations, so this plays an empty animation on
			// current.
			YoYo.with(resetViewAnimator).playOn(current);
			current.setText(nextText);
			next.setText(null);
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	
	public void animate(String nextText) {
		
		// Skips the animation when the text is unchanged; a null nextText throws here.
		if (nextText.equals(current.getText()))
			return;
		
		// Stored so the end listener can copy it into current after the slide-out.
		this.nextText = nextText;
		
		next.setText(nextText);
		YoYo.with(Techniques.SlideInDown).duration(400).playOn(next);
		
		anim = YoYo.with(Techniques.SlideOutDown).duration(700).withListener(listener).playOn(current);
	}
		
	private static class ResetViewAnimator extends BaseViewAnimator {

		@Override
		protected void prepare(View target) {
		}
		
	}
}
