package com.velbefen.privatenutritionist;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
