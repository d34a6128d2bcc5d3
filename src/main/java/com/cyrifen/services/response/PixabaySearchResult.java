package com.cyrifen.services.response;

import java.util.List;

/**
 * The images of one Pixabay search page.
 */
public class PixabaySearchResult {

	private List<WebImage> hits;

	public List<WebImage> getHits() {
		return hits;
	}
}
