/*
 * Holds one purchase record of six values, set through the full constructor, read back from a
 * Parcel, or filled by parse from a single transaction XML fragment like the ones RestoreResponse
 * builds. Getters expose the values. writeToParcel and the private Parcel constructor carry the
 * record across processes, so both must handle the fields in the same order.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Transaction
		implements Parcelable {
	
	public static final String TAG = Transaction.class.getSimpleName();
	
	private static final String IDENTIFIER = "orderID";
	
	private static final String PRODUCT_IDENTIFIER = "referenceName";
	
	private static final String QUANTITY = "quantity";
	
	private static final String RECEIPT = "authReceipt";
	
	private static final String DATE = "logTime";
	
	private static final String REFUND_DUE_DATE = "refundDueDate";
	
	private String mIdentifier;
	
	private String mProductIdentifier;
	
	private int mQuantity;
	
	private String mReceipt;
	
	private String mDate;
	
	private String mRefundDueDate;
	
	/**
	 * Collects element text into mValue and, at each end tag, stores it in the field whose element
	 * name matches exactly, with case counted.
	 */
	private class XMLHandler
			extends DefaultHandler {
		
		private StringBuilder mValue;
		
		public void startDocument()
				throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}
		
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, name, attributes);
		}
		
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text is not cleared at start tags, so whitespace before a child element is included;
			// the trim at each end tag removes it, so a newline and spaces followed by <orderID>X
			// gives X.
			mValue.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			if (name != null) {
				if (name.equals(IDENTIFIER)) {
					mIdentifier = mValue.toString().trim();
				} else if (name.equals(PRODUCT_IDENTIFIER)) {
					mProductIdentifier = mValue.toString().trim();
				} else if (name.equals(QUANTITY)) {
					// Empty or non-numeric quantity text throws NumberFormatException, which parse
					// catches and turns into false, while fields set earlier stay set; with no
					// quantity element the value stays 0.
					mQuantity = Integer.parseInt(mValue.toString().trim());
				} else if (name.equals(RECEIPT)) {
					mReceipt = mValue.toString().trim();
				} else if (name.equals(DATE)) {
					mDate = mValue.toString().trim();
				} else if (name.equals(REFUND_DUE_DATE)) {
					mRefundDueDate = mValue.toString().trim();
				}
			}
			// Clearing after every end tag means that, at the outer element's end, the buffer
			// holds only trailing text, which matches no field and is dropped.
			mValue.setLength(0);
		}
		
	}
	
	public boolean parse(String xml) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "parse()" + ", " + "text=" + xml);
		}
		boolean result = false;
		XMLHandler xmlHandler = new XMLHandler();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					xml.getBytes()
			);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(byteArrayInputStream, xmlHandler);
			// True once the parser finishes; elements that never appear leave their fields null,
			// or 0 for the quantity.
			result = true;
		} catch (ParserConfigurationException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (SAXException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (IOException e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}
		return result;
	}
	
	public Transaction(
			String identifier,
			String productIdentifier,
			int quantity,
			String receipt,
			String date,
			String refundDueDate) {
		mIdentifier = identifier;
		mProductIdentifier = productIdentifier;
		mQuantity = quantity;
		mReceipt = receipt;
		mDate = date;
		mRefundDueDate = refundDueDate;
	}
	
	public Transaction() {
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: identifier, product, quantity, receipt,
	 * date, refund date.
	 */
	private Transaction(Parcel in) {
		mIdentifier = in.readString();
		mProductIdentifier = in.readString();
		mQuantity = in.readInt();
		mReceipt = in.readString();
		mDate = in.readString();
		mRefundDueDate = in.readString();
	}
	
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mIdentifier);
		out.writeString(mProductIdentifier);
		out.writeInt(mQuantity);
		out.writeString(mReceipt);
		out.writeString(mDate);
		out.writeString(mRefundDueDate);
	}
	
	/**
	 * Lets the platform rebuild single Transaction objects and Transaction arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Transaction> CREATOR
			= new Parcelable.Creator<Transaction>() {
		public Transaction createFromParcel(Parcel in) {
			return new Transaction(in);
		}
		
		public Transaction[] newArray(int size) {
			return new Transaction[size];
		}
	};
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public String getProductIdentifier() {
		return mProductIdentifier;
	}
	
	public int getQuantity() {
		return mQuantity;
	}
	
	public String getReceipt() {
		return mReceipt;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public String getRefundDueDate() {
		return mRefundDueDate;
	}
	
}
