/*
 * Shows one support ticket, with its subject and its thread list. onCreateView reads the "id" and
 * "subject" arguments, builds the list and starts fetchTicket. Fetching, lock toggling and replies
 * sent from the adapter all answer through the same callback to handleResponse. Each response
 * stores the ticket, builds a new TicketDetailAdapter and scrolls to the last thread. The menu
 * shows lock and reply state from the ticket, so it is refreshed after each response.
 */
package app.contact.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.SettingsStore;
import app.util.AppUtils;
import app.util.DialogUtils;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

public class TicketDetailFragment extends BaseFragment {
    public View rootView;
    public TextView subjectView;
    public MenuItem lockItem = null;
    public MenuItem replyItem = null;
    public ProgressDialog progressDialog = null;
    public long fetchTime = 0;
    public long threadCount = 0;
    public long ticketId = 0;
    public BraroTecAPI.Ticket ticket = null;
    public Menu menu = null;
    public TicketDetailAdapter adapter = null;
    public RecyclerView ticketList;

    public static final String TABNAME = "View Ticket";
    public static final String TAG  = "TicketDetailFragment";

    private void fetchTicket() {
        progressDialog.show();
        BraroTecAPI.getInstance().support(ticketId, 0, null, null, 0, callback);
    }

    /**
     * Does nothing until a ticket has loaded. It sends 1 as the fifth argument for a closed ticket
     * and 2 for an open one, and the response then refreshes the ticket and menu through
     * handleResponse.
     */
    private void toggleLockStatus() {
        if (ticket == null)
            return;
        SettingsStore.userInfo.support_tlist.localFetchTime = 0;
        progressDialog.show();
        BraroTecAPI.getInstance().support(ticketId, 0, null, null, ticket.closed?1:2, callback);
    }

    /**
     * Dismisses the dialog first, so early returns on null, failure or a missing ticket never
     * leave it on screen.
     */
    public void handleResponse(BraroTecAPI.Response response) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (response == null)
            return;

        if (response.result.equals("CONNFAIL")) {
            DialogUtils.showConnectionFailed(getActivity());
            return;
        }

        fetchTime  = AppUtils.now();
        ticket     = response.support_tdetail;

        if (ticket == null)
            return;

        threadCount = ticket.threads.length;

        Activity context = getActivity();

        // Stops when the fragment is no longer attached to an activity.
        if(context == null) return;

        TextView hiddenCount = new TextView(context.getBaseContext());
        hiddenCount.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
        if (threadCount > 3)
            hiddenCount.setText(String.valueOf((threadCount - 3)));
        else
            hiddenCount.setText("0");
        hiddenCount.setGravity(Gravity.CENTER);
        hiddenCount.setTextSize(20);
        hiddenCount.setTextColor(Color.WHITE);
        hiddenCount.setBackgroundColor(Color.TRANSPARENT);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        hiddenCount.layout(0,0,40,40);
        hiddenCount.draw(canvas);

        // Redraws the menu only if it was already built, so the lock icon and reply items follow
        // the new closed state.
        if (replyItem != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        // Builds a new adapter on every response. This drops any expanded or collapsed state and
        // shares this fragment's callback and dialog with the reply footer.
        adapter = new TicketDetailAdapter(getActivity().getBaseContext(), ticket, callback, progressDialog);
        ticketList.setAdapter(adapter);
        // Moves to the last thread. The reply footer, when present, is one row below.
        ticketList.scrollToPosition((int)threadCount - 1);
    }

    public BraroTecAPI.ResponseCallback  callback = new BraroTecAPI.ResponseCallback() {
        @Override
        public void onResponse(BraroTecAPI.Response response) {
            handleResponse(response);
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.ticket_detail_menu, menu);

        lockItem = menu.findItem(R.id.lock_status);
        replyItem = menu.findItem(R.id.action_reply);

        MenuItem send = menu.findItem(R.id.send);

        // Before the first response, the items keep their menu-resource defaults, and
        // handleResponse later triggers this method again.
        if(ticket != null) {
            lockItem.setIcon(ticket.closed ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp);
            replyItem.setVisible(!ticket.closed);
            send.setVisible(!ticket.closed);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ticket_details_fragment, container, false);

        // Expects arguments holding the ticket's "id" and "subject".
        subjectView = (TextView) rootView.findViewById(R.id.tname);
        Bundle args = getArguments();
        ticketId    = args.getLong("id");
        String sub  = args.getString("subject");

        subjectView.setText(sub);

        ticketList  = (RecyclerView)rootView.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getBaseContext());
        ticketList.setLayoutManager(llm);

        progressDialog = DialogUtils.showProgressDialog(getActivity(), "please wait...");

        fetchTicket();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;

            case R.id.action_reply:
                // Position threadCount is the reply footer row, which exists only while the
                // ticket's status is 1.
                ticketList.scrollToPosition((int)threadCount);
                return true;

            case R.id.lock_status:
                toggleLockStatus();
                return true;

            case R.id.send:
                // Forwards to the footer holder. Nothing is sent if the footer has not been
                // created.
                adapter.sendReply();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
