/*
 * Checked exception for failed ASAP fetches; ASAPServiceImpl wraps IOExceptions from the request
 * in it and keeps the cause.
 */
package org.obvario.pubs.acsmobile.asap;

public class ASAPException extends Exception
{
	
	public ASAPException()
	{
		super();
	}
	
	public ASAPException(String message)
	{
		super(message);
	}
	
	public ASAPException(Throwable t)
	{
		super(t);
	}
	
	public ASAPException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
}
