package com.brarotec.android.brarotec;

import com.brarotec.android.receiver.ReferrerReceiver;

public class LoginWithReferrerTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String name;
	private final String email;
	private final String password;	

	/**
	 * Fields receive accountid, accountname and authinfo from BraroTecAPI.login, in that order.
	 */
	public LoginWithReferrerTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String name, String email, String password) {
		api.super(handler);
		this.api = api;
		this.name = name;
		this.email = email;
		this.password = password;
	}

	@Override
	public String request() {
		// The referrer is read when the task runs.
		return api.mJni.login(name, email, password, 0, ReferrerReceiver.getReferrer());
	}
}
