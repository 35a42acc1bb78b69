package com.pribero.webview;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
