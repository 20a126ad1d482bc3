/*
 * Holds the C2D_MESSAGE permission name string for other code to reference.
 */
package com.garvarix.red_messenger;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.androidexample.gcm.permission.C2D_MESSAGE";
    }
}
