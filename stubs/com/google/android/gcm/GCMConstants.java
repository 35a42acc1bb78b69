// Replacement for Google's GCM client library (com.google.android.gcm), which no registry here serves:
// the actions and extras that pass between the app and Google's services framework.
package com.google.android.gcm;

public final class GCMConstants {
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	private GCMConstants() {
	}
}
