/*
 * Pairs a journal's coden and abbreviated name with a timestamp in epoch milliseconds (by default
 * the construction time) and tells whether a given span has passed since that timestamp.
 */
package org.obvario.pubs.acsmobile.activity;

import java.util.Date;

public class JournalFilter {
	private String coden = "";
	private String abbreviatedName = "";
	private long milliSeconds = 0;
	
	public JournalFilter(String coden, String abbreviatedName) {
		this.coden = coden;
		this.abbreviatedName = abbreviatedName;
		this.milliSeconds = new Date().getTime();
	}
	
	public JournalFilter(String coden, String abbreviatedName, long milliSeconds) {
		this.coden = coden;
		this.abbreviatedName = abbreviatedName;
		this.milliSeconds = milliSeconds;
	}	
	
	public String getCoden() {
		return coden;
	}
	public void setCoden(String coden) {
		this.coden = coden;
	}
	public String getAbbreviatedName() {
		return abbreviatedName;
	}
	public void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}
	public long getMilliSeconds() {
		return milliSeconds;
	}
	public void setMilliSeconds(long milliSeconds) {
		this.milliSeconds = milliSeconds;
	}
	
	/**
	 * Reaching the span exactly counts as elapsed: with a stamp of 1000 and a current time of
	 * 6000, hasElapsed(5000) is true and hasElapsed(5001) is false.
	 */
	public boolean hasElapsed(long milliSeconds) {
		long startTime = new Date().getTime();
		
		if((startTime - this.milliSeconds) >= milliSeconds) {
			return true;
		}
		
		return false;
	}
	
	public String getDate() {
	    return null;
	}
}
