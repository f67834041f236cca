/*
 * Application subclass that adds nothing to the platform's default onCreate.
 */
package net.renvifen.hamiapps.am;

import android.app.Application;

public class AMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
