/*
 * Callback through which a scan state reports its changes.
 */
package net.renvifen.hamiapps.am.pm;

public interface ApkManagerListener {
    public void updatingApkChanged(ApkManagerState state);
}
