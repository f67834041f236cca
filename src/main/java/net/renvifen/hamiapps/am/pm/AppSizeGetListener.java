/*
 * Callback told each time an AppSizeGetState changes its run state.
 */
package net.renvifen.hamiapps.am.pm;

public interface AppSizeGetListener {
    void updatingAppSizeChanged(AppSizeGetState state);
}
