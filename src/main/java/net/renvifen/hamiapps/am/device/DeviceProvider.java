package net.renvifen.hamiapps.am.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import net.renvifen.hamiapps.am.utility.AMLog;

public class DeviceProvider extends ContentProvider
{
    private static final String TAG = DeviceProvider.class.getSimpleName();

    /**
     * The id of parameter that return java.lang.string( MOBILE / WIFI / NONE / OTHERS )
     */
    private static final int BY_DATA_NETWORK = 1;

    public static final String AUTHORITY = "net.renvifen.hamiapps.am.provider.device";

    /**
     * A UriMatcher instance
     */
    private static final UriMatcher sUriMatcher;

    /**
     * An array that maps the a String projection to individual query parameters.
     */
    private static final String[] sColumnNames;
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "#" matches any numeric segment, so Device.CONTENT_URI ending in "/0/" plus
        // "data_network" resolves to BY_DATA_NETWORK.
        sUriMatcher.addURI(AUTHORITY, "#/data_network", BY_DATA_NETWORK);

        // Fixed cursor columns; the caller's projection is never applied.
        sColumnNames = new String[1];
        sColumnNames[0] = new String(Device.DATA_NETWORK);
    }
    
    /**
     * Returns NONE when no network is active or the active one isn't connected, and null when the
     * connectivity service is unavailable.
     */
    private String getDataNetwork() {  
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "getDataNetwork()");
        
    	ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	String dataNetwork = null;
        if (connectivityManager != null) {
        	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        	if (activeNetwork != null && activeNetwork.isConnected()) {
        		// Only mobile and Wi-Fi are told apart; any other connected type reports OTHERS.
        		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        			dataNetwork = new String("MOBILE");
        		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        			dataNetwork = new String("WIFI");
        		} else {
        			dataNetwork = new String("OTHERS");
        		}
        	} else {
        		dataNetwork = new String("NONE");
        	}
        }
        return dataNetwork;
    }
    
    @Override
    public boolean onCreate() {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onCreate()");
        
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "getType()");
        
        switch (sUriMatcher.match(uri)) {    
            case BY_DATA_NETWORK:
            	return Device.CONTENT_ITEM_TYPE;  
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "query(): URI=" + uri);
    	
    	// Unknown URIs fail before any cursor is built. Selection, its arguments and sort order
    	// are ignored.
    	if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        MatrixCursor deviceMatrixCursor = null;
        // One-element row matching sColumnNames; its value stays null if the connectivity service
        // is missing.
        String values[] = new String[1];
        switch (sUriMatcher.match(uri)) {      
            case BY_DATA_NETWORK:
            	values[0] = getDataNetwork();
            	break;
            default:
            	break;
        }
        
        deviceMatrixCursor = new MatrixCursor(sColumnNames);
        deviceMatrixCursor.addRow(values);
        // Registers the URI so that a change notification on it tells observers of this cursor to
        // requery.
        deviceMatrixCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return deviceMatrixCursor;
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "delete():uri=" + uri);
        
        // The provider is read-only, so every write operation throws.
        throw new UnsupportedOperationException();
    }    
    
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "update():uri=" + uri);
        
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {        
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "insert()");
        
        throw new UnsupportedOperationException();
    }
}
