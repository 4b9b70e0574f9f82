package com.elratia.accessauthenticator;

/**
 * Permission names declared by the application.
 */
public final class Manifest {

    /**
     * Permission string built from the application package name.
     */
    public final static class permission {
        public static final String C2D_MESSAGE = "com.elratia.accessauthenticator.permission.C2D_MESSAGE";
    }
}
