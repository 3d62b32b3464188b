package com.brarotec.android.brarotec;

public class PaymentInfoTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	
	public PaymentInfoTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler) {
		api.super(handler);
		this.api = api;
	}

	@Override
	public String request() {
		// parseResponse stamps payinfotimestamp on an OK reply, which limits refetches to once per
		// hour.
		return api.mJni.paymentInfo();
	}
}
