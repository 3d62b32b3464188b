package com.brarotec.android.brarotec;

public class GetContactTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	
	public GetContactTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler) {
		api.super(handler);
		this.api = api;
	}

	@Override
	public String request() {
		// A lastsynctime of 0 asks for the full list.
		return api.mJni.getContact(api.mResponse.lastsynctime);
	}
}
