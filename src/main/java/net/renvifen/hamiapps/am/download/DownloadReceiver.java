package net.renvifen.hamiapps.am.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * On DOWNLOAD_OPEN with a download row's URI, opens the row's finished APK in the package
 * installer.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadService.ACTION_DOWNLOAD_OPEN.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Cursor c = context.getContentResolver().query(intent.getData(), new String[] { "_data", "status" }, null, null, null);
        if (c == null) {
            return;
        }
        String filename = c.moveToFirst() && Download.isStatusSuccess(c.getInt(1)) ? c.getString(0) : null;
        c.close();
        if (filename == null || !new File(filename).canRead()) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }
}
