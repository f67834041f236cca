package net.renvifen.hamiapps.am.update;

import net.renvifen.hamiapps.am.update.IUpdateCoverflowServiceCallback;

interface IUpdateCoverflowService {
    void registerCallback(IUpdateCoverflowServiceCallback cb);
    void unregisterCallback(IUpdateCoverflowServiceCallback cb);
}
