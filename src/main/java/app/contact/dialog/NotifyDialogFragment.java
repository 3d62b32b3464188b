/*
 * Shows a notify_dialog layout whose message comes from the "text" argument and whose dialog
 * title, when there is a dialog, comes from "title". The close button dismisses the fragment. With
 * no arguments the layout is returned without text and the close button gets no listener.
 */
package app.contact.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarotec.android.R;

public class NotifyDialogFragment extends BaseDialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.notify_dialog, container, false);
		Bundle bundle = getArguments();

		if (bundle == null)
			return view;

		String title = bundle.getString("title");

		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setTitle(title);
		}

		String text = bundle.getString("text");

		TextView textView = (TextView) view.findViewById(R.id.notifytext);
		textView.setText(text);
		Button closeButton = (Button)view.findViewById(R.id.notifyclose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NotifyDialogFragment.this.dismiss();
			}
		});


		return view;
	}

}
