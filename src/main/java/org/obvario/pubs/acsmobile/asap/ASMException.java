/*
 * IOException that also carries a support id, which ASMASAPException later reads back through
 * getAsmSupportId.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.IOException;

public class ASMException extends IOException
{
	private String asmSupportId;
	public ASMException(String message, String asmSupportId)
	{
		super(message);
		this.asmSupportId = asmSupportId;
	}
	
	public String getAsmSupportId() 
	{
		return asmSupportId;
	}

}
