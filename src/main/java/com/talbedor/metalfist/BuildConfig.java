package com.talbedor.metalfist;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
