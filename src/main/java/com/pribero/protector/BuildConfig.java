package com.pribero.protector;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
