package com.brarotec.android.brarotec;

/**
 * Passes account type and code, from verify_callerid, to the native verification call.
 */
public class VerifyCallerIdTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final int mode;
	private final int code;
	
	public VerifyCallerIdTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, int mode, int code) {
		api.super(handler);
		this.api = api;
		this.mode = mode;
		this.code = code;
	}

	@Override
	public String request() {
		return api.mJni.verifyCallerId(mode, code);
	}
}
