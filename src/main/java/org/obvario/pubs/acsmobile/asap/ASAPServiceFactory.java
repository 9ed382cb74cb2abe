/*
 * Assembles an ASAPServiceImpl from a new SAXASAPXMLParser, the shared connector from
 * HttpConnectorFactory and a QueryGenerator for the given base URL; each call builds a separate
 * service.
 */
package org.obvario.pubs.acsmobile.asap;

import org.obvario.pubs.acsmobile.asap.xml.ASAPXMLParser;
import org.obvario.pubs.acsmobile.asap.xml.SAXASAPXMLParser;

public class ASAPServiceFactory
{
	public static ASAPService getASAPService(String baseUrl) throws ASAPException
	{
		ASAPXMLParser parser = new SAXASAPXMLParser();
		HttpConnector httpConnector = HttpConnectorFactory.getHttpConnector();
		QueryGenerator queryGenerator = new QueryGenerator(baseUrl);

		return new ASAPServiceImpl(httpConnector, queryGenerator, parser);
	}
}
