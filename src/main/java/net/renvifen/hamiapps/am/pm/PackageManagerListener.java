/*
 * Callback that PackageMainActivity implements to learn that a PackageManagerState it started has
 * changed.
 */
package net.renvifen.hamiapps.am.pm;

public interface PackageManagerListener {
	void updatingChanged(PackageManagerState state);
}
