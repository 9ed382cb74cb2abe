/*
 * Checked exception for XML parser setup or parse failures; as a CENException subtype it passes
 * through callers that declare CENException.
 */
package org.obvario.pubs.acsmobile.cen.xml;

import org.obvario.pubs.acsmobile.cen.CENException;

public class CENParseException extends CENException {
	private static final long serialVersionUID = 2793372153250497562L;

	public CENParseException() {
	}

	public CENParseException(String detailMessage) {
		super(detailMessage);
	}

	public CENParseException(Throwable throwable) {
		super(throwable);
	}

	public CENParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
