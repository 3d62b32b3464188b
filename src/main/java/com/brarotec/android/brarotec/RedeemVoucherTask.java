package com.brarotec.android.brarotec;

/**
 * Passes the voucher code unchanged to the native redeem call.
 */
public class RedeemVoucherTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final String code;
	
	public RedeemVoucherTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, String code) {
		api.super(handler);
		this.api = api;
		this.code = code;
	}

	@Override
	public String request() {
		return api.mJni.redeemVoucher(code);
	}
}
