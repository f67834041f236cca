/*
 * Holds a device's data network type as a plain public field.
 */
package net.renvifen.hamiapps.am.device;

public class DeviceInfo
{
    private static final String TAG = DeviceInfo.class.getSimpleName();
    
    public String   dataNetwork;
}
