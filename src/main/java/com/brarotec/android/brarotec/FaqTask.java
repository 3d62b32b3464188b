package com.brarotec.android.brarotec;

/**
 * Uses the support call with only the id and the "faq" tag set.
 */
public class FaqTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long id;
	
	public FaqTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long id) {
		api.super(handler);
		this.api = api;
		this.id = id;
	}

	@Override
	public String request() {
		return api.mJni.support(id, 0, null, null, 0, "faq");
	}
}
