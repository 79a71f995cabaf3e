package com.privino.optimizer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
