package com.brarotec.android.brarotec;

/**
 * Looks up rates by country id and the caller's mcc string, both passed unchanged.
 */
public class GetCountryRatesTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final long countryId;
	private final String countryCode;
	
	public GetCountryRatesTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, long countryId, String countryCode) {
		api.super(handler);
		this.api = api;
		this.countryId = countryId;
		this.countryCode = countryCode;
	}

	@Override
	public String request() {
		return api.mJni.getCountryRates(countryId, countryCode);
	}
}
