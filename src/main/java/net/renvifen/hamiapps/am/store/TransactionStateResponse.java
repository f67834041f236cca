/*
 * Parses the transaction-state XML with SAX and keeps the trimmed text of the last state element
 * it reads. parse returns true when the document parsed and false after logging any exception.
 * getState then returns the stored value, or null if no state element has been read.
 */
package net.renvifen.hamiapps.am.store;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The transaction-state reply: <transactionState><state>1</state></transactionState>, where the
 * state is "1" valid, "0" invalid or "2" refunded.
 */
public class TransactionStateResponse {
	
	private static final String TAG = TransactionStateResponse.class.getSimpleName();
	
	private static final String STATE = "state";
	
	private String mState;
	
	/**
	 * A null text throws inside the try, so it is caught and reported as false.
	 */
	public boolean parse(String text) {
		final StringBuilder value = new StringBuilder();
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities from the server response
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The shared buffer is cleared at every end tag, so the state value is only the text
			// since the previous end tag.
			saxParserFactory.newSAXParser().parse(new ByteArrayInputStream(text.getBytes()), new DefaultHandler() {
				public void characters(char[] ch, int start, int length) throws SAXException {
					value.append(ch, start, length);
				}
				
				public void endElement(String uri, String localName, String name) throws SAXException {
					if (name == null || name.trim().length() == 0) {
						name = localName;
					}
					if (STATE.equals(name)) {
						mState = value.toString().trim();
					}
					value.setLength(0);
				}
			});
			return true;
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}
		return false;
	}
	
	public String getState() {
		return mState;
	}
	
}
