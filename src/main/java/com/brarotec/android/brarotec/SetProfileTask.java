package com.brarotec.android.brarotec;

/**
 * Sends the new name and email to the native profile call.
 */
public class SetProfileTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String name;
	private final String email;
	
	public SetProfileTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String name, String email) {
		api.super(handler);
		this.api = api;
		this.name = name;
		this.email = email;
	}

	@Override
	public String request() {
		return api.mJni.setProfile(name, email);
	}
}
