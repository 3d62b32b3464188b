package com.brarotec.android.brarotec;

public class DeleteContactTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long contactId;
	
	public DeleteContactTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long contactId) {
		api.super(handler);
		this.api = api;
		this.contactId = contactId;
	}

	@Override
	public String request() {
		// lastsynctime is read when the task runs. A failed reply resets it and refetches.
		return api.mJni.delContact(contactId, api.mResponse.lastsynctime);
	}
}
