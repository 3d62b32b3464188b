package com.brarotec.android.brarotec;

public class GetCdrTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final int type;
	private final long since;
	private final int limit;
	
	/**
	 * Arguments are taken in the order type, since, limit, and passed on unchanged.
	 */
	public GetCdrTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, int type, long since, int limit) {
		api.super(handler);
		this.api = api;
		this.type = type;
		this.since = since;
		this.limit = limit;
	}

	@Override
	public String request() {
		return api.mJni.getCDR(type, since, limit);
	}
}
