package com.brarotec.android.brarotec;

public class SetCallerIdTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String callerId;
	private final int type;
	
	public SetCallerIdTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String callerId, int type) {
		api.super(handler);
		this.api = api;
		this.callerId = callerId;
		this.type = type;
	}

	@Override
	public String request() {
		// callerId must be a decimal number. Otherwise parseLong throws and no reply is posted.
		return api.mJni.setCallerId(Long.parseLong(callerId), type);
	}
}
