package com.cyrifen.services.response;

import java.io.Serializable;

/**
 * One Pixabay image; the field names are Pixabay's JSON names. Serializable, because the image
 * search screen returns it as an intent extra.
 */
public class WebImage implements Serializable {

	private String previewURL;
	private String webformatURL;

	public String getPreviewURL() {
		return previewURL;
	}

	public String getWebformatURL() {
		return webformatURL;
	}
}
