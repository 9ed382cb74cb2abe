/*
 * Checked IOException subtype with an optional message; the no-argument form leaves the message
 * null.
 */
package org.obvario.pubs.acsmobile.util;

import java.io.IOException;

public class ExternalStorageException extends IOException {

	private static final long serialVersionUID = -6388833661269124513L;

	public ExternalStorageException() {
	}

	public ExternalStorageException(String detailMessage) {
		super(detailMessage);
	}

}
