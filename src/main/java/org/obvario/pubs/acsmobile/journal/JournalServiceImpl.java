/*
 * Fetches journals by opening a connection through the injected HttpConnector. It hands the
 * connection's input stream to the injected JournalParser and returns the parsed list.
 */
package org.obvario.pubs.acsmobile.journal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.asap.ASMException;
import org.obvario.pubs.acsmobile.asap.HttpConnection;
import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.util.IOUtils;

public class JournalServiceImpl implements JournalService {
  
  private HttpConnector httpConnector;
  private JournalParser journalParser;
  
  /**
   * Sole Constructor.
   */
  public JournalServiceImpl(HttpConnector theHttpConnector, JournalParser theJournalParser) {
    httpConnector = theHttpConnector;
    journalParser = theJournalParser;
    
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Journal> getJournals(URL url) throws JournalException {
    InputStream is = null;
    HttpConnection connection=null;
    List<Journal> journals = null;
    
    try {
      connection = httpConnector.getConnection(url);
      is = connection.getInputStream();
      journals = journalParser.getJournals(is);
    } catch (ASMException e) {
      throw new ASMJournalException(e);
    } catch (IOException e) {
      throw new JournalException("Error getting Journals", e);
    } finally {
      // Runs on success and on failure. The stream and connection are still null if getConnection
      // or getInputStream failed first.
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(connection);
    }
    
    return journals;
  }}
