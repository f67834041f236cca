/*
 * Parses an XML response into a result code, a raw Data payload, a signature and a time. parse
 * first copies the text between the first <Data> and </Data> tags verbatim, then runs a SAX pass
 * whose handler fills the other three fields as matching elements close. isSuccess compares the
 * result code with "00". All getters return null until parse has run.
 */
package net.renvifen.hamiapps.am.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseResponse {

    private static final String TAG = "licenseResponse";
    private static final String RESULT_CODE = "resultCode";
    private static final String DATA        = "Data";
    private static final String SIGNATURE   = "Signature";
    private static final String TIME        = "Time";
    
    /**
     * Filled by parse; each stays null when its element is absent, and a second parse on the same
     * object keeps earlier values for elements it doesn't find.
     */
    private String mResultCode;
    private String mData;
    private String mSignature;
    private String mTime;
    
    /**
     * Result code
     *
     */
    public static class ResultCode {
        /**
         * Two-digit strings compared against the trimmed resultCode text; only SUCCESS makes
         * isSuccess return true.
         */
        public static final String SUCCESS              = "00";
        public static final String XML_FORMAT_ERROR     = "01";
        public static final String PACKAGE_NAME_ERROR   = "02";
        public static final String USER_ID_ERROR        = "03";
        public static final String IMEI_ERROR           = "04";
        public static final String ORDER_NOT_FOUND      = "05";
        public static final String ORDER_EXPIRED        = "06";
        public static final String DATABASE_ERROR       = "07";
        public static final String ERROR                = "99";
    }
    
    public boolean parse(String responseString) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "parse()");
        boolean success = false;
        
        // Pick out the raw content of the Data node
        int startNode = responseString.indexOf('<'+DATA+'>');
        int endNode   = responseString.indexOf("</"+DATA+'>');
        // Data is cut out as raw text, so any markup inside it survives unchanged, e.g.
        // "<Data><a>1</a></Data>" gives "<a>1</a>"; if either tag is missing or the close comes
        // first, mData is left untouched.
        if (startNode != -1 && endNode != -1 && endNode >startNode) {
            // Content starts right after the 6-character "<Data>" tag.
            int contentStart = startNode + new String('<'+DATA+'>').length();
            mData = responseString.substring(contentStart, endNode);
        }
        
        XMLHandler handler = new XMLHandler();        
        final SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            // The whole response, including the Data part, is parsed again, so a Data payload that
            // is not well-formed XML makes this parse fail.
            ByteArrayInputStream InputStream = new ByteArrayInputStream(responseString.getBytes());
            factory.newSAXParser().parse(InputStream, handler);
            // true means only that the XML was well formed; the result it reports is checked
            // separately by isSuccess.
            success = true;
          
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            success = false;

        } catch (SAXException e) {
            e.printStackTrace();
            success = false;

        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
    
    public String getResultCode() {
        return mResultCode;
    }
    
    public String getData() {
        return mData;
    }
    
    public String getSignature() {
        return mSignature;
    }
    
    public String getTime() {
        return mTime;
    }
    
    /**
     * A missing resultCode element leaves mResultCode null, which counts as failure.
     */
    public boolean isSuccess() {
        return ((mResultCode != null) && (mResultCode.equals(ResultCode.SUCCESS)));
    }
    
    /**
     * Collects element text into mValue and copies it to the outer fields when a known element
     * closes.
     */
    private class XMLHandler extends DefaultHandler {
        
        /**
         * Text seen since the last element end; characters may deliver one text node in several
         * chunks, so it is appended here and cleared only in endElement.
         */
        private StringBuilder mValue;
        
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            mValue = new StringBuilder();
        }

        // External entities are never resolved
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, name, attributes);
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            mValue.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            
            // With the default non-namespace-aware factory the qualified name carries the tag and
            // localName may be empty; the fallback covers parsers that fill only localName.
            if (name == null || name.trim().length() == 0) {
                name = localName;
            }
            
            if(name != null) {
                // Only resultCode is trimmed and only Signature matches case-insensitively;
                // Signature and Time keep any surrounding whitespace.
                if(name.equals(RESULT_CODE)) {
                    mResultCode = mValue.toString().trim();
                }
                else if(name.equalsIgnoreCase(SIGNATURE)) {
                    mSignature = mValue.toString();
                }
                else if(name.equals(TIME)) {
                    mTime = mValue.toString();
                }
            }
            
            // Reset after every element end, so a parent element's text holds only what follows
            // its last child.
            mValue.setLength(0);
        }
    }
}
