/*
 * ASAPException for service-reported failures, exposing the support id of the ASMException it
 * wraps.
 */
package org.obvario.pubs.acsmobile.asap;

public class ASMASAPException extends ASAPException
{
	public ASMASAPException()
	{
		super();
	}

	public ASMASAPException(String message)
	{
		super(message);
	}

	public ASMASAPException(Throwable t)
	{
		super(t);
	}

	public ASMASAPException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	/**
	 * Assumes the cause is an ASMException, as in ASAPServiceImpl; a missing or different cause
	 * throws instead.
	 */
	public String getAsmSupportId() 
	{
		return ((ASMException)getCause()).getAsmSupportId();
	}

}
