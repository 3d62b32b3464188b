/*
 * Lists the user's support tickets in a RecyclerView and opens the tapped one through UiManager.
 * The cached SettingsStore.userInfo list is shown at once, and a new fetch starts only when no
 * list is cached or the cached one is more than five minutes old. The fetch reply comes through
 * responseCallback to onResponse, which closes the progress dialog and then reports a connection
 * failure or stamps the fetch time and rebinds the list. Each row's holder keeps the ticket id and
 * subject for its click handler.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.widget.ThumbImageView;
import app.config.UiManager;
import app.session.SettingsStore;
import app.ui.widget.DividerItemDecoration;
import app.util.AppUtils;
import app.util.DialogUtils;

public class FaqCategoriesFragment extends BaseFragment {
	public static final String TAG = "FaqCategoriesFragment";
	public static final String TABNAME = "FAQ Categories";

	public RecyclerView recyclerView;
	public ProgressDialog progressDialog = null;
	public TicketsAdapter adapter = null;
	/**
	 * Cleared once a list has been shown. Because the cached list is shown before fetchTickets
	 * runs, a cached list stops the progress dialog from appearing during a refresh.
	 */
	public boolean showLoading = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.faq_categories, container, false);

		this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext()));
		this.recyclerView.setHasFixedSize(true);

		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));

		progressDialog = DialogUtils.createProgressDialog(getActivity(), "Fetching tickets...");

		showTickets(SettingsStore.userInfo);

		fetchTickets();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Closes a dialog that is still showing so it does not outlive the view it was opened for.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	/**
	 * Sends API replies back to this fragment's onResponse.
	 */
	public BraroTecAPI.ResponseCallback responseCallback = new BraroTecAPI.ResponseCallback() {
		@Override
		public void onResponse(BraroTecAPI.Response response) {
			FaqCategoriesFragment.this.onResponse(response);
		}
	};

	private void fetchTickets() {
		// 300000 ms is five minutes: a list fetched more recently than that is reused without a
		// request.
		if (SettingsStore.userInfo.support_tlist == null || AppUtils.now() - SettingsStore.userInfo.support_tlist.localFetchTime > 300000L) {
			if (showLoading) {
				progressDialog.show();
			}
			BraroTecAPI.getInstance().support(0,0, null, null, 0, responseCallback);
		}
	}

	public void onResponse(BraroTecAPI.Response response) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A null reply only closes the dialog and leaves the list as it was.
		if (response == null)   // blank response
			;
		else if (response.result.equals("CONNFAIL"))
			DialogUtils.showConnectionError(getActivity());
		else {
			long now = AppUtils.now();
			SettingsStore.userInfo.support_tlist.localFetchTime = now;
			showTickets(response);
		}
	}

	/**
	 * The adapter is created once and reused. A reply without a ticket list changes nothing on
	 * screen, so the last list stays visible.
	 */
	public void showTickets(BraroTecAPI.Response response) {
		if (adapter == null) {
			adapter = new TicketsAdapter(getActivity());
		}
		if (response != null && response.support_tlist != null) {
			showLoading = false;
			adapter.setTickets(response.support_tlist.tickets);
			recyclerView.setAdapter(adapter);
		}
	}

	public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.TicketViewHolder> {
		/**
		 * Resolved once in the constructor so that each inflated row gets the theme's selectable
		 * background as touch feedback.
		 */
		public final TypedValue backgroundValue = new TypedValue();
		public int backgroundResId;

		public Context context;

		public BraroTecAPI.TicketItem[] tickets = null;

		public TicketsAdapter(Context context) {
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
			backgroundResId = backgroundValue.resourceId;
			this.context = context;
		}

		public void setTickets(BraroTecAPI.TicketItem[] tickets) {
			this.tickets = tickets;
		}

		@Override
		public int getItemCount() {
			return this.tickets == null ? 0 : this.tickets.length;
		}

		@Override
		public void onBindViewHolder(FaqCategoriesFragment.TicketsAdapter.TicketViewHolder holder, int position) {
			BraroTecAPI.TicketItem ticket = this.tickets[position];
			// A subject is shown in bold when the ticket is answered (isanswered above 0) and its
			// status is 0.
			if (ticket.isanswered > 0 && ticket.status == 0) {
				SpannableString s = new SpannableString(ticket.subject);
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
				holder.subjectView.setText(s);
			} else {
				holder.subjectView.setText(ticket.subject);
			}
			// Only status 1 counts as open; any other value shows the lock icon and "Closed". For
			// example, status 0 with isanswered 1 gives a bold subject marked Closed.
			if (ticket.status != 1) {
				holder.statusIcon.setImageResource(R.drawable.ic_lock_black_24dp);
				holder.statusView.setText("Closed");
			} else {
				holder.statusIcon.setImageDrawable(null);
				holder.statusView.setText("Open");
			}

			holder.ticketId = ticket.id;
			holder.subject = ticket.subject;

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The holder is read back from the view's tag, set in its constructor, so the
					// id and subject are those of the ticket bound most recently to this recycled
					// row.
					TicketViewHolder tag = (TicketViewHolder)v.getTag();

					UiManager.getInstance().openTicket(getActivity(), tag.ticketId, tag.subject);
				}
			});
		}


		@Override
		public FaqCategoriesFragment.TicketsAdapter.TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_list_item, parent, false);
			viewItem.setBackgroundResource(backgroundResId);

			return new TicketViewHolder(viewItem);
		}

		/**
		 * Keeps the bound ticket's id and subject so that the click handler can open it without
		 * looking back into the adapter's array.
		 */
		public class TicketViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public ThumbImageView thumb = null;
			public ImageView statusIcon = null;
			public TextView subjectView;
			public TextView statusView;
			public long ticketId = 0;
			public String subject = "";

			public TicketViewHolder(View view) {
				super(view);
				itemView = view;

				statusIcon = (ImageView) view.findViewById(android.support.v4.R.id.icon);

				subjectView = (TextView) view.findViewById(R.id.subject);
				statusView = (TextView) view.findViewById(R.id.status);
				itemView.setTag(this);
			}
		}
	}


}
