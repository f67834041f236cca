/*
 * Builds the XML body that asks for a license for one user, package and device IMEI. getXmlString
 * writes a UTF-8 standalone document with one licenseRequest element. It holds userId, packageName
 * and IMEI children in that order. These element names are the same ones LicenseInfo reads back.
 */
package net.renvifen.hamiapps.am.license;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xmlpull.v1.XmlSerializer;

public class LicenseRequest {

	private static final String TAG = "LicenseRequest" ;
	
	private static final String LICENSE_REQUEST = "licenseRequest";
	private static final String PACKAGE_NAME = "packageName";
	private static final String USER_ID = "userId";
	private static final String IMEI = "IMEI";

	private String mUserId;
	private String mPackageName;
	private String mIMEI;

	public LicenseRequest( String userId, String packageName, String IMEI ) {
		mUserId = userId;
		mPackageName = packageName ;
		mIMEI = IMEI ;
	}
	
	/**
	 * 
	 * Get request xml string for getting license.
	 * 
	 */
	public String getXmlString() {
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "getXmlString()" ) ;

		StringWriter writer = new StringWriter();	
		
		// On an exception the error is logged, or silently dropped for other Throwables. Whatever
		// was already written is then returned, which may be an incomplete document or an empty
		// string.
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", LICENSE_REQUEST);
			
			xmlSerializer.startTag("", USER_ID);
			xmlSerializer.text(mUserId);
			xmlSerializer.endTag("", USER_ID);
			
			xmlSerializer.startTag("", PACKAGE_NAME);
			xmlSerializer.text(mPackageName);
			xmlSerializer.endTag("", PACKAGE_NAME);
			
			xmlSerializer.startTag("", IMEI);
			xmlSerializer.text(mIMEI);
			xmlSerializer.endTag("", IMEI);
			
			xmlSerializer.endTag("", LICENSE_REQUEST);
			
			xmlSerializer.endDocument();
			
		} catch (IllegalArgumentException e) {
			if (Constants.LOG_ERROR) AMLog.e( TAG, e.toString() );
		} catch (IllegalStateException e) {
			if (Constants.LOG_ERROR) AMLog.e( TAG, e.toString() );
		} catch (IOException e) {
			if (Constants.LOG_ERROR) AMLog.e( TAG, e.toString() );
		} catch (Throwable e) {
		}
		
		if (Constants.LOG_DEBUG) AMLog.d( TAG, "XMLString=" + writer.toString() );
		
		return writer.toString();
	}
}
