/*
 * Parses a feed stream with a SAX parser created once per instance and a fresh CENXMLHandler per
 * call, returning the handler's list of documents. The factory is namespace-aware so the handler
 * receives local names. Each call disables external entity resolution on its reader before
 * parsing, and setup and parse failures surface as CENParseException. Once parsing starts, the
 * input stream is closed whether getCEN returns or throws.
 */
package org.obvario.pubs.acsmobile.cen.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXCENXMLParser implements CENXMLParser {
	private final SAXParserFactory factory = SAXParserFactory.newInstance();
	private final SAXParser saxParser;
	
	public SAXCENXMLParser() throws CENParseException {
		try {
			factory.setNamespaceAware(true);
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new CENParseException("Error initializing SAX XML parser", e);
		} catch (SAXException e) {
			throw new CENParseException("Error initializing SAX XML parser", e);
		}
	}
	
	@Override
	public List<CENDocument> getCEN(InputStream is) throws CENParseException {
		if (is == null) {
			throw new CENParseException("InputStream cannot not be null");
		}
		try {
			XMLReader reader = saxParser.getXMLReader();
			disableExternalEntities(reader);
			// A new handler per call keeps results from earlier parses out of the returned list.
			CENXMLHandler handler = new CENXMLHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(is));
			return handler.getCEN();
		} catch (SAXException e) {
			throw new CENParseException("Error parsing xml document", e);
		} catch (IOException e) {
			throw new CENParseException("Error parsing xml document", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	// keeps the remote feed from resolving external entities
	private static void disableExternalEntities(XMLReader reader) {
		// Each feature is set in its own try, so a parser rejecting one still gets the other
		// disabled.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
		try {
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
	}
}
