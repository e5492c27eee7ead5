/*
 * Holds two permission names as string constants: a C2D_MESSAGE permission scoped to this package
 * and the platform's WRITE_EXTERNAL_STORAGE.
 */
package com.galrenex.udaasshayari;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galrenex.udaasshayari.permission.C2D_MESSAGE";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
