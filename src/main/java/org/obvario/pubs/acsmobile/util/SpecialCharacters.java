package org.obvario.pubs.acsmobile.util;

public class SpecialCharacters {
	public static final String COPYRIGHT = "\u00A9";
}
