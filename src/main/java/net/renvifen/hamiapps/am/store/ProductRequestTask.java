/*
 * Runs one product lookup on the calling thread. It reads the product identifiers and package name
 * from the request Bundle, checks the network, sends an authenticated HTTP GET to the store and
 * parses the XML reply with SAX. The result goes back through the listener: SUCCESS with the
 * parsed products and the identifiers the store rejected, or an error code with null arrays. The
 * HTTP client is closed in finally whatever the outcome.
 */
package net.renvifen.hamiapps.am.store;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks the store for the products a client app names. The reply lists
 * <product><referenceName/><title/><description/><price/></product> elements and an
 * <invalidReferenceName> for each identifier the store does not know.
 */
public class ProductRequestTask implements Runnable {
	
	private static final String TAG = "ProductRequestTask";
	
	private Context mContext;
	
	private Bundle mBundle;
	
	private IProductRequestListener mCallback;
	
	public ProductRequestTask(Context context, Bundle bundle,
			IProductRequestListener callback) {
		mContext = context;
		mBundle = bundle;
		mCallback = callback;
	}
	
	public void run() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "run()");
		}
		// Without a listener nothing could be reported, so the task stops here, before the HTTP
		// client exists and would need closing.
		if (mCallback == null) return;
		HTTPClient httpClient = HTTPClient.newInstance(AMUtility.getUserAgent(mContext));
		try {
			String[] identifiers = (mBundle == null) ? null : mBundle.getStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS);
			String packageName = (mBundle == null) ? null : mBundle.getString(Constants.KEY_STRING_PACKAGE_NAME);
			// A missing Bundle gives null for both values and ends here too. An empty identifier
			// array is treated the same as a missing one.
			if (identifiers == null || identifiers.length == 0 || packageName == null) {
				mCallback.onResponse(ResultCode.ERROR_ARGUMENT, null, null, false);
				return;
			}
			if (!PlatformUtility.isNetworkAvailable(mContext)) {
				mCallback.onResponse(ResultCode.ERROR_DATA_NETWORK_NOT_AVAILABLE, null, null, false);
				return;
			}
			// Joins the identifiers with commas, for example {"a","b"} becomes "a,b". A comma is
			// written only when the builder already holds text.
			StringBuilder names = new StringBuilder();
			for (String identifier : identifiers) {
				names.append(names.length() > 0 ? "," : "").append(identifier);
			}
			// Bundle.getInt returns 0 for a missing SDK or version-code key. Only the package name
			// and the joined identifier list are URL-encoded, because the ints need no encoding.
			String requestURL = Constants.PRODUCT_URL
					+ "?" + Constants.PARAMETER_SDK_VERSION + "=" + mBundle.getInt(Constants.KEY_INT_SDK_VERSION)
					+ "&" + Constants.PARAMETER_PACKAGE_NAME + "=" + URLEncoder.encode(packageName)
					+ "&" + Constants.PARAMETER_VERSION_CODE + "=" + mBundle.getInt(Constants.KEY_INT_VERSION_CODE)
					+ "&" + Constants.PARAMETER_PRODUCT_IDENTIFIER + "=" + URLEncoder.encode(names.toString());
			URL url = new URL(requestURL);
			// URL.getPort returns -1 when the URL names no port, so the scheme's default is used,
			// for example 80 for http. This keeps the auth scope on a real port.
			int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
			// The basic-auth user name and password are stored encrypted in Constants and
			// decrypted on each request.
			httpClient.setBaseAuth(url.getHost(), port,
					DESEncryption.decrypt(Constants.STORE_BASIC_WWW_AUTH_USER_NAME),
					DESEncryption.decrypt(Constants.STORE_BASIC_WWW_AUTH_PASSWORD));
			HttpResponse httpResponse = httpClient.execute(new HttpGet(requestURL));
			// Any status other than 200 counts as the service being unavailable, the same as an
			// empty body below.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				mCallback.onResponse(ResultCode.ERROR_SERVICE_NOT_AVAILABLE, null, null, false);
				return;
			}
			String responseData = EntityUtils.toString(httpResponse.getEntity());
			if (responseData == null || responseData.length() <= 0) {
				mCallback.onResponse(ResultCode.ERROR_SERVICE_NOT_AVAILABLE, null, null, false);
				return;
			}
			final ArrayList<Product> products = new ArrayList<Product>();
			final ArrayList<String> invalid = new ArrayList<String>();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// With both entity features off, the parser does not fetch external entities named in
			// the reply.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.newSAXParser().parse(new ByteArrayInputStream(responseData.getBytes()), new DefaultHandler() {
				// mValue collects character data and is cleared at every end tag. For a leaf
				// element this leaves only its own text, which is trimmed before use.
				private StringBuilder mValue = new StringBuilder();
				// Index 0 holds the identifier, 1 the title, 2 the description and 3 the price of
				// the product being read. A fresh array after each product end tag keeps values
				// from carrying over, and a field missing from a product stays null.
				private String[] mFields = new String[4];
				
				public void characters(char[] ch, int start, int length) throws SAXException {
					mValue.append(ch, start, length);
				}
				
				public void endElement(String uri, String localName, String name) throws SAXException {
					if (name == null || name.trim().length() == 0) {
						name = localName;
					}
					String value = mValue.toString().trim();
					mValue.setLength(0);
					// The identifier element is matched by the same name used as the request's
					// identifier parameter.
					if (name.equals(Constants.PARAMETER_PRODUCT_IDENTIFIER)) {
						mFields[0] = value;
					} else if (name.equals("title")) {
						mFields[1] = value;
					} else if (name.equals("description")) {
						mFields[2] = value;
					} else if (name.equals("price")) {
						mFields[3] = value;
					} else if (name.equals("product")) {
						products.add(new Product(mFields[0], mFields[1], mFields[2], mFields[3]));
						mFields = new String[4];
					} else if (name.equals("invalidReferenceName")) {
						invalid.add(value);
					}
				}
			});
			// Either array may be empty, for example when every requested identifier came back as
			// invalid.
			mCallback.onResponse(ResultCode.SUCCESS, products.toArray(new Product[products.size()]),
					invalid.toArray(new String[invalid.size()]), false);
		} catch (RemoteException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (IOException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
			try {
				mCallback.onResponse(ResultCode.ERROR_HTTP_CONECTION, null, null, false);
			} catch (RemoteException e2) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e2.toString());
				}
			}
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
			try {
				mCallback.onResponse(ResultCode.ERROR_UNKNOWN, null, null, false);
			} catch (RemoteException e2) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e2.toString());
				}
			}
		} finally {
			httpClient.close();
		}
	}
	
}
