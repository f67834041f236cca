package net.renvifen.hamiapps.am.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The download table behind Download.CONTENT_URI: "/0" for all rows, "/0/<id>" for one row and
 * "/0/<package-version>" for the rows of one entity. A new row starts DownloadService for it.
 */
public class DownloadProvider extends ContentProvider {

    public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.download";

    private static final String DATABASE_NAME = "download.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "download";

    private static final int ALL = 1;
    private static final int BY_ID = 2;
    private static final int BY_ENTITY = 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "0", ALL);
        sUriMatcher.addURI(AUTHORITY, "0/#", BY_ID);
        sUriMatcher.addURI(AUTHORITY, "0/*", BY_ENTITY);
    }

    private SQLiteOpenHelper mOpenHelper;

    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
                        + " visibility INTEGER, entity TEXT, destination INTEGER, title TEXT, description TEXT,"
                        + " useragent TEXT, type INTEGER, status INTEGER DEFAULT " + Download.STATUS_PENDING + ","
                        + " _data TEXT, result_code TEXT, current_bytes INTEGER DEFAULT 0,"
                        + " total_bytes INTEGER DEFAULT -1, create_time INTEGER);");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    /** The where clause for a URI, with the caller's selection ANDed in; values as parameters. */
    private static String where(Uri uri, String selection) {
        String where;
        switch (sUriMatcher.match(uri)) {
        case ALL:
            where = null;
            break;
        case BY_ID:
            where = "_id = ?";
            break;
        case BY_ENTITY:
            where = "entity = ?";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection == null || selection.length() == 0) {
            return where;
        }
        return where == null ? selection : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == ALL) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return sUriMatcher.match(uri) == BY_ID ? "vnd.android.cursor.item/vnd.hamiapps.download"
                : "vnd.android.cursor.dir/vnd.hamiapps.download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = new ContentValues(initialValues);
        values.put("status", Download.STATUS_PENDING);
        values.put("create_time", System.currentTimeMillis());
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        if (rowId < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(Download.CONTENT_URI, rowId);
        Context context = getContext();
        context.getContentResolver().notifyChange(rowUri, null);
        context.startService(new Intent(context, DownloadService.class).setData(rowUri));
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
