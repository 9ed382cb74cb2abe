/*
 * Contract for turning a stream of journal data into Journal objects.
 */
package org.obvario.pubs.acsmobile.journal;

import java.io.InputStream;
import java.util.List;

import org.obvario.pubs.acsmobile.Journal;

public interface JournalParser {

  public List<Journal> getJournals(InputStream is) throws JournalParseException;
}
