/*
 * Parses the XML reply to a license check. parse runs a SAX parser whose handler stores the
 * trimmed resultCode text. It also appends every element named id, compared case-insensitively and
 * at any depth, to the invalid-license list as an integer. isSuccess then judges the result code
 * numerically, and getInvalidLicenses hands out the collected IDs.
 */
package net.renvifen.hamiapps.am.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CheckLicenseResponse {

	private static final String TAG = CheckLicenseResponse.class.getSimpleName();

	private static final String RESULT_CODE = "resultCode";
	private static final String INVALID_LICENSES = "invalid_license";
	private static final String ID = "id";

	public static class ResultCode {
		public static final String ERROR = "-1";
	}

	private String mResultCode;
	/**
	 * Created once in the constructor and never cleared, so parsing a second reply with the same
	 * instance appends to the IDs of the first.
	 */
	private ArrayList<Integer> mInvalidLicenses;

	public CheckLicenseResponse() {
		mInvalidLicenses = new ArrayList<Integer>();
	}

	private class XMLHandler extends DefaultHandler {

		private StringBuilder mValue;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// The text buffer is not reset here, only at end tags, so an element's text can
			// include whitespace that came after the previous end tag; trim removes it before use.
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			if (qName == null || qName.trim().length() == 0) {
				qName = localName;
			}

			if (qName != null) {
				if (qName.equals(RESULT_CODE)) {
					mResultCode = mValue.toString().trim();
				} else if (qName.equalsIgnoreCase(ID)) {
					try {
						// An unparsable value is logged and skipped: ' 12 ' adds 12, while 'abc'
						// adds nothing and parsing continues.
						Integer id = Integer.parseInt(mValue.toString().trim());
						mInvalidLicenses.add(id);
					} catch (Exception e) {
						if (Constants.LOG_ERROR) {
							AMLog.e(TAG, e.toString());
						}
					}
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

	/**
	 * @return the result code.
	 */
	public String getResultCode() {
		return mResultCode;
	}

	/**
	 * @return the invalid order IDs.
	 */
	public ArrayList<Integer> getInvalidLicenses() {
		// Returns the list itself rather than a copy, so changes made by the caller affect this
		// response.
		return mInvalidLicenses;
	}

	public boolean isSuccess() {
		boolean success = false;

		// Success means the code parses as an integer of at least zero: '0' or '3' give true,
		// while '-1', a non-numeric code, null or empty give false.
		if (mResultCode != null && mResultCode.length() > 0) {
			int numResultCode = -1;
			try {
				numResultCode = Integer.parseInt(mResultCode);
			} catch (Exception e) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e.toString());
				}
			}

			if (numResultCode >= 0) {
				success = true;
			}
		}
		return success;
	}

}
