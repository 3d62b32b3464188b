package com.brarotec.android.brarotec;

/**
 * Sends phone, code and method to the native reset call, and the reply goes to the handler.
 */
public class ResetPasswordTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String phone;
	private final String code;
	private final int type;
	
	public ResetPasswordTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String phone, String code, int type) {
		api.super(handler);
		this.api = api;
		this.phone = phone;
		this.code = code;
		this.type = type;
	}

	@Override
	public String request() {
		return api.mJni.resetPassword(phone, code, type);
	}
}
