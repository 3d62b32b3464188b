package com.brarotec.android.brarotec;

/**
 * Asks the native layer for the blocked call, and its reply is parsed like any other.
 */
public class BlockedTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	
	public BlockedTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler) {
		api.super(handler);
		this.api = api;
	}

	@Override
	public String request() {
		return api.mJni.blocked();
	}
}
