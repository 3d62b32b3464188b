package com.brarotec.android.brarotec;

public class SupportTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long topicId;
	private final long ticketId;
	private final String subject;
	private final String message;
	private final int type;
	
	public SupportTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long ticketId, long topicId, String subject, String message, int type) {
		api.super(handler);
		this.api = api;
		this.topicId = topicId;
		this.ticketId = ticketId;
		this.subject = subject;
		this.message = message;
		this.type = type;
	}

	@Override
	public String request() {
		// A null last argument marks a ticket request. FaqTask uses the same native call with
		// "faq".
		return api.mJni.support(ticketId, topicId, subject, message, type, null);
	}
}
