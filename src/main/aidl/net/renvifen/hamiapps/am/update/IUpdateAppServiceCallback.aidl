package net.renvifen.hamiapps.am.update;

oneway interface IUpdateAppServiceCallback {
    void notifyResult();
}
