/*
 * Holds permission name string constants, grouped in a nested class named permission.
 */
package com.lorderel.app;

public final class Manifest {

    public static final class permission {

        public static final String PAYMENT_INFO_BROADCAST_PERMISSION = "com.audiobooklender.app.PAYMENT_INFO_BROADCAST_PERMISSION";
        public static final String C2D_MESSAGE = "com.audiobooklender.app.permission.C2D_MESSAGE";
    }
}
