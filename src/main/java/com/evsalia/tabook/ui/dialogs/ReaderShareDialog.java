package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.Publication;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

/**
 * Dialog listing the ways to share what the reader shows. Its one option sends the publication's
 * title, issue name and current page by e-mail, through the system's chooser. They come from the
 * control set with setReaderViewControl, or from the reader's view when the system recreated it.
 */
public class ReaderShareDialog extends DialogFragment {

	private ReaderViewControl mReaderViewControl;

	public void setReaderViewControl(ReaderViewControl readerViewControl) {
		mReaderViewControl = readerViewControl;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated by the system (after a rotation) without the setter: the reader's view is taken.
		if (mReaderViewControl == null)
			mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);

		// The array order defines the list positions and must match the switch cases below.
		final String[] stringArray = {
				getString(R.string.reader_share_options_dialog_email)
		};

		ArrayAdapter<String> shareAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.reader_share_options_dialog_list_item, android.R.id.text1,
				stringArray);

		AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(getActivity());
		shareDialogBuilder.setTitle(R.string.reader_share_options_dialog_title);
		// Choosing an option dismisses the dialog.
		shareDialogBuilder.setAdapter(shareAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0:
					shareByEmail();
					break;
				default:
					break;
				}
			}
		});
		shareDialogBuilder.setNegativeButton(android.R.string.cancel, null);

		return shareDialogBuilder.create();
	}

	private void shareByEmail() {
		Publication publication = mReaderViewControl.getPublication(false);
		String name = publication.getTitle_name() + " - " + publication.getIssue_name();
		String pageString = getString(R.string.reader_bookmarks_dialog_page) + " " + publication.getCurrentPage();
		Log.d(getClass().getSimpleName(), "shareByEmail - " + name + ", " + pageString);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, name);
		emailIntent.putExtra(Intent.EXTRA_TEXT, name + "\n" + pageString);

		startActivity(Intent.createChooser(emailIntent, getString(R.string.reader_share_options_dialog_email)));
	}
}
