package com.brarotec.android.brarotec;

import com.brarotec.android.receiver.ReferrerReceiver;

public class LoginThirdPartyTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String email;
	private final String token;
	private final int type;	

	/**
	 * Fields receive accountname and authinfo from BraroTecAPI.login. The referrer is read when the
	 * task runs.
	 */
	public LoginThirdPartyTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String email, String token, int type) {
		api.super(handler);
		this.api = api;
		this.email = email;
		this.token = token;
		this.type = type;
	}

	@Override
	public String request() {
		return api.mJni.login_thirdparty(email, token, type, ReferrerReceiver.getReferrer());
	}
}
