/*
 * Builds a CENServiceImpl for the given URL from a new SAX feed parser and a connector from
 * HttpConnectorFactory; parser setup failures surface as CENParseException.
 */
package org.obvario.pubs.acsmobile.cen;

import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.cen.xml.SAXCENXMLParser;

public class CENServiceFactory {
	public static CENService getCENService(String url) throws CENException {
		SAXCENXMLParser parser = new SAXCENXMLParser();
		HttpConnector httpConnector = HttpConnectorFactory.getHttpConnector();
		return new CENServiceImpl(httpConnector, url, parser);
	}
}
