/*
 * Holds one license record read from an orders XML document and decides whether that record grants
 * a given package on a given device right now. parse runs a SAX pass. Its inner handler writes
 * each recognised element's text straight into the public fields of the enclosing instance,
 * turning version and license type into ints and the two times into Calendar values. isValid then
 * reads those fields, so it gives a meaningful answer only after parse has run or after the fields
 * have been filled by hand. The handler builds its date format in startDocument, so each parse
 * call gets a fresh one.
 */
package net.renvifen.hamiapps.am.mim;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A MIM Orders License Info.<br>
 * 
 * 每筆授權資訊須含服務型態(Service Type)， 互斥選一，選項為「持續」(Duration)或「無限制」(Unlimited)。<br>
 */
public class MIMLicenseInfo {

    private static final String TAG = MIMLicenseInfo.class.getSimpleName();

    /**
     * License Type
     */
    public static final int INSTALL_LICENSE_TYPE = 0;

    /**
     * Service Unlimited
     */
    public static final String UNLIMITED_SERIVE_TYPE = "unlimited";

    /**
     * Service Duration
     */
    public static final String DURATION_SERIVE_TYPE = "time interval";

    /**
     * Element names that the handler compares against the tag name, exactly and case-sensitively.
     * If a document holds several order elements, the last one's values remain, since each match
     * overwrites its field.
     */
    private static final String PACKAGE_NAME = "packageName";

    private static final String PRODUCT_TITLE = "productTitle";

    private static final String PRODUCT_VERSION = "productVersion";

    private static final String LICENSE_TYPE = "licenseType";

    private static final String SERVICE_TYPE = "serviceType";

    private static final String USER_ID = "userId";

    private static final String IMEI = "IMEI";

    private static final String BEGIN_TIME = "beginTime";

    private static final String END_TIME = "endTime";

    /**
     * DB Column Id
     */
    public int mDBId;

    /**
     * Package name
     */
    public String mPackageName = null;

    /**
     * Product Title
     */
    public String mProductTitle = null;

    /**
     * Version Code
     */
    public int mVersionCode = -1;

    /**
     * License Type
     */
    public int mLicenseType = INSTALL_LICENSE_TYPE;

    /**
     * Service Type
     */
    public String mServiceType = null;

    /**
     * IMEI
     */
    public String mIMEI = null;

    /**
     * User Id
     */
    public String mUserId = null;

    /**
     * Start time
     */
    public Calendar mBeginTime = null;

    /**
     * End time
     */
    public Calendar mEndTime = null;

    /**
     * Constructor
     */
    public MIMLicenseInfo() {
    }

