/*
 * Parses an XML list of products into AppInfo entries for the update screens, and defines the
 * AppInfo and ApkInfo holders those screens fill in and sort. parse() feeds the string through a
 * SAX parser with a private handler that opens a new AppInfo at each product element, fills its
 * fields from the child elements, and appends it to the shared list when the product closes.
 * Callers read the result with getAppInfos() after parse() returns true.
 */
package net.renvifen.hamiapps.am.update;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateAppResponse {
	private static final String TAG = UpdateAppResponse.class.getSimpleName();
	private static final String PRODUCT="product";
	private static final String PRODUCT_ID="productID";
	private static final String TITLE="title";
	private static final String PACKAGE_NAME="packageName";
	private static final String VERSION="version";
	private static final String LOG_TIME = "logTime";
	private ArrayList<AppInfo> mAppInfos;
	
	public UpdateAppResponse(){
		mAppInfos = new ArrayList<AppInfo>();
	}
	
	/**
	 * Returns false when parsing fails, but entries added before the error stay in the list;
	 * repeated calls append to the same list rather than replacing it.
	 */
	public boolean parse(String responseData) {
		if(Constants.LOG_DEBUG)AMLog.d(TAG, "parse()");
		
		XMLHandler handler = new XMLHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// If the factory rejects either feature, the exception is swallowed and parsing
			// continues with the parser's default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features; keep its defaults
		}
		try {
			// getBytes() uses the platform default charset, so the reply must be encoded in a way
			// that charset reads correctly.
			InputStream is = new ByteArrayInputStream(
					responseData.getBytes());
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, handler);
			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private class XMLHandler extends DefaultHandler {
		private StringBuilder mValue;
		private AppInfo mAppInfo;
		
		public XMLHandler() {
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			String name = (qName == null || qName.trim().length() == 0) ? localName
					: qName;
			// Clearing at every start tag means that, for a leaf element, the buffer holds only
			// that element's own text when its end tag arrives.
			mValue.setLength(0);
			if(name.equals(PRODUCT)){
				mAppInfo = new AppInfo();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			String name = (qName == null || qName.trim().length() == 0) ? localName
					: qName;
			// Elements outside a product are ignored, and a product is only added once its closing
			// tag is seen.
			if(mAppInfo != null){
				if(name.equals(PRODUCT_ID)){
					mAppInfo.mProductId = mValue.toString().trim();
				}
				else if(name.equals(TITLE)){
					mAppInfo.mTitle = mValue.toString().trim();
				}
				else if(name.equals(PACKAGE_NAME)){
					mAppInfo.mPackageName = mValue.toString().trim();
				}
				else if(name.equals(VERSION)){
					try{
						mAppInfo.mVersion = Integer.parseInt(mValue.toString().trim());
					}catch(Exception e){
						if(Constants.LOG_ERROR)AMLog.e(TAG, e.toString());
					}
				}
				else if(name.equals(LOG_TIME)){
					mAppInfo.mLogTime = mValue.toString().trim();
				}
				else if(name.equals(PRODUCT)){
					mAppInfos.add(mAppInfo);
					mAppInfo = null;
				}
				mValue.setLength(0);
			}
		}
	}
	
	public ArrayList<AppInfo> getAppInfos(){
		return mAppInfos;
	}
	
	/**
	 * Only the listed fields come from the XML; the rest are defaults for the UI to set later.
	 */
	public static class AppInfo implements Comparable<AppInfo>{
		public String mProductId;
		public String mTitle;
		public String mPackageName;
		public int mVersion;
		public String mLogTime;
		public boolean canUpdate = false;
		// Ui use 以下用以UI撰寫
		public boolean selected = false;
		public int downloaded = 0;
		public Uri openUrl = null;
		public Bitmap mIcon;
		public String mVersionName;
		public boolean isHamiApp = true;
		public long mSize = 0;
		public long mLastModify = 0;
		public boolean inSDCard = false;
		public int installLocation = PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
		/**
		 * Starts one past MAX_RECENT_TASK.
		 */
		public int inRecent = net.renvifen.hamiapps.am.pm.Constants.MAX_RECENT_TASK+1;
		
		/**
		 * Orders entries with canUpdate true first; all others compare equal, so a stable sort
		 * keeps their original order within each group.
		 */
		public int compareTo(AppInfo info){
			if(canUpdate != info.canUpdate)return canUpdate ? -1 : 1;
			return 0;
		}
	}
	
	/**
	 * Ordered the same way as AppInfo, by canUpdate only.
	 */
	public static class ApkInfo implements Comparable<ApkInfo>{
		public String mTitle;
		public String mPackageName;
		public int mVersion;
		public int compareTo(ApkInfo info){
			if(canUpdate != info.canUpdate)return canUpdate ? -1 : 1;
			return 0;
		}

		public Bitmap mIcon;
		public boolean canUpdate = false;
		public boolean isInstalled = false;
		public boolean selected = false;
		public String mVersionName;
		public String mFilePath;
		public long mSize = 0;
		public long mLastModify = 0;
	}
}
