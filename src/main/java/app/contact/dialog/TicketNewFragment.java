/*
 * Collects a new support ticket: a topic chosen from the cached topic list, a subject and a
 * message body. onCreateView must run first, since it fills the spinner from
 * SettingsStore.userInfo.support_tlist.topics and creates the fields and the progress dialog that
 * submitTicket uses. Both the send button and the send menu item call submitTicket, which checks
 * the lengths, marks the cached ticket list stale and posts the ticket through
 * BraroTecAPI.support. The reply reaches onTicketSubmitted, which closes the activity on success.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import app.session.SettingsStore;
import app.util.DialogUtils;

public class TicketNewFragment extends BaseFragment {
	public static final String TAG = "TicketNewFragment";
	public static final String TABNAME = "Submit A Ticket";
	public EditText bodyField = null;
	public EditText subjectField = null;
	public Spinner topicSpinner = null;
	public ProgressDialog progressDialog = null;	

	public BraroTecAPI.ResponseCallback responseListener = new BraroTecAPI.ResponseCallback() {
		@Override
		public void onResponse(BraroTecAPI.Response response) {
			onTicketSubmitted(response);
		}
	};
	
	/**
	 * A null reply only dismisses the dialog and keeps the form open. CONNFAIL shows the
	 * connection error, and any other result finishes the activity.
	 */
	public void onTicketSubmitted(BraroTecAPI.Response response) {
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(response == null) {
			return;
		}
		
		if(response.result.equals("CONNFAIL")) {
			DialogUtils.showConnectionError(getActivity());
			return;
		}
		
		getActivity().finish();
	}
	
	public void submitTicket() {
		// Lengths are measured after trimming, so "  Help  " counts as 4 characters and is
		// rejected. The subject needs at least 5 characters and the body at least 10.
		String body = bodyField.getText().toString().trim();
		String subject = subjectField.getText().toString().trim();
		
		if(subject.length() < 5) {
			Toast.makeText(getActivity(), "Subject too short", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(body.length() < 10) {
			Toast.makeText(getActivity(), "Message too short", Toast.LENGTH_LONG).show();
			return;
		}
		
		// TicketListFragment's fetchTickets compares the current time against this stamp, so a
		// zero stamp makes it request the list again once the clock is past 300000 ms.
		SettingsStore.userInfo.support_tlist.localFetchTime = 0;	// Mark for refresh
		progressDialog.show();
		// The spinner position indexes the same topics array that TopicAdapter shows, so position
		// 2 sends the id of topics[2].
		int topicIdx = topicSpinner.getSelectedItemPosition();
		BraroTecAPI.getInstance().support(0, SettingsStore.userInfo.support_tlist.topics[topicIdx].id, subject, body, 1, responseListener);
	}
	
	/**
	 * Shows each TicketTopic by its topic field, in opaque black, instead of the toString text
	 * that ArrayAdapter uses by default. This applies to both the closed spinner and its dropdown.
	 */
	public class TopicAdapter extends ArrayAdapter<BraroTecAPI.TicketTopic> {
		public Context context;
		public BraroTecAPI.TicketTopic[] topics;
		
		public TopicAdapter(Context context, int textViewResourceId, BraroTecAPI.TicketTopic[] topics) {
			super(context, textViewResourceId, topics);
			this.context = context;
			this.topics = topics;
		}
		
		@Override
		public int getCount() {
			return topics.length;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView label = (TextView) super.getDropDownView(position, convertView, parent);
			label.setTextColor(0xFF000000);
			label.setText(topics[position].topic);
			return label;
		}
		
		@Override
		public BraroTecAPI.TicketTopic getItem(int position) {
			return topics[position];
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, so they stay stable only while the topics array keeps
			// its order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView label = (TextView) super.getView(position, convertView, parent);
			label.setTextColor(0xFF000000);
			label.setText(topics[position].topic);
			return label;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Reuses the ticket detail menu and hides its lock and reply items, leaving the send item
		// that onOptionsItemSelected handles.
		menuInflater.inflate(R.menu.ticket_detail_menu, menu);
		
		MenuItem item = menu.findItem(R.id.lock_status);
		item.setVisible(false);
		item = menu.findItem(R.id.action_reply);
		item.setVisible(false);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.ticket_new, container, false);

		progressDialog = DialogUtils.createProgressDialog(getActivity(), "Submitting your ticket...");
		topicSpinner = (Spinner) view.findViewById(R.id.spinner);
        bodyField = (EditText) view.findViewById(R.id.body);
		bodyField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Keep the parent from intercepting scroll gestures while the body is touched
				if (view.getId() == R.id.body) {
					view.getParent().requestDisallowInterceptTouchEvent(true);

					// Masking drops the pointer index bits, so the check matches ACTION_UP
					// whatever the pointer, and on release the parent may intercept again.
					// Returning false lets the EditText handle the touch as usual.
					boolean exit = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
					if (exit) {
						view.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});

		subjectField = (EditText) view.findViewById(R.id.subject);
		
        // The topics come from the cached ticket list, so support_tlist must already be loaded
        // when this view is created.
        TopicAdapter topicAdapter = new TopicAdapter(getActivity(), android.R.layout.simple_spinner_item, SettingsStore.userInfo.support_tlist.topics);
        topicSpinner.setPrompt("Select topic!");
        topicAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        topicSpinner.setAdapter(topicAdapter);
        
        Button sendButton = (Button) view.findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitTicket();
			}
		});
        
        return view;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case  R.id.send:
				submitTicket();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
