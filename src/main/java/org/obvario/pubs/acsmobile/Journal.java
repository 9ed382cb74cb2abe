/*
 * Holds one journal's coden, full name, abbreviated name and followed flag through plain getters
 * and setters, with the flag false until set.
 */
package org.obvario.pubs.acsmobile;

/**
 * A journal a reader can follow, keyed by its coden.
 */
public class Journal {
	private String coden;
	private String name;
	private String abbreviatedName;
	private boolean subscribed = false;

	public String getCoden() {
		return coden;
	}

	public void setCoden(String coden) {
		this.coden = coden;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbbreviatedName() {
		return abbreviatedName;
	}

	public void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Joins coden and abbreviated name with one space, e.g. coden "jacsat" and abbreviated name
	 * "J. Obv. Chem. Soc." give "jacsat J. Obv. Chem. Soc."; an unset field prints as "null".
	 */
	public String toString() {
		return coden + " " + abbreviatedName;
	}
}
