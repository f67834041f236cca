/*
 * SQLite-backed provider of the package table. Only the one URI path "0" is accepted; query,
 * insert and delete pass their arguments straight to the database, while update always throws, so
 * callers change rows by deleting and inserting. The database helper is made in onCreate and opens
 * the file on first use.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The package table behind Package.CONTENT_URI ("/0"): query, insert and delete of all rows.
 */
public class PackageProvider extends ContentProvider {

    public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.package";

    private static final String DATABASE_NAME = "package.db";
    /**
     * onUpgrade drops the table, so raising this version discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "package";

    private static final int ALL = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only AUTHORITY/0 matches; any other path, row ids included, makes check throw.
        sUriMatcher.addURI(AUTHORITY, "0", ALL);
    }

    private SQLiteOpenHelper mOpenHelper;

    public boolean onCreate() {
        // Building the helper does not open the database; the first getReadableDatabase or
        // getWritableDatabase call creates it.
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Package._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Package.PRODUCT_ID + " TEXT, " + Package.TITLE + " TEXT, " + Package.PACKAGE_NAME + " TEXT, "
                        + Package.VERSION + " INTEGER, " + Package.LOG_TIME + " TEXT);");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    private static void check(Uri uri) {
        if (sUriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return "vnd.android.cursor.dir/vnd.hamiapps.package";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite returns -1 when the insert fails, which becomes null; row 7 yields the
        // CONTENT_URI with /7 appended.
        return rowId < 0 ? null : ContentUris.withAppendedId(Package.CONTENT_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        // A null selection deletes every row; the count of deleted rows is returned.
        return mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
