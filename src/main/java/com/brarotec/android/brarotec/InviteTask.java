package com.brarotec.android.brarotec;

/**
 * Asks the server to invite a contact. An OK reply with text1 makes parseResponse send an SMS.
 */
public class InviteTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String text;
	private final long contactId;
	
	public InviteTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String text, long contactId) {
		api.super(handler);
		this.api = api;
		this.text = text;
		this.contactId = contactId;
	}

	@Override
	public String request() {
		return api.mJni.invite(text, contactId);
	}
}
