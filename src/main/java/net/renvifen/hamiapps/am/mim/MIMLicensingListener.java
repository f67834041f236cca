package net.renvifen.hamiapps.am.mim;

/**
 * The listener interface that callback to the application when the licensing
 * state changes.<br>
 * 
 */
public interface MIMLicensingListener {
    /**
     * Called when the licensing state changes.
     * 
     * @param state MIMLicensingState object
     */
    void licensingChanged(MIMLicensingState state);
}
