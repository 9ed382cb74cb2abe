/*
 * Checked base exception for journal loading failures. JournalServiceImpl throws it for I/O
 * errors, and the other journal exceptions extend it.
 */
package org.obvario.pubs.acsmobile.journal;

public class JournalException extends Exception {

  private static final long serialVersionUID = 573902620729144082L;

  public JournalException() {
  }


  public JournalException(String message) {
    super(message);
  }


  public JournalException(Throwable cause) {
    super(cause);
  }


  public JournalException(String message, Throwable cause) {
    super(message, cause);
  }
}
