/*
 * IOException subtype both connectors throw on HTTP 403, so callers can tell denied access apart
 * from other I/O failures.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.IOException;

public class ResourceForbiddenException extends IOException {
	private static final long serialVersionUID = -7270305804199678211L;

	public ResourceForbiddenException() {
		super();
	}
	
	public ResourceForbiddenException(String detailMessage) {
		super(detailMessage);
	}
}
