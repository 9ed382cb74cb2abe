/*
 * Journal failure that wraps an ASMException and exposes its support id.
 */
package org.obvario.pubs.acsmobile.journal;

import org.obvario.pubs.acsmobile.asap.ASMException;

public class ASMJournalException extends JournalException {

  private static final long serialVersionUID = 573902620729144082L;

  public ASMJournalException() {
  }


  public ASMJournalException(String message) {
    super(message);
  }


  public ASMJournalException(Throwable cause) {
    super(cause);
  }


  public ASMJournalException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Casts the cause, so the cause must be an ASMException, as JournalServiceImpl passes.
   */
  public String getAsmSupportId() {
    return ((ASMException)getCause()).getAsmSupportId();
  }
}
