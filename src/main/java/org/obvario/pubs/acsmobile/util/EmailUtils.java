/*
 * Formats one ASAP article as a plain-text email block.
 */
package org.obvario.pubs.acsmobile.util;

import java.util.Calendar;

import org.obvario.pubs.acsmobile.asap.ASAPJournal;

public class EmailUtils {
	
	public static String createASAPEmailEntry(ASAPJournal journal){
	    StringBuilder sb = new StringBuilder();
	    sb.append(journal.getTitle()).append('\n');
	    sb.append(journal.getAuthor()).append('\n');
	    sb.append(journal.getName()).append(", Article ASAP").append('\n');
	    sb.append("DOI: ").append(journal.getDoi()).append('\n');
	    sb.append("Publication Date (Web): ").append(journal.getHeaderDate()).append('\n');
	    Calendar c = Calendar.getInstance();
	    // The year comes from the device clock at call time, not from the article.
	    sb.append("Copyright \u00a9 ").append(c.get(Calendar.YEAR)).append(", American Chemical Society").append('\n');
	    // Two newlines end the block, so concatenated entries are separated by a blank line.
	    sb.append(journal.getPubsAbstractUrl()).append('\n').append('\n');
	    return sb.toString();
	}

}
