package org.obvario.pubs.acsmobile.cen;

import org.obvario.pubs.acsmobile.asap.ASMException;

/**
 * Wraps an ASMException raised while fetching the CEN feed.
 */
public class ASMCENException extends CENException {
	private static final long serialVersionUID = -8319577447051135160L;

	public ASMCENException() {
	}

	public ASMCENException(String detailMessage) {
		super(detailMessage);
	}

	public ASMCENException(Throwable throwable) {
		super(throwable);
	}

	public ASMCENException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * Gets the support id of the {@link ASMException} that caused
	 * this exception.
	 * 
	 * @return the support id
	 */
	public String getAsmSupportId() {
		// Expects the cause to be an ASMException, as CENServiceImpl supplies. Any other cause
		// fails the cast.
		return ((ASMException) getCause()).getAsmSupportId();
	}
}
