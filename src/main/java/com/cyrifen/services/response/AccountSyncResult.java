/*
 * Holds a list of Countdown events together with a synced time, exposed through plain accessors.
 */
package com.cyrifen.services.response;

import com.cyrifen.objects.Countdown;

import java.util.List;

public class AccountSyncResult {

	private List<Countdown> events;
	/**
	 * Boxed, so it stays null until setSyncedTime is called.
	 */
	private Long syncedTime;
	
	public List<Countdown> getEvents() {
		return events;
	}

	public void setEvents(List<Countdown> events) {
		this.events = events;
	}

	public Long getSyncedTime() {
		return syncedTime;
	}

	public void setSyncedTime(Long syncedTime) {
		this.syncedTime = syncedTime;
	}

}
