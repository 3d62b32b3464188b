package com.brarotec.android.service;

public interface  JNIToJavaInterface$APIRequestCompleteNotification {
	public abstract void onRequestComplete();
	}
