/*
 * Parses the restore response XML by cutting out each transaction element, rebuilding it as an XML
 * string and giving that string to Transaction.parse. Transactions that parse are collected in
 * document order; if any one fails, parse returns false even though the others stay in the list.
 * getTransactions then copies the collected list into an array.
 */
package net.renvifen.hamiapps.am.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RestoreResponse {
	
	private static final String TAG = RestoreResponse.class.getSimpleName();
	
	private static final String TRANSACTION = "transaction";
	
	private ArrayList<Transaction> mTransactions;
	
	public RestoreResponse() {
		mTransactions = new ArrayList<Transaction>();
	}
	
	public boolean parse(String text) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "parse()");
		}
		boolean result = false;
		XMLHandler xmlHandler = new XMLHandler();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities from the server response
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(text.getBytes());
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(byteArrayInputStream, xmlHandler);
			// True only when the parser finished and no transaction was rejected; any parser
			// exception below leaves the result false.
			result = (xmlHandler.mIsError) ? false : true;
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
		}
		return result;
	}
	
	/**
	 * Returns an empty array, not null, when no transactions were collected.
	 */
	public Transaction[] getTransactions() {
		Transaction[] result = null;
		if (mTransactions == null) return result;
		result = new Transaction[mTransactions.size()];
		return mTransactions.toArray(result);
	}
	
	/**
	 * Tracks whether the parser is inside a transaction element and mirrors that element's content
	 * into mValue; for example, it rebuilds <transaction><orderID>A&amp;B</orderID></transaction>
	 * from matching input. Attributes are not copied.
	 */
	private class XMLHandler
			extends DefaultHandler {

		private StringBuilder mValue;
		
		private boolean mInTransaction;
		
		public boolean mIsError;
		
		public void startDocument()
				throws SAXException {
			super.startDocument();
			mIsError = false;
			mValue = new StringBuilder();
			mInTransaction = false;
		}
		
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Uses localName when the qualified name is empty; the tag match is case-insensitive,
			// so <Transaction> also opens a fragment.
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			if (mInTransaction) {
				mValue.append("<" + name + ">");
			} else if (name.equalsIgnoreCase(TRANSACTION)) {
				mInTransaction = true;
				mValue.append("<" + name + ">");
			}
		}
		
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Only a transaction's text is kept, escaped again since it is parsed once more.
			if (mInTransaction) {
				mValue.append(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
			}
		}
		
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			// With no usable name the handler returns before appending a tag or resetting
			// anything.
			if (name == null) return;
			// This also runs for the closing transaction tag itself, because mInTransaction is
			// cleared only after the fragment is parsed.
			if (mInTransaction) { 
				mValue.append("</" + name + ">");
			}
			if (name.equalsIgnoreCase(TRANSACTION)) {
				boolean parseTransactionResult = false;
				Transaction transaction = new Transaction();
				parseTransactionResult = transaction.parse(mValue.toString());
				if (!parseTransactionResult) {
					mIsError = true;
				} else {
					mTransactions.add(transaction);
				}
				mInTransaction = false;
				// Resetting the buffer and the flag makes the next transaction start from an empty
				// fragment.
				mValue.setLength(0);
			}
		}
	
	}
	
}
