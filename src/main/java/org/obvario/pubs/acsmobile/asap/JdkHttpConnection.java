/*
 * HttpConnection backed by an optional HttpURLConnection; close disconnects it, and abort also
 * closes the input stream first.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.obvario.pubs.acsmobile.util.IOUtils;

public class JdkHttpConnection extends HttpConnection
{
	HttpURLConnection httpConn;

	public JdkHttpConnection(InputStream inputStream, long length)
	{
		super(inputStream, length);
	}

	public JdkHttpConnection(InputStream inputStream, String contentType, long length)
	{
		super(inputStream, contentType, length);
	}	
	
	public JdkHttpConnection(InputStream inputStream, int statusCode, String contentType, long length)
	{
		super(inputStream, statusCode, contentType, length);
	}
	
	public JdkHttpConnection(HttpURLConnection httpConn, InputStream inputStream, int statusCode, String contentType, long length)
	{
		super(inputStream, statusCode, contentType, length);
		this.httpConn = httpConn;
	}
	
	/**
	 * Does nothing for instances built by the first three constructors, which set no
	 * HttpURLConnection.
	 */
	@Override
	public void close()
	{
		if (httpConn != null)
		{
			httpConn.disconnect();
		}
	}

	/**
	 * Closes the stream quietly before calling close, so the stream is released even when no
	 * HttpURLConnection is held.
	 */
	@Override
	public void abort()
	{
		IOUtils.closeQuietly(getInputStream());
        close();
	}

}
