/*
 * Shows a title-less dialog with an optional logo, a title, a message and an OK button that
 * dismisses it. newInstance packs the values into the fragment arguments, onCreate reads them back
 * into fields, and onViewCreated copies them onto the inflated layout. Keeping them in the
 * arguments lets a recreated fragment rebuild the same content.
 */
package com.jaldatec.game.sdk.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldatec.game.sdk.R;
import com.jaldatec.game.sdk.utils.LanguageUtils;

public class DialogDarkenFragment extends DialogFragment {
	private static final String ARGS_LOGO_RESOURCE_ID = "logo_resource_id";
	private static final String ARGS_TITLE = "title";
	private static final String ARGS_MESSAGE = "message";

	private int logoResourceId;
	private String title;
	private String message;

	public static DialogDarkenFragment newInstance(int logoResourceId, String title, String message) {
		DialogDarkenFragment fragment = new DialogDarkenFragment();

		Bundle args = new Bundle();
		args.putInt(ARGS_LOGO_RESOURCE_ID, logoResourceId);
		args.putString(ARGS_TITLE, title);
		args.putString(ARGS_MESSAGE, message);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_darken, container, false);
		// The inflated layout is passed through LanguageUtils before it becomes the dialog's
		// content.
		return LanguageUtils.supportBurmese(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If there are no arguments, the logo id is 0 and both texts are null.
		logoResourceId = getArguments() != null ? getArguments().getInt(ARGS_LOGO_RESOURCE_ID, 0) : 0;
		title = getArguments() == null ? null : getArguments().getString(ARGS_TITLE);
		message = getArguments() != null ? getArguments().getString(ARGS_MESSAGE) : null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView logo = (ImageView) view.findViewById(R.id.dialog_logo);
		// These locals shadow the title and message fields, which is why this.title and
		// this.message are used below.
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		final Button ok = (Button) view.findViewById(R.id.dialog_ok);

		// An id of 0 or less leaves the layout's own image in place.
		if (logoResourceId > 0) {
			logo.setImageResource(logoResourceId);
		}

		title.setText(this.title);
		message.setText(this.message);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogDarkenFragment.this.dismiss();

			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// requestFeature must run before the dialog gets its content. That happens later, when the
		// fragment attaches the view from onCreateView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
