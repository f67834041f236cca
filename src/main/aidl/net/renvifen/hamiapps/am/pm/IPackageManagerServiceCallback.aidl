package net.renvifen.hamiapps.am.pm;

oneway interface IPackageManagerServiceCallback {
    void notifyResult(int result);
}
