/*
 * Caches the three views of one journal row; FollowingJournalsAdapter.getView stores it as the
 * row's tag so that recycled rows skip findViewById.
 */
package org.obvario.pubs.acsmobile.activity;

import android.widget.CheckBox;
import android.widget.TextView;

public class JournalViewHolder {
	private TextView abbreviatedName;
	private TextView name;
	private CheckBox subscribed;

	public TextView getAbbreviatedName() {
		return abbreviatedName;
	}

	public void setAbbreviatedName(TextView abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}

	public TextView getName() {
		return name;
	}

	public void setName(TextView name) {
		this.name = name;
	}

	public CheckBox getSubscribed() {
		return subscribed;
	}

	public void setSubscribed(CheckBox subscribed) {
		this.subscribed = subscribed;
	}
}
