package com.brarotec.android.brarotec;

/**
 * Passes the destination id array and rate type unchanged to the native rate lookup.
 */
public class GetRatesTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long[] ids;
	private final int type;
	
	public GetRatesTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long[] ids, int type) {
		api.super(handler);
		this.api = api;
		this.ids = ids;
		this.type = type;
	}

	@Override
	public String request() {
		return api.mJni.getRates(ids, type);
	}
}
