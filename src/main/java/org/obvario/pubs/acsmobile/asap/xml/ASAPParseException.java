/*
 * Signals failures in setting up or running ASAP XML parsing, as an ASAPException; each
 * constructor hands its message and cause unchanged to the superclass.
 */
package org.obvario.pubs.acsmobile.asap.xml;

import org.obvario.pubs.acsmobile.asap.ASAPException;

public class ASAPParseException extends ASAPException {

    private static final long serialVersionUID = -2073871848711310376L;

    public ASAPParseException() {
        super();
    }

    public ASAPParseException(String message) {
        super(message);
    }

    public ASAPParseException(Throwable cause) {
        super(cause);
    }

    public ASAPParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
