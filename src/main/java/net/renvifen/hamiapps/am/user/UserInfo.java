/*
 * Parses the signed user XML with a SAX parser and stores the text of its userId, IMEI and IMSI
 * elements in the three public fields. The inner handler writes straight into the outer instance's
 * fields as each element closes, so one UserInfo holds the values of the last parse. parse reports
 * success only when the parser reaches the end without an exception.
 */
package net.renvifen.hamiapps.am.user;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The signed user data: <user><userId/><IMEI/><IMSI/></user>.
 */
public class UserInfo {
	private static final String TAG = "UserInfo" ;

	private static final String USER_ID = "userId";
	private static final String IMEI = "IMEI";
	private static final String IMSI = "IMSI";

	/**
	 * Stays null when the parsed XML has no element of that name; each field keeps its old value
	 * if a later parse lacks it.
	 */
	public String mId = null;
	public String mIMEI = null;
	public String mIMSI = null;

	/**
	 * xml must not be null, since getBytes() is called on it. On a parse error, fields set before
	 * the failure keep their values while false is returned.
	 */
	public boolean parse( String xml ) {
		boolean isSuccess = false;

		if(Constants.LOG_DEBUG) AMLog.d( TAG, "parse()" );

        try {
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            // The string is turned into bytes with the platform's default charset before parsing.
            saxParser.parse( new ByteArrayInputStream(xml.getBytes()), new XMLHandler());
            isSuccess = true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isSuccess ;
	}

    /**
     * Holds the text gathered between end tags and copies it into the outer fields.
     */
    private class XMLHandler extends DefaultHandler {
    	/**
    	 * Collects every character reported since the previous end tag, and is emptied after each
    	 * one.
    	 */
    	private StringBuilder mValue = new StringBuilder();

        // Never resolve external entities
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            // An empty reader makes any external entity expand to no text, so nothing outside the
            // given string is read.
            return new InputSource(new StringReader(""));
        }

        // Called when a tag closes; an empty element gives ""
        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            // A parser that is not namespace-aware fills qName and may leave localName empty, and
            // the reverse can also happen. Falling back keeps the match working either way.
            if ( (null == name) || (name.trim().length() == 0) ) {
            	name = localName ;
            }
            if ( USER_ID.equals(name) ) {
            	mId = mValue.toString();
            } else if ( IMEI.equals(name) ) {
            	mIMEI = mValue.toString();
            } else if ( IMSI.equals(name) ) {
            	mIMSI = mValue.toString();
            }
            // Clearing here keeps the text of one element out of the next element's value.
            mValue.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            mValue.append( ch, start, length );
        }
    }
}
