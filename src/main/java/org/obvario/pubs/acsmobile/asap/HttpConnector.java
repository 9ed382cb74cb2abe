/*
 * Fetches URLs as bytes, as a string or as an open HttpConnection; shutdown releases the connector
 * itself.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.IOException;
import java.net.URL;

public interface HttpConnector
{
	public byte[] getContent(URL url) throws IOException;
	public String getContentAsString(URL url) throws IOException;
	public HttpConnection getConnection(URL url) throws IOException; 
	public void shutdown();
}
