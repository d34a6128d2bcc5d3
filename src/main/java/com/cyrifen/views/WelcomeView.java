/*
 * Contract through which a presenter pushes an access-token string to a view.
 */
package com.cyrifen.views;

public interface WelcomeView {

	void updateAccessToken(String accessToken);
	
}
