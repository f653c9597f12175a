/*
 * Shows an error title and message in a custom layout with one button that closes it. newInstance
 * puts both strings into the fragment's arguments, and onCreateDialog reads them back by the same
 * keys and fills the two text views.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsalia.tabook.R;

public class GenericErrorDialog extends DialogFragment {

	private String mErrorTitle;
	private String mErrorMessage;

	/**
	 * The strings go into the arguments bundle and not into fields, because onCreateDialog reads
	 * them from there. The keys used here must match those read below.
	 */
	public static GenericErrorDialog newInstance(String title,String message) {
		GenericErrorDialog dialog = new GenericErrorDialog();
		Bundle args = new Bundle();
		args.putString("errorMessage",message);
		args.putString("errorTitle",title);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// If a key was never set, getString returns null and the text view is left empty.
		mErrorMessage = getArguments().getString("errorMessage");
		mErrorTitle = getArguments().getString("errorTitle");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.generic_error_dialog, null);
		// Inflate and set the layout for the dialog
		builder.setView(view);


		TextView errorTitle = (TextView)view.findViewById(R.id.generic_error_title_textview);
		errorTitle.setText(mErrorTitle);
		TextView errorText = (TextView)view.findViewById(R.id.generic_error_textview);
		errorText.setText(mErrorMessage);

		final Dialog dialog = builder.create();
		
		// The button's only action is to dismiss the dialog.
		Button okButton = (Button) view.findViewById(R.id.reader_generic_error_dialog_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		return dialog;
	}
}
