/*
 * Holds one list row's view and its child views, looking each child up by id only on first request
 * and keeping the result in a field so later calls skip the search. It also carries the row's url
 * and title text, whose accessors are synchronized while the view getters and fields are not.
 */
package org.obvario.pubs.acsmobile.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.obvario.pubs.acsmobile.R;

public class ASAPViewWrapper {

	View base;
	TextView textTitle;
	TextView textAuthor;
	TextView textName;
	TextView textAgo;
	TextView textDate;
	ImageView image;
	LinearLayout checkBoxLinearLayout;
	CheckBox check;
	ProgressBar progressBar;
	FrameLayout dateHeader;
	String url;
	String title;

	/**
	 * The base view is fixed here; every getter searches within it.
	 */
	ASAPViewWrapper(View base) {
		this.base = base;
	}

	TextView getTitle() {
		// If findViewById returns null, the field stays null and the search repeats on each call.
		if (textTitle == null) {
			textTitle = (TextView) base.findViewById(R.id.title);
		}
		return textTitle;
	}

	TextView getAuthor() {
		if (textAuthor == null) {
			textAuthor = (TextView) base.findViewById(R.id.author);
		}
		return textAuthor;
	}

	TextView getName() {
		if (textName == null) {
			textName = (TextView) base.findViewById(R.id.name);
		}
		return textName;
	}

	TextView getAgo() {
		if (textAgo == null) {
			textAgo = (TextView) base.findViewById(R.id.ago);
		}
		return textAgo;
	}

	TextView getDate() {
		if (textDate == null) {
			textDate = (TextView) base.findViewById(R.id.date);
		}
		return textDate;
	}

	ImageView getImage() {
		if (image == null) {
			image = (ImageView) base.findViewById(R.id.image);
		}
		return image;
	}

	ProgressBar getProgressbar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) base.findViewById(R.id.pbar);
		}
		return progressBar;
	}

	FrameLayout getDateHeader() {
		if (dateHeader == null) {
			dateHeader = (FrameLayout) base.findViewById(R.id.dateHeader);
		}
		return dateHeader;
	}

	LinearLayout getCheckBoxLinearLayout() {
		if (checkBoxLinearLayout == null) {
			checkBoxLinearLayout = (LinearLayout) base
					.findViewById(R.id.checkBoxLinearLayout);
		}
		return checkBoxLinearLayout;
	}

	CheckBox getCheck() {
		if (check == null) {
			check = (CheckBox) base.findViewById(R.id.check);
		}
		return check;
	}

	/**
	 * Synchronized on this wrapper, so a url written here on one thread is seen by getUrl on
	 * another.
	 */
	public synchronized void setUrl(String url) {
		this.url = url;
	}

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void setTitleText(String title) {
		this.title = title;
	}

	public synchronized String getTitleText() {
		return title;
	}
}
