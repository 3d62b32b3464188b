package com.brarotec.android.brarotec;

public class LoginTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final int flags;	

	public LoginTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, int flags) {
		api.super(handler);
		this.api = api;
		this.flags = flags;
	}

	@Override
	public String request() {
		// Flags come from login(int, long, ...) and include the extra-info bits.
		return api.mJni.login(flags);
	}
}
