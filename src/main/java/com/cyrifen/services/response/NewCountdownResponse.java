package com.cyrifen.services.response;

/**
 * The server's ids and share URL for a countdown it stored.
 */
public class NewCountdownResponse {

	private String eventId;
	private String url;
	private String publicId;

	public String getEventId() {
		return eventId;
	}

	public String getUrl() {
		return url;
	}

	public String getPublicId() {
		return publicId;
	}
}
