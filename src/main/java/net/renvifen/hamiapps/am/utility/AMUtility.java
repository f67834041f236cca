/*
 * Helpers for the app's download-and-install flow, plus device, package, image, file and
 * size-label utilities. downloadApp builds a user agent with getUserAgent and picks external
 * storage if it is mounted and has enough free space, otherwise internal storage. It queues the
 * APK through DownloadUtility and adds a usage record if none exists. isDownloaded and installApp
 * then read the same download records by package name and version code. Both delete a successful
 * record whose file is gone or unreadable, so later calls no longer see it. The other methods keep
 * no state: package lookups return null or -1 for an unknown package, and the image helpers turn
 * network data or drawables into bitmaps.
 */
package net.renvifen.hamiapps.am.utility;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.download.APKDownloadInfo;
import net.renvifen.hamiapps.am.download.Download;
import net.renvifen.hamiapps.am.download.DownloadUtility;
import net.renvifen.hamiapps.am.usage.UsageInfo;
import net.renvifen.hamiapps.am.usage.UsageUtility;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AMUtility {

	private static final String TAG = AMUtility.class.getSimpleName();

	/**
	 * Builds "APP_NAME/x (sdk; model; width*height; locale)". Here x is whatever
	 * PlatformUtility.isPackageAlreadyInstalled returns for this app's own package name.
	 * downloadApp sends the result along with each queued download.
	 */
	public static String getUserAgent(Context context) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getUserAgent()");
		}

		StringBuilder resultBuffer = new StringBuilder();
		resultBuffer.append(net.renvifen.hamiapps.am.Constants.APP_NAME);
		resultBuffer.append('/');
		resultBuffer.append(PlatformUtility.isPackageAlreadyInstalled(context, context.getPackageName()));
		resultBuffer.append(" (");
		resultBuffer.append(PlatformUtility.getSDKVersion());
		resultBuffer.append("; ");
		resultBuffer.append(PlatformUtility.getDeviceModel());
		resultBuffer.append("; ");
		resultBuffer.append(PlatformUtility.getDisplayWidth(context));
		resultBuffer.append('*');
		resultBuffer.append(PlatformUtility.getDisplayHeight(context));
		resultBuffer.append("; ");
		resultBuffer.append(PlatformUtility.getLocaleString(context));
		resultBuffer.append(")");

		// SDK 19 and later get a Chrome token appended
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			resultBuffer.append(" Chrome/30.0.0.0");
		}

		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "userAgent=" + resultBuffer.toString());
		}

		return resultBuffer.toString();
	}

	/**
	 * Returns 0 when the arguments are invalid or no record matches. It returns 1 as soon as a
	 * successful record has a readable file, which also ends the loop. It returns 2 if any record
	 * is neither success nor error, and 3 if only error records were seen. An error never replaces
	 * a 2, so [pending, error] gives 2 and [error, pending] also gives 2. A later readable success
	 * still overrides both.
	 */
	public static int isDownloaded(Context context, String pkgName, int versionCode) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "isDownloaded()");
		}

		int result = 0;

		if (pkgName != null && pkgName.length() > 0 && versionCode > 0) {
			ArrayList<APKDownloadInfo> downloadList = DownloadUtility.getAPKDownloadInfo(context, pkgName, versionCode);

			if (downloadList.size() > 0) {
				for (int i = 0; i < downloadList.size(); i++) {
					APKDownloadInfo info = downloadList.get(i);
					int status = info.mStatus;

					if (Download.isStatusSuccess(status)) {
						File apkFile = new File(info.mFilename);

						if (apkFile.exists() && apkFile.canRead()) {
							result = 1;

							break;
						}
						else {
							// Removing the stale record from the download provider stops a
							// successful download whose file is missing from being reported again.
							// The result is left as it was, so the loop goes on to the next
							// record.
							Uri uri = ContentUris.withAppendedId(Download.CONTENT_URI, info.mId);
							context.getContentResolver().delete(uri, null, null);
						}
					}
					else if (Download.isStatusError(status)) {
						if (result != 2) {
							result = 3;
						}
					}
					else {
						result = 2;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Takes the first successful record with a readable file and prunes stale successful records
	 * the same way isDownloaded does. Pending and failed records are ignored. The file is handed
	 * to the package installer as an ACTION_VIEW intent with the APK MIME type. Returns false when
	 * no usable file is found.
	 */
	public static boolean installApp(Context context, String pkgName, int versionCode) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "installApp()");
		}

		boolean result = false;

		if (pkgName != null && pkgName.length() > 0 && versionCode > 0) {
			ArrayList<APKDownloadInfo> downloadList = DownloadUtility.getAPKDownloadInfo(context, pkgName, versionCode);

			if (downloadList.size() > 0) {
				String apkFilename = null;

				for (int i = 0; i < downloadList.size(); i++) {
					APKDownloadInfo info = downloadList.get(i);

					if (Download.isStatusSuccess(info.mStatus)) {
						File apkFile = new File(info.mFilename);

						if (apkFile.exists() && apkFile.canRead()) {
							apkFilename = downloadList.get(i).mFilename;

							break;
						}
						else {
							Uri uri = ContentUris.withAppendedId(Download.CONTENT_URI, info.mId);
							context.getContentResolver().delete(uri, null, null);
						}
					}
				}

				if (apkFilename != null && apkFilename.length() > 0) {
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setDataAndType(Uri.fromFile(new File(apkFilename)), "application/vnd.android.package-archive");
			        context.startActivity(intent);

					result = true;
				}
			}
		}

		return result;
	}

	public static boolean canDownloadToInternalMemory() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "canDownloadToInternalMemory()");
		}

		// True only when free internal memory is strictly above 5,242,880 bytes (5 * 1024 * 1024).
		return PlatformUtility.getAvailableInternalMemory() > Constants.AVAILABLE_INTERNAL_MEMORY_THRESHOLD;
	}

	public static boolean canDownloadToSDCard() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "canDownloadToSDCard()");
		}

		// The SD card must be mounted and must exceed the same 5 MiB threshold, since the
		// internal-memory constant is reused for external storage.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& PlatformUtility.getAvailabeExternalStorageSize() > Constants.AVAILABLE_INTERNAL_MEMORY_THRESHOLD;
	}

	/**
	 * Returns 0 when pkgName, url or title is null or empty. Returns 4 when external storage is
	 * unusable and internal memory is at or below 5 MiB; nothing is queued in that case. Otherwise
	 * it returns 1 after queuing. versionCode and description are not checked here. The storage
	 * test repeats canDownloadToSDCard inline.
	 */
	public static int downloadApp(Context context, String pkgName, int versionCode, String url,
			String title, String description) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "downloadApp()");
		}

		int result = 0;

		if (pkgName != null && pkgName.length() > 0 && url != null && url.length() > 0
				&& title != null && title.length() > 0) {
			String userAgent = getUserAgent(context);

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					&& PlatformUtility.getAvailabeExternalStorageSize() > Constants.AVAILABLE_INTERNAL_MEMORY_THRESHOLD) {
				DownloadUtility.addAPKDownload(context, userAgent, DownloadUtility.EXTERNAL_STORAGE,
						pkgName, versionCode, url, title, description);
			}
			else {
				// Fall back to internal storage; fail if it is short on space too
				if (PlatformUtility.getAvailableInternalMemory() <= Constants.AVAILABLE_INTERNAL_MEMORY_THRESHOLD) {
					result = 4;

					return result;
				}

				DownloadUtility.addAPKDownload(context, userAgent, DownloadUtility.INTERNAL_STORAGE,
						pkgName, versionCode, url, title, description);
			}

			// A usage entry is added only for the first download of a package; an existing entry
			// is left untouched.
			UsageInfo usageInfo = UsageUtility.getUsageInfo(context, pkgName);

			if (usageInfo == null) {
				UsageUtility.addUsage(context, pkgName);
			}

			result = 1;
		}

		return result;
	}

	public static SharedPreferences getRunningInfoPreference(Context context) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getRunningInfoPreference()");
		}

		// Every call opens the same private preferences file, named by Constants.PREFERENCE_NAME.
		SharedPreferences runningInfo = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);

		return runningInfo;
	}

	public static String getVersionName(Context context) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getVersionName()");
		}

		// Stays null if the package manager cannot find this app's own package.
		String versionName = null;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}

		return versionName;
	}

	public static int getVersionCode(Context context, String pkgName) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getVersionCode()");
		}

		// -1 is the result when pkgName is not installed.
		int versionCode = -1;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);

			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}

		return versionCode;
	}

	public static Bitmap getAppIcon(Context context, String pkgName) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getAppIcon()");
		}

		// Stays null when the package is not installed.
		Bitmap icon = null;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);

			icon = drawableToBitmap(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
		} catch (PackageManager.NameNotFoundException e) {
			;
		}

		return icon;
	}

	/** An icon as a bitmap: a bitmap drawable's own, any other drawable drawn at its own size. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
		// the size is clamped to at least 1. A color drawable, for example, becomes a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Fetches the URL with an HTTP GET and decodes the body through FlushedInputStream. Any
	 * exception is logged and null is returned, and an empty url returns null without making a
	 * request. The finally block closes the stream, consumes the entity and closes the client in
	 * that order, whether or not decoding succeeded.
	 */
	public static Bitmap loadImageFromUrl(String url) {
		Bitmap bm = null;

		if (url.length() > 0) {
			HTTPClient httpClient = HTTPClient.newInstance(null);
			HttpEntity entity = null;
            InputStream in = null;

            try {
            	HttpGet request = new HttpGet(url);
                HttpResponse response = httpClient.execute(request);
                entity = response.getEntity();
                in = entity.getContent();
                bm = BitmapFactory.decodeStream(new FlushedInputStream(in));
            } catch (Exception e) {
                if (Constants.LOG_ERROR) {
                	AMLog.e(TAG, e.toString());
                }
            } finally {
            	if (in != null) {
            		try {
            			in.close();
            		} catch (IOException e) {
            			if (Constants.LOG_ERROR) {
                        	AMLog.e(TAG, e.toString());
                        }
            		}
            	}

            	if (entity != null) {
            		try {
            			entity.consumeContent();
            		} catch (IOException e) {
            			if (Constants.LOG_ERROR) {
                        	AMLog.e(TAG, e.toString());
                        }
            		}
            	}

            	httpClient.close();
            }

		}

		return bm;
	}

	/**
	 * Rounds the initial factor up to a power of two when it is at most 8, otherwise up to a
	 * multiple of 8. For example, 3 gives 4, 5 gives 8, 9 gives 16 and 17 gives 24.
	 */
	public static int computeSampleSize (BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		//convert to possible size;
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
		                roundedSize <<= 1;
		        }
		} else {
		        roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * Needs outWidth and outHeight already filled in the options. -1 means a limit is not given.
	 * Example: a 1000x800 image with maxNumOfPixels 50000 gives a lower bound of ceil(sqrt(16)) =
	 * 4. With minSideLength 100 the upper bound is min(10, 8) = 8, and 8 is returned. With
	 * minSideLength -1 the result is 4.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		//if maxNumOfPixels is not given, the lower bound is 1
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt( w * h / maxNumOfPixels));
		//if minSideLength is not given, the upper bound is 128
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the side-length bound would leave more pixels than allowed, the pixel bound wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		//if maxNumOfPixels and minSideLength are both not given, there's no scale
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	        return 1;
		} else if (minSideLength == -1) {
	        return lowerBound;
		} else {
	        return upperBound;
		}
	}

	/**
	 * Recurses depth-first so each directory is emptied before its own delete, since File.delete
	 * fails on a non-empty directory. The return value reflects only the top-level delete;
	 * failures on children are ignored. Exceptions are logged and give false.
	 */
	public static boolean deleteFileOrDir(File file) {
		boolean isDeleted = false;

		try {
			if (file.isDirectory()) {
				File[] files = file.listFiles();

				for (File f : files) {
					deleteFileOrDir(f);
				}
			}

			isDeleted = file.delete();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return isDeleted;
	}

	/**
	 * Turns a byte count into a short label. K is used below 100 K, then M below 100 M, then G,
	 * and negative input counts as 0. Values above 10 drop the decimal. For example, 5,000 bytes
	 * gives "4.9K", 2,000,000 gives "1.9M" and 52,428,800 gives "50M". String.format uses the
	 * default locale, so the decimal separator can be a comma.
	 */
	public static String getWidgetUnitString(long s) {
		double d_size;

		// Determine unit
		String unit = "K";

		if (s < 0) {
			s = 0;
		}

		d_size = (double) s / 1024;

		if (d_size >= 100) {
			unit = "M";
			d_size = d_size / 1024;

			if (d_size >= 100) {
				unit = "G";
				d_size = d_size / 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(String.format("%.1f", d_size));

		if (d_size > 10) {
			resultBuffer = new StringBuilder(String.format("%.0f", d_size));
		}

		if (unit != null) {
			resultBuffer.append(unit);
		}

		return resultBuffer.toString();
	}

}