    /**
     * Parse MIM Orders License Info XML string
     * 
     * <?xml version="1.0" encoding="UTF-8"?><br>
     * <orders><br>
     * <order><br>
     * <packageName></packageName><br>
     * <productTitle></productTitle><br>
     * <productVersion></productVersion><br>
     * <licenseType></licenseType><br>
     * <serviceType></serviceType><br>
     * <userId></userId><br>
     * <IMEI></IMEI><br>
     * <beginTime></beginTime><br>
     * <endTime></endTime><br>
     * </order><br>
     * </orders><br>
     * 
     * @param result
     *            MIM Orders License Info XML string
     * @return It is successfully parsed, it returns true. Otherwise, it returns
     *         false.<br>
     */
    public boolean parse(String result) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "parse()");

        // Becomes true only when the SAX parse runs to its end without a checked exception. Fields
        // written before a failure stay set even when false is returned.
        boolean res = false;

        // Fields are not cleared before parsing, so any element missing from result keeps the
        // value from an earlier parse call or a manual assignment.
        XMLHandler xmlHandler = new XMLHandler();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External general and parameter entities and external DTD loading are switched off before
        // the parser is created. Each setting goes through setParserFeature, so a factory that
        // rejects one of them still parses.
        setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setParserFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {
            try {

                // result must be non-null. getBytes encodes it with the platform default charset
                // before the parser reads it.
                ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes());
                SAXParser parser = factory.newSAXParser();
                // The handler's endElement callbacks fill this object's fields during this call. A
                // NumberFormatException from a non-numeric productVersion or licenseType is not
                // among the caught types, so it propagates out of parse.
                parser.parse(bais, xmlHandler);

                res = true;
            } catch (ParserConfigurationException e) {
                // Failures are printed as stack traces rather than through AMLog and reach the
                // caller only as a false return.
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

    /**
     * Sets one parser feature. A ParserConfigurationException or SAXException from a factory that
     * does not support the feature is logged and ignored, so parsing continues with that factory's
     * default.
     */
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
     * Is it valid?
     *
     * @param packageName Package name
     * @param IMEI IMEI
     * @param licenseType License type
     * @return true if the license matches and is currently valid, otherwise false
     */
    public boolean isValid(String packageName, String IMEI, int licenseType) {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "isValid()");

        boolean res = false;

        // Checks run in a fixed order: non-empty arguments, then IMEI, package name, license type,
        // service type and finally the time window. The first mismatch ends the checks with false
        // after logging. A null or empty argument returns false with no log at all.
        if (IMEI != null && IMEI.length() > 0 && packageName != null && packageName.length() > 0) {

            if (mIMEI != null && IMEI.equals(mIMEI)) {

                if (mPackageName != null && packageName.equals(mPackageName)) {
                    // licenseType must equal the stored value exactly. If parse saw an empty
                    // licenseType element, the stored value stays what it was, 0 on a fresh
                    // object.
                    if (licenseType != mLicenseType) {
                        if (Constants.LOG_ERROR)
                            AMLog.e(TAG, "LicenseType error");

                        if (Constants.LOG_ERROR)
                            AMLog.e(TAG, "licensed LicenseType=" + mLicenseType);
                        if (Constants.LOG_ERROR)
                            AMLog.e(TAG, "LicenseType=" + licenseType);
                    } else {

                        if (mServiceType == null) {
                            if (Constants.LOG_ERROR)
                                AMLog.e(TAG, "ServiceType null");
                        } else {

                            // Service type strings are compared exactly and case-sensitively. For
                            // example, "Unlimited" or a value with surrounding whitespace falls
                            // into the ServiceType error branch.
                            if (mServiceType.equals(UNLIMITED_SERIVE_TYPE)) {
                                // Unlimited type
                                if (Constants.LOG_DEBUG)
                                    AMLog.d(TAG, "ServiceType=UNLIMITED_SERIVE_TYPE");

                                res = true;
                            } else if (mServiceType.equals(DURATION_SERIVE_TYPE)) {
                                // Duration type
                                if (Constants.LOG_DEBUG)
                                    AMLog.d(TAG, "ServiceType=DURATION_SERIVE_TYPE");

                                // before and after compare absolute instants, so the zone of this
                                // Calendar and the zone used to parse the two times do not shift
                                // the result.
                                Calendar cal = Calendar.getInstance();

                                // If either time is missing or failed to parse, res stays false
                                // and nothing is logged.
                                if (mBeginTime != null && mEndTime != null) {
                                    // Both bounds are exclusive. With beginTime one hour ago and
                                    // endTime one hour ahead the license is valid, but at the
                                    // exact millisecond of beginTime or of endTime it is not.
                                    if (mBeginTime.before(cal) && mEndTime.after(cal)) {
                                        res = true;
                                    }

                                    if (!res)
                                        if (Constants.LOG_ERROR)
                                            AMLog.e(TAG, "expired license");
                                }
                            } else {
                                if (Constants.LOG_ERROR)
                                    AMLog.e(TAG, "ServiceType error");

                                if (Constants.LOG_ERROR)
                                    AMLog.e(TAG, "ServiceType=" + mServiceType);
                            }
                        }
                    }
                } else {
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, "PackageName error");

                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, "licensed PackageName=" + mPackageName);
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, "PackageName=" + packageName);
                }
            } else {
                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, "IMEI error");

                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, "licensed IMEI=" + mIMEI);
                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, "IMEI=" + IMEI);
            }
        }

        return res;
    }

    /**
     * Collects element text and, on each closing tag, stores it in the outer instance's field
     * named by that tag. Other tags, such as order and orders, are ignored.
     */
    private class XMLHandler extends DefaultHandler {

        /**
         * Holds text gathered since the previous closing tag. It is cleared only in endElement, so
         * whitespace between tags is carried into the next element's value.
         */
        private StringBuilder mValue;

        private SimpleDateFormat mDateFormat;

        public XMLHandler() {

        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

            mValue = new StringBuilder();

            // Pattern and zone come from Constants, so both times are read as wall-clock values in
            // that zone regardless of the device's zone.
            TimeZone timeZone = TimeZone.getTimeZone(Constants.TIME_ZONE_ID);

            mDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
            mDateFormat.setTimeZone(timeZone);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            // characters may be called several times for one text node, so the pieces are appended
            // rather than assigned.
            mValue.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // When the parser reports an empty qName, the local name is used to match the tag
            // instead.
            if (qName == null || qName.trim().length() == 0) {
                qName = localName;
            }

            if (qName != null) {

                if (qName.equals(PACKAGE_NAME)) {

                    mPackageName = mValue.toString();

                } else if (qName.equals(PRODUCT_TITLE)) {

                    mProductTitle = mValue.toString();

                } else if (qName.equals(PRODUCT_VERSION)) {

                    // An empty productVersion leaves mVersionCode at its previous value, -1 on a
                    // fresh object. Otherwise the text is parsed as a decimal int, so "12" gives
                    // 12.
                    if (mValue.toString().length() > 0)
                        mVersionCode = Integer.parseInt(mValue.toString());

                } else if (qName.equals(LICENSE_TYPE)) {

                    if (mValue.toString().length() > 0)
                        mLicenseType = Integer.parseInt(mValue.toString());

                } else if (qName.equals(SERVICE_TYPE)) {

                    mServiceType = mValue.toString();

                } else if (qName.equals(IMEI)) {

                    mIMEI = mValue.toString();

                } else if (qName.equals(USER_ID)) {

                    mUserId = mValue.toString();

                } else if (qName.equals(BEGIN_TIME)) {

                    // Reset first, so that an empty or unparsable beginTime leaves null rather
                    // than a stale value. A null time makes a duration license fail isValid.
                    mBeginTime = null;

                    if (mValue.toString().length() > 0) {

                        try {
                            Date date = mDateFormat.parse(mValue.toString());

                            // A new Calendar is set to the parsed instant. Only that instant
                            // matters for the comparison in isValid.
                            mBeginTime = Calendar.getInstance();
                            mBeginTime.setTime(date);

                        } catch (ParseException e) {
                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, e.toString());
                        }
                    }

                } else if (qName.equals(END_TIME)) {

                    mEndTime = null;

                    if (mValue.toString().length() > 0) {

                        try {
                            Date date = mDateFormat.parse(mValue.toString());

                            mEndTime = Calendar.getInstance();
                            mEndTime.setTime(date);

                        } catch (ParseException e) {
                            if (Constants.LOG_ERROR)
                                AMLog.e(TAG, e.toString());
                        }
                    }
                }
            }

            // Clearing here keeps each element's text separate. Text that sits directly inside
            // order or orders is discarded, never stored.
            mValue.setLength(0);
        }

    }
}
