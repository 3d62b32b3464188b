package com.brarotec.android.brarotec;

/**
 * Sends a native logout. logout() has already set the pending-logout flag for this reply.
 */
public class LogoutTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	
	public LogoutTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler) {
		api.super(handler);
		this.api = api;
	}

	@Override
	public String request() {
		return api.mJni.logout();
	}
}
