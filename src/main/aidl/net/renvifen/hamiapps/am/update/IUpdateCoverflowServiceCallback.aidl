package net.renvifen.hamiapps.am.update;

oneway interface IUpdateCoverflowServiceCallback {
    void notifyResult();
}
