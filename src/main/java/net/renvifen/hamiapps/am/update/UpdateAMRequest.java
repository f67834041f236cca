/*
 * Serializes an update request into an XML string whose updateRequest root holds seven child
 * elements in a fixed order: userId, IMEI, packageName, versionCode, apiLevel, resolution and
 * modelName. The constructor stores the values once. getXmlString reads them on each call and
 * builds a new document every time, so it can be called repeatedly.
 */
package net.renvifen.hamiapps.am.update;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xmlpull.v1.XmlSerializer;

public class UpdateAMRequest {

	private static final String TAG = UpdateAMRequest.class.getSimpleName();
	
	private static final String UPDATE_REQUEST = "updateRequest";
	private static final String USER_ID = "userId";
	private static final String IMEI = "IMEI";
	private static final String PACKAGE_NAME = "packageName";
	private static final String VERSION_CODE = "versionCode";
	private static final String API_LEVEL = "apiLevel";
	private static final String RESOLUTION = "resolution";
	private static final String MODEL_NAME = "modelName";

	private String mUserId;
	private String mIMEI;
	private String mPackageName;
	private int mVersionCode;
	private int mAPILevel;
	private String mResolution;
	private String mModelName;

	/**
	 * Values are stored as given, with no checks; the two ints are written as decimal text later.
	 */
	public UpdateAMRequest(String mUserId, String mIMEI, String mPackageName,
			int mVersionCode, int mAPILevel, String mResolution,
			String mModelName) {
		this.mUserId = mUserId;
		this.mIMEI = mIMEI;
		this.mPackageName = mPackageName;
		this.mVersionCode = mVersionCode;
		this.mAPILevel = mAPILevel;
		this.mResolution = mResolution;
		this.mModelName = mModelName;
	}
	
	/**
	 * @return the update request serialized as an XML document
	 */
	public String getXmlString() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getXmlString()");
		}
		// The serializer writes into this in-memory buffer, and its content is what the method
		// returns.
		StringWriter sw = new StringWriter();
		XmlSerializer xmlEncoder = Xml.newSerializer();
		try {
			xmlEncoder.setOutput(sw);
			// Emits an XML declaration with UTF-8 encoding and standalone set to yes before the
			// root tag.
			xmlEncoder.startDocument("UTF-8", true);
			// An empty namespace string keeps every element unprefixed.
			xmlEncoder.startTag("", UPDATE_REQUEST);
			{
				// userId
				xmlEncoder.startTag("", USER_ID);
				{
					xmlEncoder.text(this.mUserId);
				}
				xmlEncoder.endTag("", USER_ID);

				// imei
				xmlEncoder.startTag("", IMEI);
				{
					xmlEncoder.text(this.mIMEI);
				}
				xmlEncoder.endTag("", IMEI);

				// packageName
				xmlEncoder.startTag("", PACKAGE_NAME);
				{
					xmlEncoder.text(this.mPackageName);
				}
				xmlEncoder.endTag("", PACKAGE_NAME);

				// versionCode
				xmlEncoder.startTag("", VERSION_CODE);
				{
					// For example, a version code of 12 becomes the element text 12.
					xmlEncoder.text(Integer.toString(mVersionCode));
				}
				xmlEncoder.endTag("", VERSION_CODE);
				
				// apiLevel
				xmlEncoder.startTag("", API_LEVEL);
				{
					xmlEncoder.text(Integer.toString(mAPILevel));
				}
				xmlEncoder.endTag("", API_LEVEL);
				
				// resolution
				xmlEncoder.startTag("", RESOLUTION);
				{
					xmlEncoder.text(this.mResolution);
				}
				xmlEncoder.endTag("", RESOLUTION);
				
				// modelName
				xmlEncoder.startTag("", MODEL_NAME);
				{
					xmlEncoder.text(this.mModelName);
				}
				xmlEncoder.endTag("", MODEL_NAME);
			}
			xmlEncoder.endTag("", UPDATE_REQUEST);
			xmlEncoder.endDocument();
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
			AMLog.d(TAG, "XMLString=" + sw.toString());
		}
		return sw.toString();
	}
}
