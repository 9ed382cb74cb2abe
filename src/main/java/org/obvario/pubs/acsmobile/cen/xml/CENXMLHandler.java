/*
 * SAX callbacks that turn RSS item elements into CENDocument objects. startElement pushes each
 * lowercased local name on a stack, clears the text buffer when a recorded element opens and
 * starts a new document at each item. characters collects text only while a recorded element is on
 * top. endElement uses the top of the stack to pick the field the buffered text fills, adds the
 * document to the list when its item closes, then pops. getCEN returns the list being built, so it
 * holds a finished result only after parsing returns.
 */
package org.obvario.pubs.acsmobile.cen.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CENXMLHandler extends DefaultHandler {

	private CENDocument cenDocument;
	private final List<CENDocument> cenList = new ArrayList<CENDocument>();
	
	private final Map<String, Boolean> elements = new HashMap<String, Boolean>();
	
	private static final String LINK = "link";
	private static final String ITEM = "item";
	private static final String PUBDATE = "pubdate";
	private static final String DESCRIPTION = "description";
	private static final String TITLE = "title";
	private static final String GUID = "guid";
	
	private final StringBuilder buf = new StringBuilder();
	private final Stack<String> elementStack = new Stack<String>();
	
	public CENXMLHandler() {
		// set up map for determining which
		// elements need to be recorded
		elements.put(ITEM, true);
		elements.put(PUBDATE, true);
		elements.put(LINK, true);
		elements.put(DESCRIPTION, true);
		elements.put(TITLE, true);
	}
	
	public List<CENDocument> getCEN() {
		return cenList;
	}
	
	@Override
	public void startDocument() throws SAXException {
		cenList.clear();
		buf.setLength(0);
		elementStack.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Lowercasing lets "pubDate" from the feed match PUBDATE; localName is filled because the
		// parser is namespace-aware.
		String element = localName.toLowerCase();
		elementStack.push(element);
		
		if (elements.containsKey(element)) {
			buf.setLength(0);
		}
		
		if (ITEM.equals(element)) {
			cenDocument = new CENDocument();
		} 
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String element = localName.toLowerCase();
		
		// Title, pubdate or link text seen before the first item opens is dropped because
		// cenDocument is still null.
		if (TITLE.equals(elementStack.peek())) {
			if (cenDocument != null) {
				cenDocument.setTitle(buf.toString());
			}
		} else if (PUBDATE.equals(elementStack.peek())) {
			if (cenDocument != null) {
				cenDocument.setPubDate(buf.toString());
			}
		} else if (LINK.equals(elementStack.peek())) {
			if (cenDocument != null) {
				cenDocument.setHtmlUrl(buf.toString());
			}	
		} else if (DESCRIPTION.equals(elementStack.peek())) {
			String description = buf.toString();
			if (description != null) {
				// Cuts the description at the first image paragraph or div, e.g.
				// "Summary<div>more</div>" becomes "Summary"; escaped markup reaches here already
				// decoded by SAX.
				int index = description.indexOf("<p><img");
				if (index >= 0) {
					description = description.substring(0, index);
				}
				index = description.indexOf("<div");
				if (index >= 0) {
					description = description.substring(0, index);
				}			
			}
			if (cenDocument != null) {
				cenDocument.setDescription(description);
			}		
		} else if (ITEM.equals(elementStack.peek())) {
			if (cenDocument != null) {
				cenList.add(cenDocument);
			}
		}
		
		// For well-formed input the closing element is the top of the stack.
		if (element.equals(elementStack.peek())) {
			elementStack.pop();
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several calls per node, so it is appended; the buffer was cleared
		// when the element opened.
		if (elements.containsKey(elementStack.peek())) {
			buf.append(ch, start, length);
		} 
	}
	
	@Override
	public void endDocument() throws SAXException {
	} 
}
