/*
 * Declares one permission-name string constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.google.gvr.permissionsupport;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prirovia.rollercoastersunset.permission.C2D_MESSAGE";
    }
}
