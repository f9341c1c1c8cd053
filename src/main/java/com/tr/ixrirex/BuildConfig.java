package com.tr.ixrirex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
