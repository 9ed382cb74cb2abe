/*
 * Holds four view references for one news row: the title, the description, the date header frame
 * and the publication date text, each with a getter and setter. Every field starts null and keeps
 * only what the caller sets, so the holder must be filled before a row is bound.
 */
package org.obvario.pubs.acsmobile.activity;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Caches a news row's child views on the row's tag, so a recycled row skips findViewById.
 */
public class CENViewHolder {
	private TextView title;
	private TextView description;
	private FrameLayout dateHeader;
	private TextView pubdate;

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public TextView getDescription() {
		return description;
	}

	public void setDescription(TextView description) {
		this.description = description;
	}

	public FrameLayout getDateHeader() {
		return dateHeader;
	}

	public void setDateHeader(FrameLayout dateHeader) {
		this.dateHeader = dateHeader;
	}

	public TextView getPubdate() {
		return pubdate;
	}

	public void setPubdate(TextView pubdate) {
		this.pubdate = pubdate;
	}
}
