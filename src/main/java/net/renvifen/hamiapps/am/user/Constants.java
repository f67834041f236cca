/*
 * Mirrors the app-wide logging switches into this package so user classes can test them
 * unqualified; each flag copies its value from the parent package's Constants.
 */
package net.renvifen.hamiapps.am.user;

public class Constants {
    public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
    public static final boolean LOG_DEBUG = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO = net.renvifen.hamiapps.am.Constants.LOG_INFO;
    public static final boolean LOG_WARN = net.renvifen.hamiapps.am.Constants.LOG_WARN;
    public static final boolean LOG_ERROR = net.renvifen.hamiapps.am.Constants.LOG_ERROR;
}
