/*
 * Collects pushed message entries from an XML reply. parse feeds the text to a SAX parser with
 * XMLHandler. The handler opens a NotifyInfo at each message start tag, fills it from the trimmed
 * text of the child elements and appends it to mNotifyInfos at the message end tag, keeping
 * document order. parse returns true on success and false after printing a parser, SAX or I/O
 * error; entries finished before the error stay in the list.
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

/**
 * SAX parse result for a list of message entries in priority order:
 * <message><title/><content/><url/><icon/><packageName/><blackPackageName/></message>, where the
 * package lists are comma separated.
 */
public class MsgDeliveryResponse {

	private static final String TAG = "MsgDeliveryResponse";

	private static final String MESSAGE = "message";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String URL = "url";
	private static final String ICON = "icon";
	private static final String PACKAGE_NAME = "packageName";
	private static final String BLACK_PACKAGE_NAME = "blackPackageName";

	/**
	 * Each field holds its element's text unchanged; an element absent from a message leaves its
	 * field null. mMessage takes the content element's text.
	 */
	public static class NotifyInfo {
		public String mTitle;
		public String mMessage;
		public String mUrl;
		public String mIcon;
		public String mPackageName;
		public String mBlackPackageName;
	}

	/**
	 * Grows across parse calls on the same instance, because nothing here clears it.
	 * getNotifyInfos returns this list itself, not a copy.
	 */
	private ArrayList<NotifyInfo> mNotifyInfos = new ArrayList<NotifyInfo>();

	private class XMLHandler extends DefaultHandler {
		private StringBuilder mValue = new StringBuilder();
		private NotifyInfo mNotifyInfo;

		// external entities are never loaded
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Returning an empty reader makes every external entity resolve to no text instead of
			// being read from elsewhere.
			return new InputSource(new StringReader(""));
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Uses the qualified name when the parser supplies one and otherwise falls back to the
			// local name, since which one is filled depends on the parser's namespace setting.
			String trueName = (name != null && name.trim().length() != 0) ? name : localName;
			// Clearing at every start tag drops whitespace and text that came before the element,
			// so a field gets only its own content.
			mValue.setLength(0);
			if (trueName.equals(MESSAGE)) {
				mNotifyInfo = new NotifyInfo();
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			mValue.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			String trueName = (name != null && name.trim().length() != 0) ? name : localName;
			// Elements outside a message are ignored, because no NotifyInfo is open then.
			if (mNotifyInfo != null) {
				String value = mValue.toString().trim();
				if (trueName.equals(TITLE)) {
					mNotifyInfo.mTitle = value;
				} else if (trueName.equals(CONTENT)) {
					mNotifyInfo.mMessage = value;
				} else if (trueName.equals(URL)) {
					mNotifyInfo.mUrl = value;
				} else if (trueName.equals(ICON)) {
					mNotifyInfo.mIcon = value;
				} else if (trueName.equals(PACKAGE_NAME)) {
					mNotifyInfo.mPackageName = value;
				} else if (trueName.equals(BLACK_PACKAGE_NAME)) {
					mNotifyInfo.mBlackPackageName = value;
				} else if (trueName.equals(MESSAGE)) {
					mNotifyInfos.add(mNotifyInfo);
					mNotifyInfo = null;
				}
			}
			mValue.setLength(0);
		}
	}

	/**
	 * responseData must not be null. A null here throws NullPointerException, which none of the
	 * catches handles, so it reaches the caller.
	 */
	public boolean parse(String responseData) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "parse()");
		}
		try {
			// Each call builds a new parser and handler, so handler state starts empty while the
			// result list keeps earlier entries.
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			saxParser.parse(new ByteArrayInputStream(responseData.getBytes()), new XMLHandler());
			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public ArrayList<NotifyInfo> getNotifyInfos() {
		return mNotifyInfos;
	}
}
