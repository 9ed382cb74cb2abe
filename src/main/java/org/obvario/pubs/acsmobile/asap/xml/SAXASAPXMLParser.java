/*
 * Parses ASAP XML with a namespace-aware SAX parser, built once per instance. Each getASAP call
 * takes an XMLReader from that parser, switches off external entity loading where supported, and
 * feeds the stream to a new ASAPXMLHandler. It then returns that handler's journal list. SAX and
 * I/O errors come back as ASAPParseException, and the stream is closed in every case.
 */
package org.obvario.pubs.acsmobile.asap.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXASAPXMLParser implements ASAPXMLParser {

    private final SAXParserFactory factory = SAXParserFactory.newInstance();
    private final SAXParser saxParser;

    public SAXASAPXMLParser() throws ASAPParseException {
        try {
            // Namespace awareness makes SAX fill in localName, which the handler matches on.
            factory.setNamespaceAware(true);
            saxParser = factory.newSAXParser();

        } catch (ParserConfigurationException e) {
            throw new ASAPParseException("Error initializing SAX XML parser", e);
        } catch (SAXException e) {
            throw new ASAPParseException("Error initializing SAX XML parser", e);
        }
    }

	@Override
	public List<ASAPJournal> getASAP(InputStream is) throws ASAPParseException {

        if (is == null) {
            throw new ASAPParseException("InputStream cannot not be null");
        }

        try {
            final XMLReader xr = saxParser.getXMLReader();
            // With these features off, the reader doesn't fetch files or URLs that the document's
            // entities name.
            disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
            disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
            // Each call gets its own handler, so journals from one stream never mix with
            // another's.
            final ASAPXMLHandler handler = new ASAPXMLHandler();

            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));

            return handler.getASAP();

        } catch (SAXException e) {
            throw new ASAPParseException("Error parsing xml document", e);
        } catch (IOException e) {
            throw new ASAPParseException("Error parsing xml document", e);
        } finally {
            // The stream is closed on success and on failure, so callers can't reuse it
            // afterwards.
            IOUtils.closeQuietly(is);
        }
	}

    // Turns a reader feature off where the parser supports it.
    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException e) {
            // the parser doesn't support this feature
        }
    }
}
