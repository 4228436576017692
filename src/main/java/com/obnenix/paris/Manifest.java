package com.obnenix.paris;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission name declared by the app for cloud-to-device messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.obnenix.paris.permission.C2D_MESSAGE";
    }
}
