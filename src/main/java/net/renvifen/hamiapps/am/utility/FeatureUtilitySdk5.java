/*
 * Reads the device's system feature list from PackageManager and derives two results from it: a
 * sorted, comma-joined string of the named features, and the OpenGL ES version held by the entry
 * whose name is null. Each method queries the package manager afresh, so nothing is cached or
 * shared between calls.
 */
package net.renvifen.hamiapps.am.utility;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeatureUtilitySdk5 extends FeatureUtilityAccessor {
	@Override
	public String getSystemAvailableFeatures(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] fis = pm.getSystemAvailableFeatures();
		List<FeatureInfo> list = new ArrayList<FeatureInfo>();
		for ( int i = 0 ; i < fis.length ; i++ ) {
			list.add(fis[i]);
		}
		// Orders by name with null names first; the reference check also makes two nulls compare
		// equal.
		Collections.sort(list, new Comparator<FeatureInfo>() {
			public int compare(FeatureInfo o1, FeatureInfo o2) {
				return o1.name == o2.name ? 0
							: o1.name == null ? -1
							: o2.name == null ? 1
							: o1.name.compareTo(o2.name);
			}
		});
		StringBuilder availableFeatures = new StringBuilder();
		for ( int i = 0 ; i < list.size() ; i++ ) {
			FeatureInfo fi = list.get(i);
			if ( fi.name != null ) {
				availableFeatures.append(fi.name);
				availableFeatures.append(",");
			}
		}
		// Drops the trailing comma left by the loop; when no named feature exists the result is an
		// empty string.
		if ( availableFeatures.length() > 1 ) {
			availableFeatures.deleteCharAt(availableFeatures.length()-1);
		}
		return availableFeatures.toString();
	}
	
	@Override
	public int getGlEsMajorVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] fis = pm.getSystemAvailableFeatures();
		for ( FeatureInfo fi : fis ) {
			if ( fi.name == null ) {
				// The high 16 bits hold the major version, so 0x00020000 gives 2; -1 below means
				// no unnamed entry was found.
				return (fi.reqGlEsVersion & 0xffff0000) >> 16;
			}
		}
		return -1;
	}
	
	@Override
	public int getGlEsMinorVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] fis = pm.getSystemAvailableFeatures();
		for ( FeatureInfo fi : fis ) {
			if ( fi.name == null ) {
				// The low 16 bits hold the minor version, so 0x00030001 gives 1.
				return fi.reqGlEsVersion & 0xffff;
			}
		}
		return -1;
	}
} //end of FeatureUtilitySdk5
