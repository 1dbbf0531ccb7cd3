/*
 * Exposes the app's custom C2D message permission name as a constant.
 */
package com.norvibex.lanvodex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norvibex.lanvodex.permission.C2D_MESSAGE";
    }
}
