/*
 * Checked exception thrown when journal text can't be read or a line breaks the
 * coden|name|abbreviated name format.
 */
package org.obvario.pubs.acsmobile.journal;

public class JournalParseException extends JournalException {

  private static final long serialVersionUID = -3238382666609262436L;

  public JournalParseException() {
  }


  public JournalParseException(String message) {
    super(message);
  }


  public JournalParseException(Throwable cause) {
    super(cause);
  }


  public JournalParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
