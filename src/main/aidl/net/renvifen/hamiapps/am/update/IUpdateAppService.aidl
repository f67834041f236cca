package net.renvifen.hamiapps.am.update;

import net.renvifen.hamiapps.am.update.IUpdateAppServiceCallback;

interface IUpdateAppService {
    void registerCallback(IUpdateAppServiceCallback cb);
    void unregisterCallback(IUpdateAppServiceCallback cb);
}
