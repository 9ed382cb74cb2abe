/*
 * Turns an XML input stream into a list of CENDocument entries, reporting failures as
 * CENParseException.
 */
package org.obvario.pubs.acsmobile.cen.xml;

import java.io.InputStream;
import java.util.List;

import org.obvario.pubs.acsmobile.cen.CENDocument;

public interface CENXMLParser {
	public List<CENDocument> getCEN(InputStream is) throws CENParseException;
}
