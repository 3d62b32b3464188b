package com.brarotec.android.brarotec;

import app.session.SettingsManager;

public class CallbackTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long destination;
	
	public CallbackTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long destination) {
		api.super(handler);
		this.api = api;
		this.destination = destination;
	}

	@Override
	public String request() {
		// The callback number is read from settings when the task runs, not when it is queued.
		return api.mJni.callback(SettingsManager.getCallbackNumber(), destination);
	}
}
