package com.brarotec.android.brarotec;

public class AddContactTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String name;
	private final long contactId;
	private final int type;
	
	public AddContactTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String name, long contactId, int type) {
		api.super(handler);
		this.api = api;
		this.name = name;
		this.contactId = contactId;
		this.type = type;
	}

	@Override
	public String request() {
		// lastsynctime is read when the task runs, not when it is queued. A failed reply resets it
		// and refetches.
		return api.mJni.addContact(name, contactId, type, api.mResponse.lastsynctime);
	}
}
