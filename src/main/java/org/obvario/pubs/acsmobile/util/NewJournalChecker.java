/*
 * Compares two journal lists by coden, ignoring case. Journals found only remotely are new, and
 * journals found only locally are deleted. The constructor builds both lookup maps once, so the
 * compute methods can be called in any order. Each returns a read-only list in map insertion
 * order.
 */
package org.obvario.pubs.acsmobile.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvario.pubs.acsmobile.Journal;

public class NewJournalChecker {
	private final Map<String, Journal> localJournalMap;
	private final Map<String, Journal> remoteJournalMap;
	
	public NewJournalChecker(List<Journal> localJournals, List<Journal> remoteJournals) {
		if (localJournals == null)
			throw new NullPointerException("localJournals may not be null");
		
		if (remoteJournals == null)
			throw new NullPointerException("remoteJournals may not be null");
		
		this.localJournalMap = new LinkedHashMap<String, Journal>(localJournals.size());
		this.remoteJournalMap = new LinkedHashMap<String, Journal>(remoteJournals.size());
		
		// Codens are lower-cased to form keys. A later journal with the same coden replaces the
		// value but keeps the first one's position.
		for (Journal j : localJournals) {
			// Skip journals without a coden
			if (j.getCoden() != null && j.getCoden().length() > 0)
				this.localJournalMap.put(j.getCoden().toLowerCase(), j);
		}

		for (Journal j : remoteJournals){
			// Skip journals without a coden
			if (j.getCoden() != null && j.getCoden().length() > 0)
				this.remoteJournalMap.put(j.getCoden().toLowerCase(), j);
		}
	}
	
	public List<Journal> computeDeletedJournalList() {
		List<Journal> deletedJournalList = new ArrayList<Journal>();
		
		// E.g. local codens {jacs, abc} and remote {JACS, def} give deleted [abc] and new [def].
		for (String key : localJournalMap.keySet()) {
			if (!remoteJournalMap.containsKey(key))
				deletedJournalList.add(localJournalMap.get(key));
		}
		
		return Collections.unmodifiableList(deletedJournalList);
	}
	
	public List<Journal> computeNewJournalList() {
		List<Journal> newJournalList = new ArrayList<Journal>();
		
		for (String key : remoteJournalMap.keySet()) {
			if (!localJournalMap.containsKey(key))
				newJournalList.add(remoteJournalMap.get(key));
		}
		
		return Collections.unmodifiableList(newJournalList);
	}
}
