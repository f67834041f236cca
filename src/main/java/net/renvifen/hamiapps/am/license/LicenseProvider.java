/*
 * Exposes one SQLite license table through a content provider addressed by URI path. Every URI
 * starts with a numeric segment. An optional second segment is a row id or a package name, and a
 * third is a license type. Callers in this process or running as uid 0 get raw rows. Any other
 * caller can only query by package, and gets a reduced cursor holding data, signature and this
 * device's IMEI. Insert, update and delete notify observers of the affected URI.
 */
package net.renvifen.hamiapps.am.license;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import java.util.HashMap;

import net.renvifen.hamiapps.am.usage.UsageUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class LicenseProvider extends ContentProvider {
	private static final String TAG = "LicenseProvider" ;
	
	public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.license";
	private static final String DATABASE_NAME = "license.db";
	private static final int DATABASE_VERSION = 1;
	private static final String LICENSE_TABLE_NAME = "license";

    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sLicenseProjectionMap;

    private static final int ALL = 1;
    private static final int BY_ID = 2;
    private static final int BY_PACKAGE_NAME = 3;
    private static final int BY_PACKAGE_NAME_AND_LICENSE_TYPE = 4;
	    
    /**
     * Column layout of the cursor handed to other callers; the row built in query must list its
     * values in this same order.
     */
    private static final String[] sColumnNames ;
    static {
    	sColumnNames = new String[3];
        sColumnNames[0] = new String( "data" ) ;
        sColumnNames[1] = new String( "signature" ) ;
        sColumnNames[2] = new String( "IMEI" ) ;
    }
	
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "#", ALL);
        sUriMatcher.addURI(AUTHORITY, "#/#", BY_ID);
        sUriMatcher.addURI(AUTHORITY, "#/*", BY_PACKAGE_NAME);
        sUriMatcher.addURI(AUTHORITY, "#/*/#", BY_PACKAGE_NAME_AND_LICENSE_TYPE);

        // Identity map. With it set, SQLiteQueryBuilder rejects requested columns not listed here,
        // and a null projection selects every listed column.
        sLicenseProjectionMap = new HashMap<String, String>();
        sLicenseProjectionMap.put("_id", "_id");
        sLicenseProjectionMap.put("package_name", "package_name");
        sLicenseProjectionMap.put("user_id", "user_id");
        sLicenseProjectionMap.put("license_type", "license_type");
        sLicenseProjectionMap.put("data", "data");
        sLicenseProjectionMap.put("signature", "signature");
        sLicenseProjectionMap.put("create_time", "create_time");
    }
	
    private DatabaseHelper mOpenHelper;
	
	@Override
	public boolean onCreate() {
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "onCreate()" ) ;
		
		// Only creates the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper( getContext() ) ;
		return true ;
	}
	
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "query(): URI="+uri) ;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
		case ALL:
			// Listing every license is limited to this process or root; any other caller gets
			// UnsupportedOperationException.
			if ( ( Binder.getCallingPid() == android.os.Process.myPid() ) || ( Binder.getCallingUid() == 0 ) ) {
				qb.setTables(LICENSE_TABLE_NAME);
				qb.setProjectionMap(sLicenseProjectionMap);
			} else {
	    		throw new UnsupportedOperationException() ;
			}
			break;
		case BY_PACKAGE_NAME:
			{
				// Segment 0 is the leading numeric segment, so the package name is segment 1.
				String packageName = uri.getPathSegments().get(1) ;
				qb.setTables(LICENSE_TABLE_NAME);
				qb.setProjectionMap(sLicenseProjectionMap);
				qb.appendWhere("package_name=" + DatabaseUtils.sqlEscapeString(packageName));
				// Runs for each package query, whoever the caller is, before any rows are read.
				UsageUtility.checkLicense( getContext(), packageName ) ;
			}
			break;
		case BY_PACKAGE_NAME_AND_LICENSE_TYPE:
			{
				String packageName = uri.getPathSegments().get(1) ;
				qb.setTables(LICENSE_TABLE_NAME);
				qb.setProjectionMap(sLicenseProjectionMap);
				// The package name is quoted by sqlEscapeString, while the license type is
				// appended as the URI segment's text.
				qb.appendWhere("package_name=" + DatabaseUtils.sqlEscapeString(packageName) + " AND license_type=" + uri.getPathSegments().get(2));
				UsageUtility.checkLicense( getContext(), packageName ) ;
			}
			break;
		// BY_ID has no case here, so query throws for a numeric second segment.
		default:
	        throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
		    // Newest license first by default.
		    orderBy = "create_time DESC";
		} else {
		    orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		Cursor resultCursor = null ;
		
		// Same caller test as the ALL case: this process or root.
		if ( ( Binder.getCallingPid() == android.os.Process.myPid() ) || ( Binder.getCallingUid() == 0 ) ) {
			// pass through without any modification
			// Tell the cursor what uri to watch, so it knows when its source data changes
			c.setNotificationUri( getContext().getContentResolver(), uri ) ;
			
			resultCursor = c ;
		} else {
			// Other callers only get data, signature and the device IMEI
			String IMEI = PlatformUtility.getIMEI( getContext() ) ;
			
			MatrixCursor matrixCursor = new MatrixCursor( sColumnNames ) ;
			resultCursor = matrixCursor ;
			
	        if ( c.moveToFirst() ) {
	        	int dataColumnIndex = c.getColumnIndex("data") ;
	        	int signatureColumnIndex = c.getColumnIndex("signature") ;
	        	String data, signature ;
	        	
	        	while ( !c.isAfterLast() ) {
	        		data = c.getString( dataColumnIndex ) ;
	        		signature = c.getString( signatureColumnIndex ) ;

	        		String[] columnValues = { data, signature, IMEI } ;
	        		matrixCursor.addRow( columnValues ) ;
					
					c.moveToNext();
				}
	        }

	        // Tell the cursor what uri to watch, so it knows when its source data changes
			matrixCursor.setNotificationUri( getContext().getContentResolver(), uri ) ;
	        
			// The source cursor is closed here because only the copied MatrixCursor is returned.
			c.close();
		}

		return resultCursor ;
	}
    
	@Override
	public String getType(Uri uri) {
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "getType()" ) ;
		
		String type;
		
        switch (sUriMatcher.match(uri)) {
        case ALL:
            // Collection types for every URI except BY_ID, which names one row.
            type = "vnd.android.cursor.dir/vnd.hamiapps.license";
            break;

        case BY_ID:
            type = "vnd.android.cursor.item/vnd.hamiapps.license";
            break;
            
        case BY_PACKAGE_NAME:
            type = "vnd.android.cursor.dir/vnd.hamiapps.license";
            break;
            
        case BY_PACKAGE_NAME_AND_LICENSE_TYPE:
            type = "vnd.android.cursor.dir/vnd.hamiapps.license";
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return type ;
	}
	
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	if(Constants.LOG_DEBUG) AMLog.d( TAG, "insert()" ) ;

    	// Inserts accept only the bare numeric URI.
    	if ( sUriMatcher.match(uri) != ALL ) {
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}
    	
        SQLiteDatabase db = mOpenHelper.getWritableDatabase() ;
        ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
		    values = new ContentValues();
		}
        
	    // One timestamp fills create_time when the caller gave none. user_id gets no default here
	    // although the schema declares it NOT NULL, so callers must supply it or the insert fails.
	    Long now = Long.valueOf(System.currentTimeMillis());
	
	    // Make sure that the fields are all set
	    if (values.containsKey("package_name") == false) {
	        values.put("package_name", new String("UNKNOWN") );
	    }
	
	    if (values.containsKey("license_type") == false) {
	        values.put("license_type", new Integer(0) );
	    }
	
	    if (values.containsKey("data") == false) {
	        values.put("data", new String() );
	    }
	
	    if (values.containsKey("signature") == false) {
	        values.put("signature", new String() );
	    }
	
	    if (values.containsKey("create_time") == false) {
	        values.put("create_time", now);
	    }
	
	    // db.insert returns -1 on failure, which falls through to the SQLException below.
	    long rowId = db.insert( LICENSE_TABLE_NAME, "package_name", values);
	    if (rowId > 0) {
	        // The returned and notified URI is built from package name and license type, for
	        // example CONTENT_URI plus "/com.example.app/0", not from the new row id. The casts
	        // require package_name as a String and license_type as an Integer.
	        Uri licenseUri = Uri.withAppendedPath( License.CONTENT_URI, (String) values.get("package_name") + "/" + (Integer) values.get("license_type") ) ;
	        
	        getContext().getContentResolver().notifyChange( licenseUri, null ) ;
	        
	        return licenseUri;
	    }
	
	    throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	if(Constants.LOG_DEBUG) AMLog.d( TAG, "delete()" ) ;

        int count;
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
        case ALL:
            // The bare URI deletes with only the caller's where clause, so a null where removes
            // every row.
            count = db.delete(LICENSE_TABLE_NAME, where, whereArgs);
            break;
    		
        case BY_ID:
            String license_id_string = uri.getPathSegments().get(1);
            // Any caller where clause is ANDed in parentheses, so its OR terms cannot widen the
            // URI's own condition.
            count = db.delete( LICENSE_TABLE_NAME, "_id" + "="
                           + license_id_string + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case BY_PACKAGE_NAME:
            String pkgName = uri.getPathSegments().get(1) ;
            count = db.delete( LICENSE_TABLE_NAME, "package_name" + "="
                    + DatabaseUtils.sqlEscapeString(pkgName) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case BY_PACKAGE_NAME_AND_LICENSE_TYPE:
            pkgName = uri.getPathSegments().get(1) ;
            String licenseType = uri.getPathSegments().get(2) ;
            count = db.delete( LICENSE_TABLE_NAME, "package_name" + "=" + DatabaseUtils.sqlEscapeString(pkgName) + " AND " + "license_type" + "=" + licenseType
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the request URI even when no row was deleted.
        getContext().getContentResolver().notifyChange( uri, null ) ;
        
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	if(Constants.LOG_DEBUG) AMLog.d( TAG, "update()" ) ;
    	
    	int count = 0;
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase() ;

    	// Only package-based URIs can update; the bare and id URIs throw.
    	switch (sUriMatcher.match(uri)) {
    	case BY_PACKAGE_NAME:
    		String pkgName = uri.getPathSegments().get(1);
    		count = db.update( LICENSE_TABLE_NAME, values, "package_name" + "="
                    + DatabaseUtils.sqlEscapeString(pkgName) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
    		break;
    		
        case BY_PACKAGE_NAME_AND_LICENSE_TYPE:
            pkgName = uri.getPathSegments().get(1) ;
            String licenseType = uri.getPathSegments().get(2) ;
            count = db.update( LICENSE_TABLE_NAME, values, "package_name" + "=" + DatabaseUtils.sqlEscapeString(pkgName) + " AND " + "license_type" + "=" + licenseType
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
    		
    	default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}

    	getContext().getContentResolver().notifyChange( uri, null ) ;
    	return count;
    }
	
	/**
	 * Creates and owns the single license table at schema version 1.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper( Context context ) {
			super( context, DATABASE_NAME, null, DATABASE_VERSION ) ;
		}

		@Override
		public void onCreate( SQLiteDatabase db ) {
			if(Constants.LOG_DEBUG) AMLog.d( TAG, "DatabaseHelper.onCreate()" ) ;
			
			db.execSQL("CREATE TABLE " + LICENSE_TABLE_NAME + " ("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "package_name" + " TEXT NOT NULL,"
					+ "user_id" + " TEXT NOT NULL,"
					+ "license_type" + " INTEGER,"
					+ "data" + " TEXT,"
					+ "signature" + " TEXT,"
					+ "create_time" + " BIGINT"
					+ ");" ) ;
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion,
				int newVersion ) {
			if(Constants.LOG_WARN) AMLog.w( TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data" ) ;

			// Any version change drops the table, and every stored license with it, before
			// recreating it.
			db.execSQL("DROP TABLE IF EXISTS " + LICENSE_TABLE_NAME ) ;
			onCreate(db) ;
		}
	}
}
