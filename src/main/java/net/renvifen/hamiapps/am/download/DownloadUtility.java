/*
 * Manages APK downloads through a download content provider: it inserts a download row, lists the
 * rows for one package version, and removes a download's file, notification and row. Inserts and
 * lookups share the "<packageName>-<versionCode>" entity key, so a lookup finds rows added for the
 * same package and version. deleteAPKDownload expects an APKDownloadInfo from getAPKDownloadInfo,
 * since it uses that row's id and file path.
 */
package net.renvifen.hamiapps.am.download;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class DownloadUtility {

    private static final String TAG = "DownloadUtility";

    /**
     * Any value other than INTERNAL_STORAGE, including EXTERNAL_STORAGE, falls through to
     * destination 0.
     */
    public static final int INTERNAL_STORAGE = 1;
    public static final int EXTERNAL_STORAGE = 2;

    public static final Uri addAPKDownload(Context context, String userAgent,
            int where, String packageName, int versionCode, String url,
            String title, String description) {
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("visibility", 1);
        // Downloads are keyed by "<packageName>-<versionCode>"
        String entity = packageName + "-" + Integer.toString(versionCode);
        values.put("entity", entity);
        // For example, where 1 stores destination 1, while where 2 stores destination 0.
        if (where == INTERNAL_STORAGE) {
            values.put("destination", 1);
        } else {
            values.put("destination", 0);
        }
        values.put("title", title);
        values.put("description", description);
        values.put("useragent", userAgent);
        values.put("type", 1);
        // Returns whatever Uri the resolver gives back for the new row.
        return context.getContentResolver().insert(Download.CONTENT_URI, values);
    }

    public static final ArrayList<APKDownloadInfo> getAPKDownloadInfo(Context context,
            String packageName, int versionCode) {
        // Only context and packageName are checked, and an empty packageName is rejected too;
        // versionCode is used as given.
        if (context == null || packageName == null || packageName.length() <= 0) {
            throw new IllegalArgumentException();
        }

        ArrayList<APKDownloadInfo> results = new ArrayList<APKDownloadInfo>();
        String apkName = packageName + "-" + Integer.toString(versionCode);
        // For example, package "com.x" at version 3 queries CONTENT_URI with "com.x-3" appended.
        Uri entityUri = Uri.withAppendedPath(Download.CONTENT_URI, apkName);
        Cursor cursor = context.getContentResolver().query(entityUri, null, null, null, null);
        // A null or empty cursor gives an empty list, and a non-null cursor is closed first.
        if (cursor != null && cursor.moveToFirst()) {
            // Each of these lookups throws if the provider's cursor lacks that column.
            final int statusColumn = cursor.getColumnIndexOrThrow("status");
            final int filenameColumn = cursor.getColumnIndexOrThrow("_data");
            final int idColumn = cursor.getColumnIndexOrThrow("_id");
            final int resultCodeColumn = cursor.getColumnIndexOrThrow("result_code");
            while (!cursor.isAfterLast()) {
                APKDownloadInfo info = new APKDownloadInfo(cursor.getInt(idColumn), cursor.getString(filenameColumn),
                        cursor.getInt(statusColumn),cursor.getString(resultCodeColumn));
                results.add(info);
                cursor.moveToNext();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return results;
        }
        cursor.close();
        return results;
    }

    public static final void deleteAPKDownload(Context context, APKDownloadInfo info) {
        // The result of the file delete is ignored, so the row is removed even if the file stays.
        if (info.mFilename != null && info.mFilename.length() > 0) {
            File file = new File(info.mFilename);
            file.delete();
        }

        Uri contentUri = Uri.withAppendedPath(Download.CONTENT_URI, Integer.toString(info.mId));
        NotificationManager notifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Download notifications use the download id offset by 10000
        notifyMgr.cancel(info.mId + 10000);
        context.getContentResolver().delete(contentUri, null, null);
    }

}
