/*
 * Base checked exception for feed retrieval failures; CENParseException and ASMCENException extend
 * it.
 */
package org.obvario.pubs.acsmobile.cen;

public class CENException extends Exception {
	private static final long serialVersionUID = -8319577447051135160L;

	public CENException() {
	}

	public CENException(String detailMessage) {
		super(detailMessage);
	}

	public CENException(Throwable throwable) {
		super(throwable);
	}

	public CENException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
