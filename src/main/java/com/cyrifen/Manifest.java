/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.cyrifen;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.cyrifen.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.cyrifen.permission.MAPS_RECEIVE";
    }
}
