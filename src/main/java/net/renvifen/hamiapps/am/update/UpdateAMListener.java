/*
 * Callback the activity registers on UpdateAMState to hear of state changes.
 */
package net.renvifen.hamiapps.am.update;

public interface UpdateAMListener {
    public void updatingChanged(UpdateAMState state);
}
