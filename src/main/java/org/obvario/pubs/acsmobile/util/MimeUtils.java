/*
 * Reduces a Content-Type header value to its bare type by dropping parameters after the first
 * semicolon, e.g. "application/pdf; charset=x" gives "application/pdf".
 */
package org.obvario.pubs.acsmobile.util;

import java.util.StringTokenizer;

public class MimeUtils {
    public static final String CONTENT_TYPE_PDF = "application/pdf";

    public static String getMimeType(String contentType) {
        if (contentType == null)
            return null;
        
        StringTokenizer st = new StringTokenizer(contentType, ";");
        String type = null;
        // An empty string or a lone ";" yields no token, so null is returned.
        if (st.hasMoreTokens()) {
            type = st.nextToken();
            if (type != null)
                type = type.trim();
        }
        return type;
    }
}
