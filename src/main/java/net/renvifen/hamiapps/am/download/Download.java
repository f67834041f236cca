package net.renvifen.hamiapps.am.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The APK download table: one row per queued download, keyed for lookups by its entity
 * "package-version". Status follows HTTP: 1xx running, 200 success, 4xx/5xx failed.
 */
public final class Download implements BaseColumns {

    private Download() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + DownloadProvider.AUTHORITY + "/0");

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_SUCCESS = 200;
    /** The server answered with something other than 200. */
    public static final int STATUS_HTTP_ERROR = 494;
    /** The file could not be written or the connection broke. */
    public static final int STATUS_FILE_ERROR = 492;

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }
}
