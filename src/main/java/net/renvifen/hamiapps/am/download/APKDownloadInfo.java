package net.renvifen.hamiapps.am.download;

/** One row of the download table as DownloadUtility reads it. */
public class APKDownloadInfo {

    public int mId;
    public String mFilename;
    public int mStatus;
    public String mResultCode;

    public APKDownloadInfo(int id, String filename, int status, String resultCode) {
        mId = id;
        mFilename = filename;
        mStatus = status;
        mResultCode = resultCode;
    }
}
