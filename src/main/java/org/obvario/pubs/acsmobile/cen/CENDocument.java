/*
 * Holds one news item's title, publication date text, page URL and description as plain strings.
 * getHeaderDate derives a date heading from the publication date through
 * DateTimeUtils.convertCENDate.
 */
package org.obvario.pubs.acsmobile.cen;

import org.obvario.pubs.acsmobile.util.DateFormatException;
import org.obvario.pubs.acsmobile.util.DateTimeUtils;

/**
 * One news item of the RSS feed.
 */
public class CENDocument {
	private String title;
	private String pubDate;
	private String htmlUrl;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The date heading for the item, or "" when pubDate can't be read.
	 */
	public String getHeaderDate() {
		try {
			// Only DateFormatException is caught, so only that case falls back to an empty
			// heading; any other exception from convertCENDate reaches the caller.
			return DateTimeUtils.convertCENDate(pubDate);
		} catch (DateFormatException e) {
			return "";
		}
	}
}
