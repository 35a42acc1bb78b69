/*
 * Exposes a permission name string as a constant nested under a holder class.
 */
package com.pelratec.hotrol;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelratec.hotrol.permission.C2D_MESSAGE";
    }
}
