/*
 * Wraps an HttpClient response stream together with its HttpGet so that abort cancels the
 * underlying request; close leaves both the stream and the request untouched.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

public class ThreadSafeHttpConnection extends HttpConnection {

	private HttpGet httpGet;
	
	public ThreadSafeHttpConnection(InputStream in, String contentType, long length, HttpGet httpGet) {
		super(in, contentType, length);
		this.httpGet = httpGet;
	}
	
	@Override
	public void abort() {
		httpGet.abort();
	}

	@Override
	public void close() {
		// a no-op for thread safe connections
	}

}
