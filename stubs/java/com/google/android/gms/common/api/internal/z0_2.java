package com.google.android.gms.common.api.internal;

/**
 * Stand-in for an internal play-services-base class that BaseClientBuilder extends: the served
 * library keeps it under an obfuscated name that cannot be told from the code. Only the
 * constructor that BaseClientBuilder calls.
 */
public abstract class z0_2 {

    protected z0_2(Object owner) {
    }
}
