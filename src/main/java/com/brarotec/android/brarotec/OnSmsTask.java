package com.brarotec.android.brarotec;

/**
 * Forwards an SMS sender and text to the native call, and the reply goes to the handler.
 */
public class OnSmsTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String sender;
	private final String text;
	
	public OnSmsTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String sender, String text) {
		api.super(handler);
		this.api = api;
		this.sender = sender;
		this.text = text;
	}

	@Override
	public String request() {
		return api.mJni.onSMS(sender, text);
	}
}
