/*
 * Chooses a platform-specific implementation of the feature and OpenGL ES version queries.
 * getInstance returns null on SDK 4 and below without caching anything, so callers must handle
 * null. On later SDKs it loads FeatureUtilitySdk5 by reflection once and keeps it in sInstance. A
 * failure to load or construct it becomes an IllegalStateException.
 */
package net.renvifen.hamiapps.am.utility;

import android.content.Context;
import android.os.Build;

public abstract class FeatureUtilityAccessor {
	
	private static FeatureUtilityAccessor sInstance;
	
	public abstract String getSystemAvailableFeatures(Context context);
	
	public abstract int getGlEsMajorVersion(Context context); 
	
	public abstract int getGlEsMinorVersion(Context context);
	
	public static FeatureUtilityAccessor getInstance() {
		if (sInstance == null) {
			// No implementation for SDK 4 and below
			if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.DONUT) {
				return sInstance;
			}
			
			try {
				// Loading by name means the subclass is resolved only on SDK 5 and later.
				// asSubclass fails if the loaded class does not extend this one.
				Class<? extends FeatureUtilityAccessor> clazz = Class.forName("net.renvifen.hamiapps.am.utility.FeatureUtilitySdk5").asSubclass(FeatureUtilityAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		
		return sInstance;
	}
}
