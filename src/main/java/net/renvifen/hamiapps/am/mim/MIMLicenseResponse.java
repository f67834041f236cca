/*
 * Reads a license server response into four strings: result code, data, signature and time. parse
 * first cuts the raw content of the Data element out of the text by string search, keeping any
 * markup inside it unchanged. It then runs a SAX pass whose handler stores resultCode, Signature
 * and Time. A getter returns null for any value that no parse call has set. isSuccess tests the
 * stored result code against ResultCode.SUCCESS.
 */
package net.renvifen.hamiapps.am.mim;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * License Function Processor<br>
 * 
 * <p>
 * Parses the License Server response, which contains <i>resultCode</i>,
 * <i>Data</i>, <i>Signature</i> and <i>Time</i>. A <i>resultCode</i> of 00
 * means success.
 * </p>
 * 
 */
public class MIMLicenseResponse {

    private static final String TAG = MIMLicenseResponse.class.getSimpleName();

    /**
     * Tag names used by the handler. Data is listed here but is located by text search in parse,
     * not matched in endElement.
     */
    private static final String RESULT_CODE = "resultCode";

    private static final String DATA = "Data";

    private static final String SIGNATURE = "Signature";

    private static final String TIME = "Time";

    /**
     * Written only by parse. A value missing from a later response keeps whatever an earlier parse
     * stored.
     */
    private String mResultCode;

    private String mData;

    private String mSignature;

    private String mTime;

    /**
     * Status Code<br>
     * 
     */
    public static class ResultCode {

        /**
         * 00 success.<br>
         */
        public static final String SUCCESS = "00";

        /**
         * 99 unexpected error.<br>
         */
        public static final String ERROR = "99";

        /**
         * 01 xml format error.<br>
         */
        public static final String XML_FORMAT_ERROR = "01";

        /**
         * 02 Package Name error.<br>
         */
        public static final String PACKAGE_NAME_ERROR = "02";

        /**
         * 03 userID error.<br>
         */
        public static final String USER_ID_ERROR = "03";

        /**
         * 04 IMEI error.<br>
         */
        public static final String IMEI_ERROR = "04";

        /**
         * 05 Could not find order ID.<br>
         */
        public static final String ORDER_NOT_FOUND = "05";

        /**
         * 06 order is expired.<br>
         */
        public static final String ORDER_EXPIRED = "06";

        /**
         * 07 database error.<br>
         */
        public static final String DATABASE_ERROR = "07";
    }

    /**
     * Constructor
     */
    public MIMLicenseResponse() {
    }

    /**
     * Parse MIM response XML format string.
     * 
     * <?xml version="1.0" encoding="UTF-8"?><br>
     * <response><br>
     * <resultCode></resultCode><br>
     * <Data></Data><br>
     * <Signature></Signature><br>
     * <Time></Time><br>
     * </response><br>
     * 
     * @param result
     *            MIM response XML format string.
     * @return It is successfully parsed, it returns true. Otherwise, it returns
     *         false.<br>
     */
    public boolean parse(String result) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "parse()");

        boolean res = false;

        // <data>
        String tagBegin = "<" + DATA + ">";
        String tagDnd = "</" + DATA + ">";

        // Both searches find the first occurrence and are case-sensitive, so a lowercase <data> is
        // not found and mData stays as before.
        int begin = result.indexOf(tagBegin);
        int dnd = result.indexOf(tagDnd);

        // With result "<Data>abc</Data>", begin is 0 and dnd is 9. Adding the tag length 6 moves
        // begin to 6, and substring(6, 9) yields abc. An empty element gives an empty string. This
        // runs before the SAX pass, so mData can be set even when parse later returns false.
        if (begin != -1 && dnd != -1 && dnd > begin) {
            begin += new String(tagBegin).length();
            mData = result.substring(begin, dnd);
        }

        // The SAX pass also reads whatever is inside Data, so that content must be well-formed XML
        // for parse to return true.
        XMLHandler xmlHandler = new XMLHandler();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External entities and external DTD loading are disabled. setParserFeature logs and skips
        // any feature the factory does not support.
        setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setParserFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {
            try {
                // result must be non-null. getBytes encodes it with the platform default charset.
                ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes());
                SAXParser parser = factory.newSAXParser();
                parser.parse(bais, xmlHandler);

                // true only means the whole document parsed. It says nothing about the result
                // code, which isSuccess checks.
                res = true;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {

        }

        return res;
    }

    private static void setParserFeature(SAXParserFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException e) {
            if (Constants.LOG_DEBUG)
                AMLog.d(TAG, e.toString());
        } catch (SAXException e) {
            if (Constants.LOG_DEBUG)
                AMLog.d(TAG, e.toString());
        }
    }

    /**
     * Get Code of status
     * 
     * @return Code of status
     */
    public String getResultCode() {
        return mResultCode;
    }

    /**
     * Get data
     * 
     * @return data
     */
    public String getData() {
        return mData;
    }

    /**
     * Get signature
     * 
     * @return signature
     */
    public String getSignature() {
        return mSignature;
    }

    /**
     * Get time
     * 
     * @return time
     */
    public String getTime() {
        return mTime;
    }

    /**
     * Checks whether success or not.
     * 
     * @return Return true, if success code is returned, otherwise return false.
     *         - 00 success.
     */
    public boolean isSuccess() {
        boolean res = false;

        // Exact comparison with "00" after the trim done in the handler. A null code, either
        // before parse or when no resultCode element was seen, gives false.
        if (mResultCode != null && mResultCode.equals(ResultCode.SUCCESS)) {
            res = true;
        }
        return res;
    }

    private class XMLHandler extends DefaultHandler {

        /**
         * Holds the text read since the previous closing tag and is cleared after each one.
         */
        private StringBuilder mValue;

        public XMLHandler() {

        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

            mValue = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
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

                    // Trimmed so that surrounding whitespace or line breaks, as in " 00\n", still
                    // compare equal to SUCCESS.
                    mResultCode = mValue.toString().trim();

                } else if (qName.equalsIgnoreCase(SIGNATURE)) {

                    // The tag name is matched ignoring case, so signature or SIGNATURE also land
                    // here, while resultCode and Time need exact case. The value is kept
                    // untrimmed.
                    mSignature = mValue.toString();

                } else if (qName.equals(TIME)) {

                    // Time is kept as the raw, untrimmed string. No date parsing happens here.
                    mTime = mValue.toString();

                }
            }

            // Cleared after every closing tag, including Data and response, so their text does not
            // leak into later values.
            mValue.setLength(0);
        }

    }
}
