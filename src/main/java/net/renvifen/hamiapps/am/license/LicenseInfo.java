/*
 * Holds one license's fields and checks them against a device and a package. parse() runs a SAX
 * pass over the license XML. Its inner handler writes the text of each recognized end tag straight
 * into the outer object's public fields, so parse must run before isValid reads them. isValid
 * requires a matching IMEI, package name and license type. It then accepts either the unlimited
 * service type, or the interval type when the current time lies between the parsed begin and end
 * times. Fields start as null, or license type 0, and keep that value when the matching element is
 * missing.
 */
package net.renvifen.hamiapps.am.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseInfo {
	private static final String TAG = "LicenseInfo" ;

	private static final String PACKAGE_NAME = "packageName";
	private static final String LICENSE_TYPE = "licenseType";
	private static final String SERVICE_TYPE = "serviceType";
	private static final String USER_ID = "userId";
	private static final String IMEI = "IMEI";
	private static final String BEGIN_TIME = "beginTime";
	private static final String END_TIME = "endTime";
	
	/**
	 * Default license type, and also the value kept when the XML gives no licenseType text.
	 */
	public static final int INSTALL_LICENSE_TYPE = 0;
	
	/**
	 * Exact, case-sensitive strings compared with the serviceType element text; any surrounding
	 * whitespace in the XML makes neither of them match.
	 */
	public static final String UNLIMITED_SERIVE_TYPE = "unlimited";
	public static final String DURATION_SERIVE_TYPE = "time interval";
	
	public LicenseInfo() {
		
	}
	
	public int mDBId ;
	public String mPackageName = null; 
	public int mLicenseType = INSTALL_LICENSE_TYPE;
	public String mServiceType = null;
	public String mIMEI = null;
	public String mUserId = null;
	public Calendar mBeginTime = null;
	public Calendar mEndTime = null;

	/**
	 * Returns true only when the SAX parse finishes without a configuration, SAX or I/O exception.
	 * Those exceptions are printed and give false, but fields already set by earlier end tags stay
	 * set. A non-numeric licenseType raises NumberFormatException, which is not caught here and
	 * reaches the caller. A second parse on the same object overwrites only the fields the new
	 * document contains.
	 */
	public boolean parse( String xml ) {
		boolean isSuccess = false;
		
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "parse()" );
		
		XMLHandler xmlHandler = new XMLHandler();
		
        /** Get the SAXParser factory */
        SAXParserFactory factory = SAXParserFactory.newInstance();
        
        try {
            /** Get the SAXParser */
            SAXParser saxParser = factory.newSAXParser();
            
        	// Encodes the string with the platform default charset before the parser reads the
        	// bytes.
        	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xml.getBytes()) ;
            saxParser.parse( byteArrayInputStream, xmlHandler);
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
	 * 
	 * Validate the given setting is all matched.
	 * 
	 */
	public boolean isValid( String packageName, String imei, int licenseType ) {
		// A null or empty imei or packageName skips every check and yields false. The checks are
		// nested, so only the first mismatch is logged. Example: with type "time interval", begin
		// yesterday and end tomorrow, the result is true. An end an hour ago logs an expired
		// license and gives false. A null begin or end gives false with no log.
		boolean isValid = false ;
		
		if(Constants.LOG_DEBUG) AMLog.d( TAG, "isValid()" );
		
		boolean isDurationMatch = false ;
		
		if ( null != imei && imei.length() > 0 && null != packageName && packageName.length() > 0 ) {
			// IMEI matches?
			if ( null != mIMEI && imei.equals(mIMEI) ) {
				// Package matches?
				if ( null != mPackageName && packageName.equals(mPackageName) ) {
					// LicenseType matches?
					if ( licenseType != mLicenseType ) {
						if (Constants.LOG_ERROR) AMLog.e( TAG, "LicenseType error" );
						if (Constants.LOG_ERROR) AMLog.e( TAG, "licensed LicenseType=" + mLicenseType );
						if (Constants.LOG_ERROR) AMLog.e( TAG, "LicenseType=" + licenseType );
					} else {
						// License available?
						if ( null == mServiceType ) {
							if (Constants.LOG_ERROR) AMLog.e( TAG, "ServiceType null" );
						} else if ( mServiceType.equals(UNLIMITED_SERIVE_TYPE) ) {
							if (Constants.LOG_DEBUG) AMLog.d( TAG, "ServiceType=UNLIMITED_SERIVE_TYPE" );
							isDurationMatch = true ;
						} else if ( mServiceType.equals(DURATION_SERIVE_TYPE) ) {
							if (Constants.LOG_DEBUG) AMLog.d( TAG, "ServiceType=DURATION_SERIVE_TYPE" ) ;

							Calendar nowCal = Calendar.getInstance();
							if ( null != mBeginTime && null != mEndTime ) {
								// Both bounds are exclusive, so a begin time equal to the current
								// instant is not yet valid.
								if ( mBeginTime.before(nowCal) && mEndTime.after(nowCal) ) {
									isDurationMatch = true ;
								}
								
								if ( false == isDurationMatch ) {
									if (Constants.LOG_ERROR) AMLog.e( TAG, "expired license" ) ;
								}
							}
						} else {
							if (Constants.LOG_ERROR) AMLog.e( TAG, "ServiceType error" );
							if (Constants.LOG_ERROR) AMLog.e( TAG, "ServiceType=" + mServiceType );
						}
					}
				} else {
					if (Constants.LOG_ERROR) AMLog.e( TAG, "PackageName error" );
					if (Constants.LOG_ERROR) AMLog.e( TAG, "licensed PackageName=" + mPackageName );
					if (Constants.LOG_ERROR) AMLog.e( TAG, "PackageName=" + packageName );
				}
			} else {
				if (Constants.LOG_ERROR) AMLog.e( TAG, "IMEI error" );
				if (Constants.LOG_ERROR) AMLog.e( TAG, "licensed IMEI=" + mIMEI );
				if (Constants.LOG_ERROR) AMLog.e( TAG, "IMEI=" + imei );
			}
		}
			
		isValid = isDurationMatch ;
		
		return isValid ;
	}
	
    /**
     * As an inner class it writes into the enclosing LicenseInfo's fields. mValue and mDateFormat
     * are created only in startDocument, which the parser calls before any other callback.
     */
    private class XMLHandler extends DefaultHandler {
    	private StringBuilder mValue ;
    	private SimpleDateFormat mDateFormat ;
    	
        // Never resolve external entities
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            // Returning an empty source makes every external entity expand to nothing instead of
            // being read.
            return new InputSource(new StringReader(""));
        }
    	
        // Called when a tag starts
        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
        }
        
        // Called when a tag closes
        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            
            // Uses the qualified name when present, otherwise the local name, because which one is
            // filled depends on the parser's namespace setting. Names are matched at any nesting
            // depth, and a repeated element overwrites the earlier value.
            if ( (null == name) || (name.trim().length() == 0) ) {
            	name = localName ;
            }
            
            if ( null != name ) {
				if ( name.equals(PACKAGE_NAME) ) {
					mPackageName = mValue.toString();
				} else if ( name.equals(LICENSE_TYPE) ) {
					// An empty licenseType element leaves the previous value, 0 by default.
					if ( mValue.toString().length() > 0 ) {
						mLicenseType = Integer.parseInt(mValue.toString());
					}
				} else if ( name.equals(SERVICE_TYPE) ) {
					mServiceType = mValue.toString();
				} else if ( name.equals(IMEI) ) {
					mIMEI = mValue.toString();
				} else if ( name.equals(USER_ID) ) {
					mUserId = mValue.toString();
				} else if ( name.equals(BEGIN_TIME) ) {
					// Cleared first so that an empty or unparseable date leaves null, which makes
					// an interval license fail isValid.
					mBeginTime = null;
					if ( mValue.toString().length() > 0 ) {
						try {
							Date beginTimeDate = mDateFormat.parse(mValue.toString()); 
							mBeginTime = Calendar.getInstance() ;
							mBeginTime.setTime(beginTimeDate);
						} catch (ParseException e) {
							if (Constants.LOG_DEBUG) AMLog.d( TAG, e.toString() ) ;
						}
					}
				} else if ( name.equals(END_TIME) ) {
					mEndTime = null;
					if ( mValue.toString().length() > 0 ) {
						try {
							Date endTimeDate = mDateFormat.parse(mValue.toString());
							mEndTime = Calendar.getInstance() ;
							mEndTime.setTime(endTimeDate) ;
						} catch (ParseException e) {
							if (Constants.LOG_ERROR) AMLog.e( TAG, e.toString() ) ;
						}
					}
				}
            }
            
            // The buffer is reset on every end tag, so a leaf element's value is exactly the
            // untrimmed text between its own tags.
            mValue.setLength(0);
        }
        
        // Called to get the text inside a tag
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // Appends rather than assigns because SAX may deliver one text node in several chunks.
            mValue.append( ch, start, length );
        }
        
        // Called at the time of start of xml parsing
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            
            mValue = new StringBuilder() ;
            
            // Begin and end times are read with the configured pattern and time zone rather than
            // the device's zone.
            TimeZone tz = TimeZone.getTimeZone(Constants.TIME_ZONE_ID);
            mDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
            mDateFormat.setTimeZone(tz);
        }
    }
}
