/*
 * Wraps a single Countdown in a mutable holder with a getter and setter.
 */
package com.cyrifen.services.response;

import com.cyrifen.objects.Countdown;

public class CountdownResult {

	private Countdown countdown;

	public Countdown getCountdown() {
		return countdown;
	}

	public void setCountdown(Countdown countdown) {
		this.countdown = countdown;
	}
}
