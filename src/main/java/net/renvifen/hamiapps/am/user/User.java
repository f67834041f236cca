/*
 * Holds the URI, MIME types, default sort order and column names that UserProvider and UserUtility
 * share to reach the stored user record. The class cannot be instantiated.
 */
package net.renvifen.hamiapps.am.user;

import android.net.Uri;
import android.provider.BaseColumns;

public final class User implements BaseColumns {

    private User() {
    }
    
    /**
     * The trailing "0" is a numeric segment, so it matches the provider's "#" pattern, which
     * routes every numeric path to the same table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + UserProvider.AUTHORITY + "/0");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hamiapps.user";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hamiapps.user";
 
    public static final String DEFAULT_SORT_ORDER = "create_time DESC";
    public final class Value {
            private Value() {
            }
    }

    public static final String DATA = "data";
    public static final String SIGNATURE = "signature";
    public static final String CREATE_TIME = "create_time";
}
