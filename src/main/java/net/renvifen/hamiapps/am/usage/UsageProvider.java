/*
 * Content provider backed by one SQLite table that holds a row per package, with install time, use
 * count and creation time. Requests are routed by sUriMatcher. A URI with one numeric segment
 * addresses the whole table, and a URI with a second segment addresses the row whose package name
 * equals that segment. query builds its SQL through SQLiteQueryBuilder, while delete and update
 * put an escaped package filter ahead of the caller's where clause. insert accepts only the table
 * URI. Each write that returns normally notifies the content resolver, so cursors from query can
 * refresh.
 */
package net.renvifen.hamiapps.am.usage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import net.renvifen.hamiapps.am.utility.AMLog;

public class UsageProvider extends ContentProvider {
	private static final String TAG = UsageProvider.class.getSimpleName();

	/**
	 * Usage.CONTENT_URI is built on this value, and the matcher only accepts URIs carrying this
	 * authority.
	 */
	public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.usage";
	
	private static final String DATABASE_NAME = "usage.db";
	/**
	 * Raising this triggers onUpgrade, which drops every stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String USAGE_TABLE_NAME = "usage";
	private static final int ALL = 1;
	private static final int BY_PACKAGE_NAME = 2;

	/**
	 * Maps each of the five columns to itself. When query receives a null projection, the builder
	 * returns the columns listed here.
	 */
	private static HashMap<String, String> sUsageProjectionMap;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Created in onCreate. The database itself opens lazily on the first get*Database call.
	 */
	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (Constants.LOG_DEBUG) AMLog.d(TAG, "DatabaseHelper.onCreate()");
			// The UNIQUE constraint on package_name makes a second insert for the same package
			// fail. db.insert then returns -1 and insert throws SQLException.
			db.execSQL("CREATE TABLE " + USAGE_TABLE_NAME + " (" +
					Usage._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					Usage.PACKAGE_NAME + " TEXT NOT NULL UNIQUE," +
					Usage.INSTALLED_TIME + " BIGINT," +
					Usage.USE_COUNT + " INTEGER," +
					Usage.CREATE_TIME + " BIGINT" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (Constants.LOG_WARN) AMLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The table is dropped before being recreated, so an upgrade discards all usage data
			// instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + USAGE_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getType()");
		String type = null;
		switch (sUriMatcher.match(uri)) {
		case ALL: {
			type = Usage.CONTENT_TYPE;
			break;
		}
		case BY_PACKAGE_NAME:
			type = Usage.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "query(): URI=" + uri);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case ALL:
			qb.setTables(USAGE_TABLE_NAME);
			qb.setProjectionMap(sUsageProjectionMap);
			break;
		case BY_PACKAGE_NAME:
			qb.setTables(USAGE_TABLE_NAME);
			qb.setProjectionMap(sUsageProjectionMap);
			// appendWhereEscapeString quotes the segment, so a name like a'b becomes 'a''b'. The
			// builder ANDs any caller selection onto this condition.
			qb.appendWhere(Usage.PACKAGE_NAME + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String orderBy;
		// A null or empty sort order falls back to create_time DESC, which lists the newest
		// entries first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Usage.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		Cursor c = qb.query(db, // The database to query
				projection, // The columns to return from the query
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy // The sort order
				);

		// Tells the Cursor what URI to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "delete():uri=" + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ALL: {
			// A null where deletes every row in the table.
			count = db.delete(USAGE_TABLE_NAME, where, whereArgs);
			break;
		}
		case BY_PACKAGE_NAME: {
			String packageName = uri.getPathSegments().get(1);
			// The caller's clause is wrapped in parentheses, so an OR inside it cannot widen the
			// match beyond this package. For example, use_count=0 becomes package_name='com.x' AND
			// (use_count=0).
			String whereClause = Usage.PACKAGE_NAME + "=" + DatabaseUtils.sqlEscapeString(packageName);
			if (!TextUtils.isEmpty(where)) {
				whereClause = whereClause + " AND (" + where + ")";
			}
			count = db.delete(USAGE_TABLE_NAME, whereClause, whereArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "update():uri=" + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// Only per-package URIs are updatable. The table URI falls through to the default branch.
		switch (sUriMatcher.match(uri)) {
		case BY_PACKAGE_NAME: {
			String packageName = uri.getPathSegments().get(1);
			String whereClause = Usage.PACKAGE_NAME + "=" + DatabaseUtils.sqlEscapeString(packageName);
			if (!TextUtils.isEmpty(where)) {
				whereClause = whereClause + " AND (" + where + ")";
			}
			count = db.update(USAGE_TABLE_NAME, values, whereClause, whereArgs);
			break;
		}
		default:
			// Closes the database and helper before throwing; a later request reopens them through
			// getWritableDatabase.
			db.close();
			mOpenHelper.close();
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "insert()");
		// Rows can only be inserted through the table URI, never through a per-package URI.
		if (sUriMatcher.match(uri) != ALL) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so the defaults added below never alter the caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// One timestamp is taken up front and used as the default create_time.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		if (values.containsKey(Usage.PACKAGE_NAME) == false) {
			// A missing package name becomes an empty string. Because of the UNIQUE constraint,
			// only one such row can exist.
			values.put(Usage.PACKAGE_NAME, "");
		}
		if (values.containsKey(Usage.INSTALLED_TIME) == false) {
			values.put(Usage.INSTALLED_TIME, 0);
		}
		if (values.containsKey(Usage.USE_COUNT) == false) {
			values.put(Usage.USE_COUNT, 0);
		}
		if (values.containsKey(Usage.CREATE_TIME) == false) {
			values.put(Usage.CREATE_TIME, now);
		}

		// package_name is always present in values, so the null-column substitution never takes
		// effect here.
		long rowId = db.insert(
			USAGE_TABLE_NAME, // The table to insert into.
			Usage.PACKAGE_NAME, // A hack, SQLite sets this column value to null
			values); // A map of column names, and the values to insert into the columns.

		// db.insert returns -1 on failure, such as a duplicate package. On success the returned
		// URI ends with the package name, so it matches BY_PACKAGE_NAME.
		if (rowId > 0) {
			Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, values.getAsString(Usage.PACKAGE_NAME));
			Context context = getContext();
			context.getContentResolver().notifyChange(usageUri, null);
			return usageUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	static {
		// "#" only accepts a numeric first segment, so any number works there, including the 0
		// used by Usage.CONTENT_URI. "*" accepts any text as the package segment.
		sUriMatcher.addURI(AUTHORITY, "#", ALL);
		sUriMatcher.addURI(AUTHORITY, "#/*", BY_PACKAGE_NAME);
		sUsageProjectionMap = new HashMap<String, String>();
		sUsageProjectionMap.put(Usage._ID, Usage._ID);
		sUsageProjectionMap.put(Usage.PACKAGE_NAME, Usage.PACKAGE_NAME);
		sUsageProjectionMap.put(Usage.INSTALLED_TIME, Usage.INSTALLED_TIME);
		sUsageProjectionMap.put(Usage.USE_COUNT, Usage.USE_COUNT);
		sUsageProjectionMap.put(Usage.CREATE_TIME, Usage.CREATE_TIME);
	}
}
