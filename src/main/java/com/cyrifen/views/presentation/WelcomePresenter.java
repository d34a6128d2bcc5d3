/*
 * Forwards access-token strings to a WelcomeView, and at construction pushes a fixed marker string
 * when AppContext reports a registered user.
 */
package com.cyrifen.views.presentation;

import com.cyrifen.main.AppContext;
import com.cyrifen.services.AccountService;
import com.cyrifen.views.WelcomeView;

public class WelcomePresenter {

	private final WelcomeView view;
	private String accessToken;
	private AppContext appContext;
	private AccountService accountService;
	
	public WelcomePresenter(WelcomeView view, AppContext appContext, AccountService accountService) {
		this.view = view;
		this.appContext = appContext;
		this.accountService = accountService;
		// Called inside the constructor, so the view must already accept callbacks.
		if (this.appContext.isUserRegistered()) {
			view.updateAccessToken("user registered");
		}
	}
	
	public void updateAccessToken(String accessToken) {
		this.view.updateAccessToken(accessToken);
	}
	
}
