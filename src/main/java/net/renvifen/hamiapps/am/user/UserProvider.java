/*
 * Stores user records in an SQLite table and exposes them as a content provider. Every URI of the
 * form authority/<number> maps to the whole table. insert first deletes all rows and then adds one
 * row, filling absent columns with defaults, so after an insert the table holds just that row.
 * query sorts newest first unless told otherwise, and update is not supported. The static block
 * builds the URI matcher and projection map when the class loads, before any provider call can use
 * them.
 */
package net.renvifen.hamiapps.am.user;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import net.renvifen.hamiapps.am.utility.AMLog;

public class UserProvider extends ContentProvider {
    private static final String TAG = UserProvider.class.getSimpleName();

    public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.user";

    private static final String DATABASE_NAME = "user.db";
        
    private static final int DATABASE_VERSION = 1;

    private static final String USER_TABLE_NAME = "user";

    /**
     * Maps each exposed column to itself. With a projection map set, SQLiteQueryBuilder rejects
     * requested columns that are not keys here, and a null projection selects all of them.
     */
    private static HashMap<String, String> sUserProjectionMap;

    /**
     * Code the matcher returns for any numeric path; it is the only code handled.
     */
    private static final int ALL = 1;

    private static final UriMatcher sUriMatcher;

    /**
     * Created in onCreate; the database file is opened lazily on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "DatabaseHelper.onCreate()");
            }
            // AUTOINCREMENT keeps ids from being reused, so each replacement row gets a higher _ID
            // than the one it deleted.
            db.execSQL("CREATE TABLE " + USER_TABLE_NAME + " ("
                + User._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + User.DATA + " TEXT,"
                + User.SIGNATURE + " TEXT,"
                + User.CREATE_TIME + " BIGINT"
                + ");");        
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Constants.LOG_WARN) {
                AMLog.w(TAG, "Upgrading database from version "
                  + oldVersion + " to " + newVersion
                  + ", which will destroy all old data");
            }
            // Any version change drops the table and recreates it, so the stored user is lost on
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
            onCreate(db);
        }
    }

    public boolean onCreate() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreate()");
        }
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "query(): URI=" + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(sUriMatcher.match(uri)) {
        case ALL:
            qb.setTables(USER_TABLE_NAME);
            qb.setProjectionMap(sUserProjectionMap);
            String orderBy;
            // A null or empty sortOrder falls back to create_time DESC, so the newest row comes
            // first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = User.DEFAULT_SORT_ORDER;
            } else {
                orderBy = sortOrder;
            }
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
            // Lets observers of this cursor hear the notifyChange calls made by insert and delete.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    public String getType(Uri uri) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "getType()");
        }
        switch(sUriMatcher.match(uri)) {
        case ALL:
            // Every matching URI reports the single-item type, even though it addresses the whole
            // table.
            return User.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }            
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "insert()");
        }
        // The URI is checked before the delete so an unknown URI throws without removing any rows.
        if (sUriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only one user row is kept: drop the old one first.
        delete(uri, null, null);        
        ContentValues values;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Copying leaves the caller's ContentValues untouched when the defaults below are added.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = Long.valueOf(System.currentTimeMillis());
        // Only absent keys get defaults: DATA and SIGNATURE become empty strings and CREATE_TIME
        // becomes the current time in milliseconds.
        if (values.containsKey(User.DATA) == false) {
            values.put(User.DATA, "");
        }
        if (values.containsKey(User.SIGNATURE) == false) {
            values.put(User.SIGNATURE, "");
        }
        if (values.containsKey(User.CREATE_TIME) == false) {
            values.put(User.CREATE_TIME, now);
        }
        long rowId = db.insert(USER_TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so a
        // positive id means success. The caller's URI is returned rather than a per-row URI.
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(User.CONTENT_URI, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "delete()");
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch(sUriMatcher.match(uri)) {
        case ALL:
            // A null where clause deletes every row; count is the number of rows removed.
            count = db.delete(USER_TABLE_NAME, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "update()");
        }
        // Always throws, so a record can change only by being replaced through insert.
        throw new UnsupportedOperationException();
    }

    static {
        // NO_MATCH is the result for the root URI; "#" matches a single all-digit path segment.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "#", ALL);        

        sUserProjectionMap = new HashMap<String, String>();
        sUserProjectionMap.put(User._ID, User._ID);
        sUserProjectionMap.put(User.DATA, User.DATA);
        sUserProjectionMap.put(User.SIGNATURE, User.SIGNATURE);
        sUserProjectionMap.put(User.CREATE_TIME, User.CREATE_TIME);
    }
}
