/*
 * Parses the XML reply to an install notification and decides whether to send it again. parse runs
 * a SAX parser with XMLHandler, which gathers the text of each element and, at its end tag, stores
 * resultCode (trimmed) and packageName (untrimmed) into the outer fields. The getters and
 * needRetry read those fields, so they only hold parsed values after parse. If an element occurs
 * more than once, the last one wins.
 */
package net.renvifen.hamiapps.am.feedback;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InstallNotifyResponse {

	private static final String TAG = "LicenseResponse";

	private static final String PACKAGE_NAME = "packageName";
	private static final String RESULT_CODE = "resultCode";

	public static class ResultCode {
		public static final String SUCCESS = "00";
		public static final String PACKAGE_NAME_ERROR = "01";
		public static final String USER_ID_ERROR = "02";
		public static final String IMEI_ERROR = "03";
		public static final String ORDER_NOT_FOUND = "04";
		public static final String DATABASE_ERROR = "05";
		public static final String ERROR = "99";
	}

	/**
	 * Null until an element named resultCode is parsed.
	 */
	private String mResultCode;
	private String mPackageName;

	private class XMLHandler extends DefaultHandler {

		/**
		 * Text gathered since the last tag; it is cleared at every start and end tag so each
		 * element sees only its own text.
		 */
		private StringBuilder mValue;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			mValue.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			// Some SAX configurations report an empty qName; falling back to localName keeps the
			// name match working.
			if (qName == null || qName.trim().length() == 0) {
				qName = localName;
			}

			if (qName != null) {
				if (qName.equals(RESULT_CODE)) {
					mResultCode = mValue.toString().trim();
				} else if (qName.equals(PACKAGE_NAME)) {
					// Kept untrimmed, so whitespace inside the element reaches getData as is.
					mPackageName = mValue.toString();
				}
			}

			mValue.setLength(0);
		}

	}

	/**
	 * @return true, if the parsing is successful. Otherwise, return false.
	 */
	public boolean parse(String response) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "parse()");
		}

		// Becomes true whenever parsing finishes without exception, even if no resultCode element
		// was present, so a true result can still leave getResultCode null.
		boolean success = false;
		XMLHandler handler = new XMLHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// The parser does not support these features.
		}
		try {
			// getBytes uses the platform default charset; a null response throws
			// NullPointerException, which none of the catch blocks handles.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(response.getBytes());
			factory.newSAXParser().parse(byteStream, handler);
			success = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	public String getResultCode() {
		return mResultCode;
	}

	/**
	 * Returns the text of the packageName element.
	 */
	public String getData() {
		return mPackageName;
	}

	/**
	 * @return true, if the request needs to retry.
	 */
	public boolean needRetry() {
		// Codes 00 to 04 are final and return false; 05, 99, any unknown code or a missing code
		// return true, so 05 means retry while 04 does not.
		if (mResultCode == null || (!mResultCode.equals(ResultCode.SUCCESS)
				&& !mResultCode.equals(ResultCode.PACKAGE_NAME_ERROR)
				&& !mResultCode.equals(ResultCode.USER_ID_ERROR)
				&& !mResultCode.equals(ResultCode.IMEI_ERROR) && !mResultCode
					.equals(ResultCode.ORDER_NOT_FOUND))) {
			return true;
		} else {
			return false;
		}
	}

}
