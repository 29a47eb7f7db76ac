/*
 * Declares one permission name string constant as a nested static field.
 */
package com.eltenix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "norules.survival.battlegrounds.gcm.permission.C2D_MESSAGE";
    }
}
