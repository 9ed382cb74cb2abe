/*
 * Holds a response stream with its length, content type and status code, and leaves subclasses to
 * define how close and abort release the connection. The constructors chain, each adding one
 * field, so a field not passed stays null or zero.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.InputStream;

public abstract class HttpConnection
{
	private InputStream inputStream;
	private String contentType;
	private int statusCode;
	private long length;
	
	public HttpConnection(InputStream inputStream, long length)
	{
		this.inputStream = inputStream;
		this.length = length;
	}
	
	public HttpConnection(InputStream inputStream, String contentType, long length)
	{
		this(inputStream, length);
		this.contentType = contentType;
	}
	
	public HttpConnection(InputStream inputStream, int statusCode, String contentType, long length)
	{
		this(inputStream, contentType, length);
		this.statusCode = statusCode;
	}
	
	public InputStream getInputStream()
	{
		return inputStream;
	}
	
	public long getLength()
	{
		return length;
	}
	
	public String getContentType()
	{
		return contentType;
	}
		
	public int getStatusCode()
	{
		return statusCode;
	}
		
	public abstract void close();
	public abstract void abort();
}
