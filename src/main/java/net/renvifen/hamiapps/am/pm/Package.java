package net.renvifen.hamiapps.am.pm;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The signed-in user's store apps as the app-update server last listed them.
 */
public final class Package implements BaseColumns {

    private Package() {
    }

    /**
     * Path "0" is the only one PackageProvider accepts.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PackageProvider.AUTHORITY + "/0");

    public static final String PRODUCT_ID = "product_id";
    public static final String TITLE = "title";
    public static final String PACKAGE_NAME = "package_name";
    /**
     * Stored as INTEGER, while the other columns are TEXT.
     */
    public static final String VERSION = "version";
    public static final String LOG_TIME = "log_time";
}
