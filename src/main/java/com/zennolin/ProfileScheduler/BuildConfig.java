package com.zennolin.ProfileScheduler;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
