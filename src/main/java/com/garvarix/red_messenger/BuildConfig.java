package com.garvarix.red_messenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
