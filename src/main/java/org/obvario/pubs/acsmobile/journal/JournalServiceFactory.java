/*
 * Wires a JournalServiceImpl to a JdkHttpConnector and a JournalTextParser. Each call builds new
 * instances.
 */
package org.obvario.pubs.acsmobile.journal;

import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.JdkHttpConnector;

public class JournalServiceFactory {

  public static JournalService getJournalService() {
    HttpConnector httpConnector = new JdkHttpConnector();
    JournalParser journalParser = new JournalTextParser();
    return new JournalServiceImpl(httpConnector, journalParser);
  }
}
