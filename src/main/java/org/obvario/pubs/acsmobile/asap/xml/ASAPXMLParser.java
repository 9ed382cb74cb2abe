/*
 * Turns an XML input stream into ASAPJournal entries, or throws ASAPParseException.
 */
package org.obvario.pubs.acsmobile.asap.xml;

import java.io.InputStream;
import java.util.List;

import org.obvario.pubs.acsmobile.asap.ASAPJournal;

public interface ASAPXMLParser {
    public List<ASAPJournal> getASAP(InputStream is) throws ASAPParseException;
}
