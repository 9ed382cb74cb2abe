/*
 * Checked IOException subtype thrown by DateTimeUtils.convertCENDate, with a message naming the
 * rejected date and the reason.
 */
package org.obvario.pubs.acsmobile.util;

import java.io.IOException;

public class DateFormatException extends IOException {

	private static final long serialVersionUID = -6388833661269124513L;

	public DateFormatException() {
		super();
	}

	public DateFormatException(String detailMessage) {
		super(detailMessage);
	}

}
