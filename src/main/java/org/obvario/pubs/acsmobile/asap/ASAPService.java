/*
 * Fetches ASAP journal entries for a set of codens, optionally over a range of hours ago.
 */
package org.obvario.pubs.acsmobile.asap;

import java.util.List;
import java.util.Set;

public interface ASAPService
{
	public List<ASAPJournal> getASAP(Set<String> codenSet) throws ASAPException;
	public List<ASAPJournal> getASAP(Set<String> codenSet, int fromHoursAgo, int toHoursAgo) throws ASAPException;
}
