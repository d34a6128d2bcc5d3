/*
 * Holds a list of CountdownVersion entries; the field stays null until setEventVersion is called.
 */
package com.cyrifen.services.response;

import java.util.List;

public class CountdownVersionResult {

	private List<CountdownVersion> eventVersion;
	
	public List<CountdownVersion> getEventVersion() {
		return eventVersion;
	}

	public void setEventVersion(List<CountdownVersion> eventVersion) {
		this.eventVersion = eventVersion;
	}
}
