/*
 * Shows the user's call records in a list and refreshes them from BraroTecAPI. onCreateView draws
 * the cached SettingsStore.userInfo response at once, and onResume or the refresh menu item then
 * calls fetchRecords. fetchRecords sends a request only when the API reports new records, and it
 * passes the shared callback. The callback's response goes through handleResponse to showRecords,
 * which fills the lazily made CallRecordsAdapter. The progress dialog is created in onCreateView,
 * so fetchRecords and handleResponse need that view step to have run first.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.UiManager;
import app.contacts.ContactsManager;
import app.session.SettingsStore;
import app.ui.widget.DividerItemDecoration;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DialogUtils;
import app.util.LetterTileProvider;
import app.util.Logger;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.widget.ThumbImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallRecordsFragment extends BaseFragment {
    public ProgressDialog progressDialog = null;
    public RecyclerView recyclerView;
    public long lastFetchTime = 0;
    public CallRecordsAdapter adapter = null;
    public static String TAG = "CallRecordsFragment";
    public static String TABNAME = "Call Records";
    public boolean firstLoad = true;

    /**
     * Does nothing unless hasNewCDR is true, so neither a resume nor a manual refresh sends a
     * request or shows the dialog when the API reports no new records.
     */
    private void fetchRecords(boolean isManual) {
        if (BraroTecAPI.getInstance().hasNewCDR()) {
            // The dialog appears for a manual refresh or while nothing has been shown yet.
            // Automatic refreshes on resume after the first non-empty result run without it.
            if (isManual || firstLoad)
                progressDialog.show();

            // The answer arrives through callback, which hands it to handleResponse. That method
            // dismisses the dialog shown above.
            BraroTecAPI.getInstance().get_cdr(0, 0, 20, callback);

            lastFetchTime = AppUtils.now();
        }
    }

    /**
     * The adapter is created on the first call even when the response holds no records, so later
     * calls reuse it and only swap its data.
     */
    public void showRecords(BraroTecAPI.Response response) {
        if (adapter == null)
            adapter = new CallRecordsAdapter(getActivity());

        long total = response.cdrcount;

        // An empty or negative total leaves the list as it was, and firstLoad stays true.
        if(total <= 0)
            return;

        // After the first non-empty result, firstLoad is false, so later automatic fetches no
        // longer show the progress dialog.
        firstLoad = false;
        // The row count comes from the response's cdrcount total, and the rows read from its cdr
        // array.
        adapter.setRecords(total, response.cdr);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.call_records, container, false);

        recyclerView = (RecyclerView)ll.findViewById(R.id.recyclerview);

        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Must run before showRecords below. fetchRecords and handleResponse use the dialog
        // created here.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));

        progressDialog = DialogUtils.createProgressDialog(getActivity(), "Fetching call records...");

        // Shows the records already held in SettingsStore.userInfo, so the list is filled before
        // any network fetch completes.
        showRecords(SettingsStore.userInfo);

        return ll;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                fetchRecords(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses a dialog still showing when the view goes away, so it does not outlive the
     * fragment's window.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks for new records. The dialog appears only if no records have been
        // shown yet.
        fetchRecords(false);
    }

    /**
     * Created when the fragment is constructed, so every request from fetchRecords shares this one
     * callback instance.
     */
    public BraroTecAPI.ResponseCallback  callback = new BraroTecAPI.ResponseCallback() {
        @Override
        public void onResponse(BraroTecAPI.Response response) {
            handleResponse(response);
        }
    };

    /**
     * Dismisses the dialog before any early return, so a null or failed response never leaves it
     * on screen.
     */
    public void handleResponse(BraroTecAPI.Response response) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (response == null)
            return;

        // A "CONNFAIL" result shows the connection-failure dialog and keeps the current list
        // unchanged.
        if(response.result.equals("CONNFAIL")) {
            DialogUtils.showConnectionFailed(getActivity());
            return;
        }

        showRecords(response);
    }


    public class CallRecordsAdapter extends RecyclerView.Adapter<CallRecordsAdapter.CallRecordHolder> {
        public BraroTecAPI.Records[] records = null;
        public int count = 0;
        public int backgroundRes;
        public Context context;
        public LetterTileProvider letterTiles;
        public int pendingCount;
        public List<String> labels;
        public final TypedValue typedValue = new TypedValue();

        /**
         * Resolves the theme's selectableItemBackground attribute to a resource id.
         * onCreateViewHolder sets it on every row for touch feedback.
         */
        public CallRecordsAdapter(Context context) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            backgroundRes = typedValue.resourceId;
            this.context = context;
            letterTiles = new LetterTileProvider(getActivity(), getResources().getDimensionPixelSize(R.dimen.letter_tile_size));
        }

        public void setRecords(long c, BraroTecAPI.Records[] recs) {
            records = recs;
            count = (int)c;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        /**
         * Holds the row's views and the contact data set at bind time. The click listeners read
         * that data back through the view tags.
         */
        public class CallRecordHolder extends RecyclerView.ViewHolder {
            public ThumbImageView avatar = null;
            public View itemView;
            public TextView nameText;
            public TextView dateText;
            public TextView durationText;
            public TextView chargeText;
            public TextView typeText;
            public ImageButton callButton;
            public String number;
            public String contactName;
            public long contactId;
            public int contactType;

            public CallRecordHolder(View view) {
                super(view);
                itemView = view;
                nameText = (TextView) view.findViewById(R.id.name);
                dateText = (TextView) view.findViewById(R.id.date);
                durationText = (TextView) view.findViewById(R.id.duration);
                chargeText = (TextView) view.findViewById(R.id.charge);
                typeText = (TextView) view.findViewById(R.id.type);
                avatar = (ThumbImageView) itemView.findViewById(android.R.id.icon);
                callButton = (ImageButton) itemView.findViewById(R.id.callcontact);

                // Tagging both views with the holder lets the click listeners in onBindViewHolder
                // get the holder from the clicked view.
                itemView.setTag(this);
                callButton.setTag(this);
            }
        }

        @Override
        public CallRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_records_item, parent, false);
            view.setBackgroundResource(backgroundRes);
            return new CallRecordHolder(view);
        }

        @Override
        public void onBindViewHolder(CallRecordHolder holder, int position) {
            BraroTecAPI.Records rec = records[position];

            // Looks the record's phone up by suffix. A match replaces the shown name, the dialled
            // number, the contact type and the data id.
            ContactsManager.ContactRecord contact = ContactsManager.findContactBySuffix(rec.phone);

            // With no matching contact, the name and number are both the string built from "+" and
            // the raw phone. contactType -1 and contactId 0 stand for no contact.
            String name = Logger.newBuilder("+").append(rec.phone).toString();
            String number = Logger.newBuilder("+").append(rec.phone).toString();
            int contactType = -1;
            long contactId = 0;

            if (contact != null) {
                name = contact.displayName;
                contactType = contact.type;
                number = contact.number;
                contactId = contact.dataId;
            }

            holder.contactName  = name;
            holder.number       = number;
            holder.contactType  = contactType;
            holder.contactId    = contactId;

            holder.nameText.setText(name);
            long dur = rec.dur;
            // Splits seconds into zero-padded minutes and seconds. For example, dur 125 gives mins
            // 2 and secs 5, shown as "02:05".
            int mins = (int)(dur / 60);
            int secs = (int)(dur % 60);
            String duration = (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
            holder.durationText.setText(duration);
            // Treats calltime as seconds before now. For example, calltime 3600 shows a time one
            // hour earlier than the current clock.
            Date date  = new Date(AppUtils.now() - (rec.calltime * 1000L));
            String dateFormatted = new SimpleDateFormat("MMM dd, yyyy hh:mma").format(date);
            holder.dateText.setText(dateFormatted);
            // Three decimals with a dollar sign, so a charge of 1.5 shows as "$1.500".
            String charge = String.format("$%.3f", rec.charge);
            holder.chargeText.setText(charge);
            holder.typeText.setText("CALL");

            ImageView imageView = holder.avatar;

            // The avatar can be null if the row layout lacks the icon view. Otherwise a letter
            // tile from the shown name is cropped to a circle with factor 0.8.
            if (imageView != null) {
                Bitmap bitmapDef = letterTiles.getLetterTile(name);
                bitmapDef = BitmapUtils.cropCircle(bitmapDef, 0.8f);
                imageView.setImageBitmap(bitmapDef);
            }

            // Both listeners are replaced on every bind. They read the number and contact fields
            // from the holder tagged on the view, which holds the latest bound row.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CallRecordHolder holder = (CallRecordHolder)view.getTag();
                    UiManager.getInstance().startCall(getActivity(),
                            holder.number, holder.contactName, holder.contactId, -1,
                            holder.contactType);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CallRecordHolder holder = (CallRecordHolder)view.getTag();
                    UiManager.getInstance().startCallFromRecord(
                            getActivity(), holder.contactId, holder.contactName,
                            holder.number, holder.contactType);
                }
            });
        }
    }

}
