package com.brarotec.android.brarotec;

/**
 * Forwards the rating and comment unchanged to the native review call.
 */
public class ReviewTask extends BraroTecAPI.ApiTask {
	private final BraroTecAPI api;
	private final int rating;
	private final String comment;
	
	public ReviewTask(BraroTecAPI api, BraroTecAPI.ResponseCallback handler, int rating, String comment) {
		api.super(handler);
		this.api = api;
		this.rating = rating;
		this.comment = comment;
	}

	@Override
	public String request() {
		return api.mJni.review(rating, comment);
	}
}
