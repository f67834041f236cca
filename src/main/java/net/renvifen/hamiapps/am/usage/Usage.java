package net.renvifen.hamiapps.am.usage;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the usage provider: one row per package, with its install time, use count and
 * creation time.
 */
public class Usage implements BaseColumns {
    private Usage() {}

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + UsageProvider.AUTHORITY + "/" + Value.PRIMARY_URI_CODE + "/");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of usage entries.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hamiapps.usage";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single usage entry.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hamiapps.usage";

    /**
     * The package name
     * <P>Type: TEXT</P>
     */
    public static final String PACKAGE_NAME = "package_name";

    /**
     * The app installed time
     * <P>Type: BIGINT</P>
     */
    public static final String INSTALLED_TIME = "installed_time";
    
    /**
     * The use count
     * <P>Type: INTEGER</P>
     */
    public static final String USE_COUNT = "use_count";

    /**
     * The timestamp for when the entry was created
     * <P>Type: BIGINT</P>
     */
    public static final String CREATE_TIME = "create_time";
   
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "create_time DESC";
    
    /**
     * Path codes placed in the URI; PRIMARY_URI_CODE is the only one defined.
     */
    public final class Value {
        private Value() {}

        public static final int PRIMARY_URI_CODE = 0;
    }
}
