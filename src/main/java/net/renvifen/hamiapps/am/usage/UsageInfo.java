/*
 * Plain mutable holder for one usage entry's fields.
 */
package net.renvifen.hamiapps.am.usage;

public class UsageInfo {
	@SuppressWarnings("unused")
	private static final String TAG = "LicenseInfo";
	
	public String packageName;
	public long installTime;
	public int useCount;
}
