/*
 * Stores feedback requests in the "feedback" table of feedback.db and exposes them through a
 * content provider. The URI matcher sorts URIs into a collection form (authority/number) and a
 * single-row form (authority/number/id); the first segment must be numeric but is never read.
 * Query and delete accept both forms, insert accepts only the collection form, and update accepts
 * only the single-row form. Insert fills defaults for missing columns. Each successful insert and
 * each single-row update notifies observers and starts FeedbackService.
 */
package net.renvifen.hamiapps.am.feedback;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class FeedbackProvider extends ContentProvider {
	private static final String TAG = "FeedbackProvider";

	public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.feedback";

	private static final String DATABASE_NAME = "feedback.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String FEEDBACK_TABLE_NAME = "feedback";
	
	/**
	 * Maps every column name to itself. Once set on the query builder, projections can only name
	 * these columns, and a null projection selects all of them.
	 */
	private static HashMap<String, String> sFeedbackProjectionMap;
	
	private static final int ALL = 1;
	private static final int BY_ID = 2;
	
	private static final UriMatcher sUriMatcher;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// For example, Feedback.CONTENT_URI (".../0/") matches ALL, and ".../0/5" matches BY_ID
		// for row 5.
		sUriMatcher.addURI(AUTHORITY, "#", ALL);
		sUriMatcher.addURI(AUTHORITY, "#/#", BY_ID);

		sFeedbackProjectionMap = new HashMap<String, String>();
		sFeedbackProjectionMap.put(Feedback._ID, Feedback._ID);
		sFeedbackProjectionMap.put(Feedback.TYPE, Feedback.TYPE);
		sFeedbackProjectionMap.put(Feedback.URL, Feedback.URL);
		sFeedbackProjectionMap.put(Feedback.USER_AGENT, Feedback.USER_AGENT);
		sFeedbackProjectionMap.put(Feedback.DATA, Feedback.DATA);
		sFeedbackProjectionMap.put(Feedback.STATUS, Feedback.STATUS);
		sFeedbackProjectionMap.put(Feedback.FAILURE_COUNT, Feedback.FAILURE_COUNT);
		sFeedbackProjectionMap.put(Feedback.LAST_MODIFIED_TIME, Feedback.LAST_MODIFIED_TIME);
		sFeedbackProjectionMap.put(Feedback.CREATE_TIME, Feedback.CREATE_TIME);
	}
	
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	if (Constants.LOG_DEBUG) AMLog.d(TAG, "DatabaseHelper.onCreate()");
			// Type, URL, status and failure_count are NOT NULL, which is why insert supplies
			// defaults for them; user_agent, data and both times may be null.
			db.execSQL(
				"CREATE TABLE " + FEEDBACK_TABLE_NAME +
				" (" + Feedback._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					Feedback.TYPE + " INTEGER NOT NULL," +
					Feedback.URL + " TEXT NOT NULL," +
					Feedback.USER_AGENT + " TEXT," +
					Feedback.DATA + " BLOB," +
					Feedback.STATUS + " INTEGER NOT NULL," +
					Feedback.FAILURE_COUNT + " INTEGER NOT NULL," +
					Feedback.LAST_MODIFIED_TIME + " BIGINT," +
					Feedback.CREATE_TIME + " BIGINT" +
				");"
			);
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (Constants.LOG_WARN) {
				AMLog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion 
						+ ", which will destroy all old data");
            }
            // The table is dropped and rebuilt, so any version change discards every queued
            // feedback row.
            db.execSQL("DROP TABLE IF EXISTS " + FEEDBACK_TABLE_NAME);
            onCreate(db);
		}
    }
    
    private DatabaseHelper mOpenHelper;
    
	@Override
	public boolean onCreate() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
        // Constructing the helper does not open the file; the database is created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
	}

	@Override
	public String getType(Uri uri) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getType()");
		
		String result = null;
		
        // Collection URIs report the dir MIME type and single-row URIs the item type; anything
        // else throws.
        switch (sUriMatcher.match(uri)) {
        case ALL:
        	result = Feedback.CONTENT_TYPE;
            break;

        case BY_ID:
        	result = Feedback.CONTENT_ITEM_TYPE;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "query(): URI=" + uri);
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        case ALL:
            qb.setTables(FEEDBACK_TABLE_NAME);
            qb.setProjectionMap(sFeedbackProjectionMap);
            break;

        case BY_ID:
            qb.setTables(FEEDBACK_TABLE_NAME);
            qb.setProjectionMap(sFeedbackProjectionMap);
            // The id comes from the second path segment, which the "#" pattern has already limited
            // to digits.
            qb.appendWhere(Feedback._ID + "=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // A null or empty sortOrder falls back to create_time DESC, newest first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = Feedback.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // A row limit is never passed, so every matching row comes back.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "delete():uri=" + uri);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case ALL:
            // With a null where clause this deletes every row in the table.
            count = db.delete(FEEDBACK_TABLE_NAME, where, whereArgs);
            break;

        case BY_ID:
            String feedbackId = uri.getPathSegments().get(1);
            // For ".../0/7" with where "status=4" the clause becomes "_id=7 AND (status=4)"; the
            // parentheses stop an OR in the caller's clause from reaching other rows.
            count = db.delete(FEEDBACK_TABLE_NAME, Feedback._ID + "=" + feedbackId +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "insert()");
		
		// Rows can only be added through the collection URI; a single-row URI throws here.
		if (sUriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        ContentValues values;
        
        if (initialValues != null) {
            // Defaults go into a copy, so the caller's ContentValues is left unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        Long now = System.currentTimeMillis();
        // These defaults satisfy the NOT NULL columns: type UNKNOWN, URL "", status NEW and
        // failure_count 0.
        if (values.containsKey(Feedback.TYPE) == false) {
            values.put(Feedback.TYPE, Feedback.Type.UNKNOWN);
        }
        if (values.containsKey(Feedback.URL) == false) {
            values.put(Feedback.URL, "");
        }
        /* Dummy data */
        byte[] dummyData = new byte[1];
        if (values.containsKey(Feedback.DATA) == false) {
            // Without supplied data, a one-byte zero array is stored.
            values.put(Feedback.DATA, dummyData);
        }
        if (values.containsKey(Feedback.STATUS) == false) {
            values.put(Feedback.STATUS, Feedback.Status.NEW);
        }
        if (values.containsKey(Feedback.FAILURE_COUNT) == false) {
            values.put(Feedback.FAILURE_COUNT, 0);
        }
        if (values.containsKey(Feedback.LAST_MODIFIED_TIME) == false) {
            // A new row defaults to last_modified_time 0, so FeedbackInfo.retryTime yields
            // RETRY_FIRST_DELAY (60000) for it.
            values.put(Feedback.LAST_MODIFIED_TIME, 0);
        }
        if (values.containsKey(Feedback.CREATE_TIME) == false) {
        	values.put(Feedback.CREATE_TIME, now);
        }

        // insert returns -1 on failure; DATA serves as the null-column hack for an empty values
        // set.
        long rowId = db.insert(FEEDBACK_TABLE_NAME, Feedback.DATA, values);

        if (rowId > 0) {
            // Appending the row id to CONTENT_URI gives a single-row URI, for example ".../0/12",
            // that BY_ID will match.
            Uri feedbackUri = Uri.withAppendedPath(Feedback.CONTENT_URI, Long.toString(rowId));

            Context context = getContext();
			context.getContentResolver().notifyChange(feedbackUri, null);

			// Each successful insert starts FeedbackService.
			context.startService(new Intent(context, FeedbackService.class));

			return feedbackUri;
        }

        // Reached only when insert reports no row id above zero.
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues initialValues, String where,
			String[] whereArgs) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "update():uri=" + uri);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        switch (sUriMatcher.match(uri)) {
        case BY_ID:
        	String segment = uri.getPathSegments().get(1);
        	// Only the addressed row can change, further narrowed by the optional where clause in
        	// parentheses, as in delete.
        	int count = db.update(FEEDBACK_TABLE_NAME, initialValues, 
    				Feedback._ID + "=" + segment +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
                    whereArgs);
            
        	// Both the notification and the service start happen even if no row matched.
        	getContext().getContentResolver().notifyChange(uri, null);
    		
    		// Trigger the FeedbackService
    		getContext().startService(new Intent(getContext(), FeedbackService.class));
    		
    		return count;

        default:
        	// Collection and unknown URIs are rejected for update; the database and helper are
        	// closed before the exception is thrown.
        	db.close();
        	mOpenHelper.close();
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

	}
	
	
}
