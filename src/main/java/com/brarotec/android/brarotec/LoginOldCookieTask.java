package com.brarotec.android.brarotec;

/**
 * Logs in with a given cookie instead of the stored credentials.
 */
public class LoginOldCookieTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String cookie;	

	public LoginOldCookieTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String cookie) {
		api.super(handler);
		this.api = api;
		this.cookie = cookie;
	}

	@Override
	public String request() {
		return api.mJni.login_oldcookie(cookie);
	}
}
