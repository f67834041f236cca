package net.renvifen.hamiapps.am.pm;

import net.renvifen.hamiapps.am.pm.IPackageManagerServiceCallback;

interface IPackageManagerService {
    void start();
    void cancel();
    void registerCallback(IPackageManagerServiceCallback cb);
    void unregisterCallback(IPackageManagerServiceCallback cb);
}
