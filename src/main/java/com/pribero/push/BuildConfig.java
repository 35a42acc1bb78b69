package com.pribero.push;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
