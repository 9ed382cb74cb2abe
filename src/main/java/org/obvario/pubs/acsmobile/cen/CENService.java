/*
 * Contract for fetching the feed's documents, failing with CENException.
 */
package org.obvario.pubs.acsmobile.cen;

import java.util.List;

public interface CENService {
	public List<CENDocument> getCEN() throws CENException;
}
