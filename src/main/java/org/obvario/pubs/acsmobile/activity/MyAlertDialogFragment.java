/*
 * newInstance stores the title and message in the fragment's arguments bundle, and onCreateDialog
 * reads them back under the same keys, so a fragment re-created from its arguments shows the same
 * text.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * An alert with a title, a message and an OK button that closes it.
 */
public class MyAlertDialogFragment extends DialogFragment {

	public static MyAlertDialogFragment newInstance(String title, String message) {
		MyAlertDialogFragment fragment = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has a null listener because an AlertDialog button dismisses the dialog
		// after its click.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setNeutralButton("OK", null)
				.create();
	}
}
