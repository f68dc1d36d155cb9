package com.ixlerex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
