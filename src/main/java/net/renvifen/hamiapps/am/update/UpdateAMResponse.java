/*
 * Reads an update response XML document with a SAX parser and copies the text of known elements
 * into fields that the getters expose. parse feeds the string to the inner handler, which gathers
 * character data into a shared buffer. At each closing tag it stores the trimmed text in the
 * matching field and clears the buffer. isSuccess compares the stored result code with the success
 * value. Fields keep their values across parse calls, so an element missing from a later response
 * leaves the earlier value in place.
 */
package net.renvifen.hamiapps.am.update;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateAMResponse {

	private static final String TAG = UpdateAMResponse.class.getSimpleName();

	/**
	 * Result code values as sent in the resultCode element; only SUCCESS makes isSuccess return
	 * true.
	 */
	public static class ResultCode {
		public static final String SUCCESS = "00"; // Successful
		public static final String REQUEST_ARGUMENT_ERROR = "01"; // Request argument error
		public static final String NO_NEW_VERSION_ERROR = "02"; // No new version
		public static final String ERROR = "99"; // System Error
	}

	// resultCode
	private static final String RESULT_CODE = "resultCode";
	// packageName
	private static final String PACKAGE_NAME = "packageName";
	// versionCode
	private static final String VERSION_CODE = "versionCode";
	// apkUrl
	private static final String APK_URL = "apkUrl";
	// apiLevel
	private static final String API_LEVEL = "apiLevel";
	// title
	private static final String TITLE = "title";
	// description
	private static final String DESCRIPTION = "description";
	// Time
	private static final String TIME = "Time";

	private String mResultCode;
	private String mPackageName;
	private int mVersionCode;
	private int mAPILevel;
	private String mApkURL;
	private String mTitle;
	private String mDescription;
	private String mTime;

	/**
	 * @see DefaultHandler
	 *
	 */
	private class XMLHandler extends DefaultHandler {

		/**
		 * Holds the text gathered since the last closing tag. It is created in startDocument, so
		 * the handler must receive that event before any characters call.
		 */
		private StringBuilder mValue;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// A SAX parser may deliver one text node in several calls, so each piece is appended
			// rather than replacing the buffer.
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			// When the qualified name is empty, the local name is used instead.
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}

			if (name == null) {
				mValue.setLength(0);
				return;
			}

			// resultCode, apkUrl, title, description and Time must match case exactly, while
			// packageName, versionCode and apiLevel match in any case. The buffer is cleared only
			// at closing tags, so it also holds any whitespace before the opening tag; trim
			// removes it, so a resultCode text of " 00 " becomes "00".
			if (name.equals(RESULT_CODE)) {
				mResultCode = mValue.toString().trim();
			} else if (name.equalsIgnoreCase(PACKAGE_NAME)) {
				mPackageName = mValue.toString().trim();
			} else if (name.equalsIgnoreCase(VERSION_CODE)) {
				try {
					// Non-numeric text is logged and leaves the field at its previous value, which
					// is 0 if it was never set.
					mVersionCode = Integer.parseInt(mValue.toString().trim());
				} catch (Exception e) {
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, e.toString());
					}
				}
			} else if (name.equalsIgnoreCase(API_LEVEL)) {
				try {
					mAPILevel = Integer.parseInt(mValue.toString().trim());
				} catch (Exception e) {
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, e.toString());
					}
				}
			} else if (name.equals(APK_URL)) {
				mApkURL = mValue.toString().trim();
			} else if (name.equals(TITLE)) {
				mTitle = mValue.toString().trim();
			} else if (name.equals(DESCRIPTION)) {
				mDescription = mValue.toString().trim();
			} else if (name.equals(TIME)) {
				// Time is stored untrimmed, so surrounding whitespace is kept.
				mTime = mValue.toString();
			}

			// Clearing here makes each element start from an empty buffer; the text of
			// unrecognized elements is dropped.
			mValue.setLength(0);
		}

	}

	public boolean parse(String xmlString) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "parse()");
		}
		XMLHandler handler = new XMLHandler();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Turns off resolution of external entities. A parser that rejects these features
			// throws, and that exception is ignored.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features; keep its defaults
		}
		try {
			// The string is encoded with the platform default charset before parsing.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
			SAXParser sp = spf.newSAXParser();
			sp.parse(inputStream, handler);
			// True means only that the document parsed without error; it says nothing about the
			// result code. On a failure, fields set before the error stay set.
			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getResultCode() {
		return mResultCode;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public int getAPILevel() {
		return mAPILevel;
	}

	public String getApkURL() {
		return mApkURL;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getTime() {
		return mTime;
	}

	public boolean isSuccess() {
		return mResultCode != null && mResultCode.equals(ResultCode.SUCCESS);
	}

}
