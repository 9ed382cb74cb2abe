/*
 * Contract for fetching the journal list from a URL, with failures reported as JournalException.
 */
package org.obvario.pubs.acsmobile.journal;

import java.net.URL;
import java.util.List;

import org.obvario.pubs.acsmobile.Journal;

public interface JournalService {

  public List<Journal> getJournals(URL url) throws JournalException;
}
