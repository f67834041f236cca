/*
 * Builds the XML body of a license check request. A caller creates it with the IMEI, adds licenses
 * through addLicense, and calls getXmlString. That writes a checkLicenseRequest root holding the
 * IMEI element and a licenses element, with one license element per entry in insertion order, each
 * containing id, userId and packageName. getLicenseById lets the caller map an ID from the reply
 * back to the entry it sent.
 */
package net.renvifen.hamiapps.am.license;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xmlpull.v1.XmlSerializer;

public class CheckLicenseRequest {

	private static final String TAG = CheckLicenseRequest.class.getSimpleName();

	private static final String CHECK_LICENSE_REQUEST = "checkLicenseRequest";
	private static final String IMEI = "IMEI";
	private static final String LICENSES = "licenses";
	private static final String LICENSE = "license";
	private static final String ID = "id";
	private static final String USER_ID = "userId";
	private static final String PACKAGE_NAME = "packageName";

	private String mIMEI;
	private ArrayList<License> mLicenses;

	public CheckLicenseRequest(String IMEI) {
		mIMEI = IMEI;
		mLicenses = new ArrayList<License>();
	}

	/**
	 * @param id the unique numeric identifier of the order
	 * @return the license of the order.
	 */
	public License getLicenseById(int id) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getLicenseById()");
		}

		if (mLicenses != null) {
			for (int i = 0; i < mLicenses.size(); i++) {
				if (mLicenses.get(i).mId == id) {
					return mLicenses.get(i);
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Add a license to the list.
	 */
	public void addLicense(License license) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "addLicense()");
		}

		// Null licenses are ignored, so the list never holds null and getXmlString can dereference
		// every entry.
		if (license != null) {
			mLicenses.add(license);
		}
	}

	/**
	 * @return a XML format string.
	 */
	public String getXmlString() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getXmlString()");
		}

		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			// Writes an XML declaration with UTF-8 encoding and standalone set to yes.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", CHECK_LICENSE_REQUEST);
			serializer.startTag("", IMEI);
			serializer.text(mIMEI);
			serializer.endTag("", IMEI);
			serializer.startTag("", LICENSES);
			for (int i = 0; i < mLicenses.size(); i++) {
				License license = mLicenses.get(i);

				serializer.startTag("", LICENSE);
				serializer.startTag("", ID);
				serializer.text(Long.toString(license.mId));
				serializer.endTag("", ID);
				serializer.startTag("", USER_ID);
				serializer.text(license.mUserId);
				serializer.endTag("", USER_ID);
				serializer.startTag("", PACKAGE_NAME);
				serializer.text(license.mPackageName);
				serializer.endTag("", PACKAGE_NAME);
				serializer.endTag("", LICENSE);
			}
			serializer.endTag("", LICENSES);
			serializer.endTag("", CHECK_LICENSE_REQUEST);
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (IllegalStateException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (IOException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "XMLString=" + writer.toString());
		}
		return writer.toString();
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing request, e.g. request.new
	 * License(1, userId, packageName).
	 */
	public final class License {

		public long mId;
		public String mUserId;
		public String mPackageName;

		public License(long id, String userId, String packageName) {
			mId = id;
			mUserId = userId;
			mPackageName = packageName;
		}

	}

}
