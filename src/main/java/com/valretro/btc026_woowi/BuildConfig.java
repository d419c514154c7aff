package com.valretro.btc026_woowi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
