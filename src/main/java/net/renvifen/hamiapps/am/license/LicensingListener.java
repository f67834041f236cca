/*
 * Callback that LicensingState invokes after each actual change of state.
 */
package net.renvifen.hamiapps.am.license;

public interface LicensingListener {
    void licensingChanged(LicensingState state);
}
