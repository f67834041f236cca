/*
 * Holds the package's two custom permission name strings as constants in a nested permission
 * class.
 */
package net.renvifen.hamiapps.am;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_HAMI_APPS = "net.renvifen.hamiapps.am.permission.ACCESS_HAMI_APPS";
        public static final String SIGNATURE = "net.renvifen.hamiapps.am.permission.SIGNATURE";
    }
}
