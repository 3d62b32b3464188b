/*
 * Lists the user's support tickets, taking them from the ticket list cached in
 * SettingsStore.userInfo and refreshing it through BraroTecAPI.support. onCreateView shows
 * whatever is cached at once, and each onResume calls fetchTickets, which sends a request only
 * when nothing is cached or the last fetch is too old. The reply comes through responseListener
 * into onTicketsResponse, which stamps the fetch time and rebinds TicketAdapter. The floating
 * button and the new ticket menu item both go through openNewTicket, and tapping a row opens that
 * ticket by id and subject.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.widget.ThumbImageView;
import app.config.UiManager;
import app.session.SettingsStore;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.ui.widget.DividerItemDecoration;

public class TicketListFragment extends BaseFragment {
	public static final String TAG = "TicketListFragment";
	public static final String TABNAME = "Support Center";
	public RecyclerView recyclerView;
	public ProgressDialog progressDialog = null;
	public TicketAdapter adapter = null;
	/**
	 * Stays true until a response that carries a ticket list has been shown; while true,
	 * fetchTickets shows the progress dialog even for an unforced refresh.
	 */
	public boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.ticket_list_menu, menu);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tickets_list, container, false);
		
		this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.recyclerView.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));

		// The dialog is created here, before onResume runs, because fetchTickets and
		// onTicketsResponse use it without a null check.
		progressDialog = DialogUtils.createProgressDialog(getActivity(), "Fetching tickets...");
		// Shows cached tickets at once. If a list is already cached this also clears firstLoad, so
		// the fetch on resume runs without the progress dialog.
		showTickets(SettingsStore.userInfo);
		
		FloatingActionButton myFab = (FloatingActionButton) view.findViewById(R.id.fab);
		myFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNewTicket();
			}
		});

		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case  R.id.newticket:
				openNewTicket();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Dismissing here keeps a showing dialog from outliving the fragment's view.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchTickets(false);
	}
	
	private void openNewTicket() {
		// With no cached list the new ticket screen is not opened; a forced fetch with the
		// progress dialog runs instead, and the user has to tap again after the list arrives.
		if(SettingsStore.userInfo.support_tlist == null) {
			fetchTickets(true);
		} else {
			UiManager.getInstance().openTicketScreen(getActivity());
		}
	}
	
	private void fetchTickets(boolean force) {
		// A missing list counts as fetched at time 0. For example, a list fetched at 1,000,000 ms
		// and checked at 1,200,000 ms is 200,000 ms old, under 300000, so no request is sent.
		long localLastFetch = SettingsStore.userInfo.support_tlist == null
				? 0 : SettingsStore.userInfo.support_tlist.localFetchTime;
		
		if(SettingsStore.userInfo.support_tlist == null || AppUtils.now() - localLastFetch > 300000) {	// Fetch every 5 minutes
			if(force || firstLoad) {
				progressDialog.show();
			}
			BraroTecAPI.getInstance().support(0, 0, null, null, 0, responseListener);
		}
	}
	
	public void onTicketsResponse(BraroTecAPI.Response response) {
		// The dialog is dismissed before any outcome check, so a null reply or a connection
		// failure also closes it.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(response == null) {
			return;
		}
		
		// A CONNFAIL result shows the connection error and leaves the fetch time unchanged, so the
		// next resume tries again.
		if(response.result.equals("CONNFAIL")) {
			DialogUtils.showConnectionError(getActivity());
			return;
		}
		
		// Stamping the fetch time starts a new five minute window during which fetchTickets sends
		// no request.
		SettingsStore.userInfo.support_tlist.localFetchTime = AppUtils.now();
		showTickets(response);
	}
	
	public void showTickets(BraroTecAPI.Response response) {
		// The adapter is built once and reused. Each reply that carries a list swaps in the new
		// array and sets the adapter on the view again, which redraws every row; a reply without a
		// list changes nothing.
		if(adapter == null) {
			adapter = new TicketAdapter(getActivity());
		}
		if(response != null && response.support_tlist != null) {
			firstLoad = false;
			adapter.setTickets(response.support_tlist.tickets);
			recyclerView.setAdapter(adapter);
		}
	}
	
	public BraroTecAPI.ResponseCallback responseListener = new BraroTecAPI.ResponseCallback() {
		@Override
		public void onResponse(BraroTecAPI.Response response) {
			onTicketsResponse(response);
		}
	};

		/**
		 * Binds an array of ticket items to rows that show the subject and an open or closed
		 * status. A null array counts as zero rows.
		 */
		public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

			public final TypedValue backgroundValue = new TypedValue();
			public int backgroundResId;
			public Context context;
			public BraroTecAPI.TicketItem[] tickets = null;

			public TicketAdapter(Context context) {
				// Obtain the selectableItemBackground attribute associated with the list item theme
				context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
				backgroundResId = backgroundValue.resourceId;
				this.context = context;
			}

			public void setTickets(BraroTecAPI.TicketItem[] tickets) {
				this.tickets = tickets;
			}


			@Override
			public int getItemCount() {
				if(tickets == null) {
					return 0;
				}
				return tickets.length;
			}

			@Override
			public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_list_item, parent, false);
				v.setBackgroundResource(backgroundResId);
				return new TicketViewHolder(v);
			}

			@Override
			public void onBindViewHolder(TicketViewHolder holder, int position) {
				BraroTecAPI.TicketItem ticket = tickets[position];
				
				// Answered open tickets are shown in bold
				if(ticket.isanswered > 0 && ticket.status == 1) {
					SpannableString boldSpannable = new SpannableString(ticket.subject);
					boldSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, boldSpannable.length(), 0);
					holder.subjectView.setText(boldSpannable);
				} else {
					holder.subjectView.setText(ticket.subject);
				}
				
				// Any status other than 1 counts as closed, so 0 and 2 both show the lock and the
				// word Closed. The open branch clears the icon because a recycled row may still
				// hold the lock.
				if(ticket.status != 1) {
					holder.statusIcon.setImageResource(R.drawable.ic_lock_black_24dp);
					holder.statusView.setText("Closed");
				} else {
					holder.statusIcon.setImageDrawable(null);
					holder.statusView.setText("Open");
				}
				
				// The id and subject are stored on the holder because the click handler reads them
				// back through the row's tag, not by position.
				holder.ticketId = ticket.id;
				holder.subject = ticket.subject;
				
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TicketViewHolder holder = (TicketViewHolder) view.getTag();
						UiManager.getInstance().openTicket(getActivity(), holder.ticketId, holder.subject);
					}
				});
			}

			public class TicketViewHolder extends RecyclerView.ViewHolder {
				public View root;
				public ThumbImageView thumb = null;
				public ImageView statusIcon = null;
				public TextView subjectView, statusView;
				public long ticketId = 0;
				public String subject = "";

				public TicketViewHolder(View itemView) {
					super(itemView);
					root = itemView;
					this.statusIcon = (ImageView) itemView.findViewById(R.id.icon);
					subjectView = (TextView) itemView.findViewById(R.id.subject);
					statusView = (TextView) itemView.findViewById(R.id.status);
					// The tag lets a click listener get this holder, and so the ticket last bound
					// to the row, from the clicked view.
					itemView.setTag(this);
				}
			}
		}
}
