package com.talbedor.metalfist;

/* Wrapper class that exposes the permissions requested that were declared in the Manifest. */
public final class Manifest {

    /**
     * The permission name is the app package name followed by ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talbedor.metalfist.permission.C2D_MESSAGE";
    }

} // class Manifest
