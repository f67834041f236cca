/*
 * Parses an XML response into a list of CoverInfo entries, one per product element, taking id,
 * title, icon and url from that element's children. parse feeds the text to a SAX parser with the
 * inner XMLHandler. The handler appends each completed entry to the list that getCoverInfos
 * returns.
 */
package net.renvifen.hamiapps.am.update;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.am.utility.AMLog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateCoverflowResponse {

	private static final String TAG = "UpdateCoverflowResponse";
	
	private static final String PRODUCT = "product";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String ICON = "icon";
	private static final String URL = "url";
	
	/**
	 * Plain holder; a field stays null when its product lacks the matching child element.
	 */
	public static class CoverInfo{
		public String mId;
		public String mTitle;
		public String mIcon;
		public String mUrl;
		
		public CoverInfo(){
			
		}
		
		public CoverInfo(String id,String title,String icon,String url){
			mId = id;
			mTitle = title;
			mIcon= icon;
			mUrl = url;
		}
	}
	
	/**
	 * Never cleared, so entries from repeated parse calls on one instance accumulate.
	 */
	private ArrayList<CoverInfo> mCoverInfos = new ArrayList<CoverInfo>();
	
	private class XMLHandler extends DefaultHandler {
		/**
		 * Text of the current element. The parser may deliver it in several chunks, which is why
		 * characters appends.
		 */
		private StringBuilder mValue;
		private CoverInfo mCoverInfo;
		
		// external entities are never loaded
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		public void startDocument() throws SAXException {
			super.startDocument();

			mValue = new StringBuilder();
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			// The qualified name is used when it is non-blank, otherwise the local name, so
			// matching works whether or not the parser is namespace aware.
			String trueName = localName;

			if ((name != null) && (name.trim().length() != 0))
				trueName = name;

			// Reset at each start tag, so only text after the latest opening tag is kept.
			mValue.setLength(0);
			
			if(trueName.equals(PRODUCT)){
				mCoverInfo = new CoverInfo();
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			mValue.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			String trueName = localName;

			if ((name != null) && (name.trim().length() != 0))
				trueName = name;

			// End tags outside a product are ignored; a repeated child inside a product overwrites
			// the earlier value.
			if (mCoverInfo != null) {
				if (trueName.equals(TITLE)) {
					mCoverInfo.mTitle = mValue.toString().trim();
				} else if (trueName.equals(ID)) {
					mCoverInfo.mId = mValue.toString().trim();
				} else if (trueName.equals(ICON)) {
					mCoverInfo.mIcon = mValue.toString().trim();
				} else if (trueName.equals(URL)) {
					mCoverInfo.mUrl = mValue.toString().trim();
				} else if(trueName.equals(PRODUCT)){
					// Closing the product adds the entry and clears it, so later fields can't leak
					// into it.
					mCoverInfos.add(mCoverInfo);
					mCoverInfo = null;
				}

				mValue.setLength(0);
			}
		}
	}
	
	public boolean parse(String responseData){
		if(Constants.LOG_DEBUG){
			AMLog.d(TAG, "parse()");
		}
		boolean status = false;
		XMLHandler xmlHandler = new XMLHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		try {
			// getBytes uses the platform default charset before the parser reads the bytes.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseData.getBytes());
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(byteArrayInputStream, xmlHandler);
			// True only when parsing completes; after an error, entries already added stay in the
			// list.
			status = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public ArrayList<CoverInfo> getCoverInfos(){
		return mCoverInfos;
	}
}
