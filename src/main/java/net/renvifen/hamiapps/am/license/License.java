package net.renvifen.hamiapps.am.license;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content types for the license table served by LicenseProvider.
 */
public final class License implements BaseColumns {

    // This class cannot be instantiated
    private License() {
    }

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" +
            LicenseProvider.AUTHORITY + "/0/");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of
     * licenses.
     */
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.hamiapps.license";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
     * license.
     */
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.hamiapps.license";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "create_time DESC";

    public static final String PACKAGE_NAME = "package_name";

    public static final String LICENSE_TYPE = "license_type";

    public static final String USER_ID = "user_id";

    /**
     * Used by DEFAULT_SORT_ORDER, so the newest license comes first by default.
     */
    public static final String CREATE_TIME = "create_time";

    public static final String DATA = "data";

    public static final String IMEI = "IMEI";

    public static final String SIGNATURE = "signature";

    public final class Value {

        private Value() {
        }
    }
}
