/*
 * Builds the XML body of a license request from the order ID and device IMEI given at
 * construction. getXmlString writes a UTF-8 declaration marked standalone, then a licenseRequest
 * root with orderId and IMEI children in that order, with no namespace.
 */
package net.renvifen.hamiapps.am.mim;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xmlpull.v1.XmlSerializer;

/**
 * License Data Operator<br>
 * 
 * It generates MIM licensing request data(XML format).<br>
 * 
 */
public class MIMLicenseRequest {

    private static final String TAG = MIMLicenseRequest.class.getSimpleName();

    private static final String LICENSE_REQUEST = "licenseRequest";

    private static final String ORDER_ID = "orderId";

    private static final String IMEI = "IMEI";

    /**
     * Both values are fixed at construction and written as element text on every getXmlString
     * call.
     */
    private String mOrderId;

    private String mIMEI;

    /**
     * Constructor
     * 
     * @param orderId Order ID
     * @param IMEI IMEI
     */
    public MIMLicenseRequest(String orderId, String IMEI) {
        mOrderId = orderId;
        mIMEI = IMEI;
    }

    /**
     * Creates an MIM licensing request XML format string.
     * 
     * <?xml version="1.0" encoding="UTF-8"?><br>
     * <licenseRequest><br>
     * <orderId></orderId><br>
     * <IMEI></IMEI><br>
     * </licenseRequest><br>
     * 
     * @return an MIM licensing request XML format string
     */
    public String getXmlString() {
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "getXmlString()");

        // A new writer and serializer for each call keep repeated calls independent of one
        // another.
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();

        try {
            try {
                // <licenseRequest>
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", LICENSE_REQUEST);

                // <orderId></orderId>
                serializer.startTag("", ORDER_ID);
                // text escapes markup characters, so an order ID containing < or & is written as
                // entities.
                serializer.text(mOrderId);
                serializer.endTag("", ORDER_ID);

                // <IMEI></IMEI>
                serializer.startTag("", IMEI);
                serializer.text(mIMEI);
                serializer.endTag("", IMEI);

                // </licenseRequest>
                serializer.endTag("", LICENSE_REQUEST);

                serializer.endDocument();
            } catch (IllegalArgumentException e) {
                // Errors are logged and not rethrown. The method still returns whatever the writer
                // holds, which can be a partial document or an empty string.
                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, e.toString());
            } catch (IllegalStateException e) {
                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, e.toString());
            } catch (IOException e) {
                if (Constants.LOG_ERROR)
                    AMLog.e(TAG, e.toString());
            }
        } catch (Throwable e) {

        }

        // Reached after any failure as well, since the outer catch swallows every other Throwable
        // without logging.
        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "XMLString=" + writer.toString());

        return writer.toString();
    }
}
