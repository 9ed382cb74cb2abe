/*
 * Builds a list of ASAPJournal objects from SAX events, one per article element. startElement
 * pushes each lowercased local name on a stack, starts a new journal at article and clears a
 * shared text buffer at each tracked element. characters appends text only while a tracked name is
 * on top of the stack. endElement copies the buffer into the journal field chosen by that top name
 * and adds the journal to the list when an article ends.
 */
package org.obvario.pubs.acsmobile.asap.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ASAPXMLHandler extends DefaultHandler {

    private static final String TITLE = "title";
    private static final String DATE = "date";
    private static final String DOI = "doi";
    private static final String AUTHORS = "authors";
    private static final String GRAPHIC = "graphic";
    private static final String NAME = "name";
    private static final String CODEN = "coden";
    private static final String ARTICLE = "article";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";

    private ASAPJournal asap;
    private final List<ASAPJournal> asapList = new ArrayList<>();
    /**
     * Tracked element names, used only as a key set. Text is buffered only while one of them is
     * innermost.
     */
    private final Map<String, Boolean> elements = new HashMap<>();
    private final StringBuilder buf = new StringBuilder();
    /**
     * Open element names, lowercased; the top decides whether text is kept and which setter
     * endElement calls.
     */
    private final Stack<String> elementStack = new Stack<>();

    public ASAPXMLHandler() {
        super();
        elements.put(TITLE, true);
        elements.put(DATE, true);
        elements.put(DOI, true);
        elements.put(AUTHORS, true);
        elements.put(GRAPHIC, true);
        elements.put(NAME, true);
        elements.put(CODEN, true);
        elements.put(ARTICLE, true);
    }

    public List<ASAPJournal> getASAP() {
        return asapList;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void startDocument() throws SAXException {
        // Clearing here lets one handler parse several documents, but getASAP returns this same
        // list, so a later parse also empties a list handed out before.
        asapList.clear();
        buf.setLength(0);
        elementStack.clear();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        final String ln = localName.toLowerCase();
        elementStack.push(ln);

        if (elements.containsKey(ln)) {
            // Each tracked element starts with an empty buffer, so a title's text doesn't carry
            // over text from the article or an earlier field.
            buf.setLength(0);
        }

        if (GRAPHIC.equals(ln)) {
            String widthStr = attributes.getValue(WIDTH);
            int width = 0;
            try {
                // A missing attribute gives null, which parseInt rejects with
                // NumberFormatException just like non-numeric text: width="120" yields 120, while
                // a missing or "wide" value yields 0.
                width = Integer.parseInt(widthStr);
            }catch(NumberFormatException e) {
                // keeps the default of 0
            }
            asap.setWidth(width);

            String heightStr = attributes.getValue(HEIGHT);
            int height = 0;
            try {
                height = Integer.parseInt(heightStr);
            }catch(NumberFormatException e) {
                // keeps the default of 0
            }
            asap.setHeight(height);
        }

        if (ARTICLE.equals(ln)) {
            // A new journal replaces any one in progress; it reaches the list only when its
            // article element ends.
            asap = new ASAPJournal();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is kept only if its innermost element is tracked. In <title>A<i>B</i>C</title>, B
        // arrives with "i" on top and is dropped, so the title becomes "AC".
        if (elements.containsKey(elementStack.peek())) {
            buf.append(ch, start, length);
        }
    }

	@Override
    @SuppressWarnings("NullableProblems")
    public void endElement(String uri, String localName, String qName) throws SAXException {
        final String ln = localName.toLowerCase();

        // Dispatch uses the stack top, not the ending name. Each setter acts only inside an
        // article, since asap is null before the first article and after each one ends.
        if (TITLE.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setTitle(buf.toString());
            }

        } else if (DATE.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setDate(buf.toString());
            }

        } else if (DOI.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setDoi(buf.toString());
            }
        } else if (AUTHORS.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setAuthor(buf.toString());
            }
        } else if (GRAPHIC.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setGraphic(buf.toString());
            }

        } else if (NAME.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setName(buf.toString());
            }

        } else if (CODEN.equals(elementStack.peek())) {
            if (asap != null) {
                asap.setCoden(buf.toString());
            }
        } else if (ARTICLE.equals(elementStack.peek())) {
            if (asap != null) {
                asapList.add(asap);
            }
            // Tracked elements outside an article no longer reach the journal just added.
            asap = null;
        }

        if (ln.equals(elementStack.peek())) {
            elementStack.pop();
        }
	}

	@Override
    @SuppressWarnings("NullableProblems")
    public void endDocument() throws SAXException {
    }
}
