package com.pribero.util;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
