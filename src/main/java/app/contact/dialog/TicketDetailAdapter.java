/*
 * Backs the ticket thread list with four row kinds: thread items, a collapse toggle, empty
 * placeholders and a reply footer. The footer exists only while the ticket's status is 1. Tapping
 * a thread row shows its reply layout, and tapping it again hides it. The toggle flips collapsed
 * and redraws every thread row. The footer's send button validates the text and posts it through
 * the callback and progress dialog that the owning fragment passed in. lastExpandedItem and
 * appContext are static, so they are shared by all instances, and each constructor resets the
 * first and overwrites the second.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.session.SettingsStore;
import app.util.BitmapUtils;
import app.util.LetterTileProvider;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

/**
 * Rows are ticket threads, plus a reply footer at position threadCount when status is 1. When
 * collapsed, only the first and last two threads are full items. Of the other rows, the one at
 * position 1 is a toggle and the rest stay empty.
 */
public class TicketDetailAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {
    /**
     * The row whose reply layout is shown, or -1 when none is. It is set by ThreadHolder.onClick
     * and read while binding.
     */
    public int expandedPosition = -1;
    /**
     * Static and shared by every adapter instance. The constructor resets it to -1, so each new
     * adapter starts with no row expanded.
     */
    public static int lastExpandedItem;
    public boolean collapsed = true;
    /**
     * Cleared to 0 when a toggle holder is created.
     */
    public int hiddenPending  = 1;
    public int threadCount = 0;
    public LetterTileProvider letterTiles;
    public BraroTecAPI.Ticket ticket;
    public BraroTecAPI.ResponseCallback callback = null;
    /**
     * The most recently created footer holder. sendReply() on the adapter forwards to it.
     */
    public ReplyHolder replyHolder = null;
    public ProgressDialog progressDialog = null;
    /**
     * Static and overwritten by each constructor. The reply toast uses it.
     */
    public static Context appContext = null;

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_PLACEHOLDER = 3;
    public static final int TYPE_TOGGLE = 4;

    public static ProgressDialog getProgressDialog(TicketDetailAdapter tda) {
        return tda.progressDialog;
    }

    public static BraroTecAPI.Ticket getTicket(TicketDetailAdapter tda) {
        return tda.ticket;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public class ThreadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public TextView senderName;
        public TextView dateText;
        public TextView bodyText;
        public LinearLayout replyLayout;
        public TextView replyText;
        public ImageView avatarView;
        public CardView cardWrapper;

        public ThreadHolder(View itemView) {
            super(itemView);
            senderName = (TextView) itemView.findViewById(R.id.pname);
            dateText = (TextView) itemView.findViewById(R.id.pdate);
            bodyText = (TextView) itemView.findViewById(R.id.preply);
            replyLayout = (LinearLayout) itemView.findViewById(R.id.togglelayout);
            replyText = (TextView) replyLayout.findViewById(R.id.pdreply);
            avatarView = (ImageView) itemView.findViewById(R.id.profile);
            cardWrapper = (CardView) itemView.findViewById(R.id.card_view);

            senderName.setOnClickListener(this);
            dateText.setOnClickListener(this);
            bodyText.setOnClickListener(this);
            avatarView.setOnClickListener(this);
        }

        /**
         * Tapping the row already expanded redraws it and resets both markers to -1, which hides
         * its reply layout. Tapping another row redraws the old row and then the new one. For
         * example, tapping row 2 and then row 2 again shows and then hides its reply layout.
         */
        @Override
        public void onClick(View view) {
            expandedPosition = getAdapterPosition();

            if (lastExpandedItem == expandedPosition) {
                notifyItemChanged(lastExpandedItem);
                lastExpandedItem = -1;
                expandedPosition = -1;
            } else {
                notifyItemChanged(lastExpandedItem);
                lastExpandedItem = expandedPosition;
                notifyItemChanged(lastExpandedItem);
            }
        }
    }

    /**
     * Both the button and its surrounding layout flip the collapsed state.
     */
    public class ToggleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button toggleButton;
        public View container;
        public LinearLayout toggleLayout;

        public ToggleHolder(View itemView) {
            super(itemView);
            toggleButton = (Button) itemView.findViewById(R.id.button1);
            toggleLayout = (LinearLayout) itemView.findViewById(R.id.mcv);
            toggleButton.setOnClickListener(this);
            toggleLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            toggleCollapsed();
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    public  class ReplyHolder extends  RecyclerView.ViewHolder {
        public EditText replyInput = null;
        public TextView statusText;

        public ReplyHolder(View itemView) {
            super(itemView);
            replyInput = (EditText) itemView.findViewById(R.id.editText);
            replyInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Keep the parent list from taking over touches inside the reply box.
                    if (v.getId() == R.id.editText) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // Lets the parent intercept again when the finger lifts, so list
                                // scrolling resumes. Returning false below lets the EditText still
                                // handle the touch itself.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }

                    return false;
                }
            });

            Button sendButton = (Button) itemView.findViewById(R.id.button_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReply();
                }
            });
        }

        /**
         * Trims the input and rejects anything under three characters with a toast, without
         * sending. For example, "hi " trims to "hi", length 2, and is rejected.
         */
        public void sendReply() {
            String replyString = replyInput.getText().toString().trim();
            if(replyString.length() < 3) {
                Toast.makeText(getAppContext(), "Message too short", Toast.LENGTH_LONG).show();
                return;
            }
            // Zeroes the fetch time of the stored support ticket list before the reply is sent.
            SettingsStore.userInfo.support_tlist.localFetchTime = 0;

            getProgressDialog(TicketDetailAdapter.this).show();
            // Sends the reply text for this ticket with 1 as the fifth argument. The response goes
            // to the callback the owner supplied, which is expected to dismiss the dialog shown
            // above.
            BraroTecAPI.getInstance().support(getTicket(TicketDetailAdapter.this).id, 0, null, replyString, 1, callback);
        }
    }

    /**
     * Collapsing starts only above three threads. For example, 3 threads show in full, while 4
     * threads collapse to items at rows 0, 2 and 3 with the toggle at row 1.
     */
    public TicketDetailAdapter(Context appCtx, BraroTecAPI.Ticket t, BraroTecAPI.ResponseCallback tc, ProgressDialog pd) {
        ticket = t;
        appContext = appCtx;
        callback = tc;
        progressDialog  = pd;
        lastExpandedItem = -1;
        collapsed = false;
        hiddenPending = 1;
        threadCount = ticket.threads.length;
        if (threadCount > 3)
            collapsed = true;

        letterTiles = new LetterTileProvider(appContext, appContext.getResources().getDimensionPixelSize(R.dimen.letter_tile_size));
    }

    /**
     * Returns false when no footer holder has been created yet, either because the ticket's status
     * is not 1 or because the footer row has not been built.
     */
    public boolean sendReply() {
        if(replyHolder == null)
            return false;
        else
            replyHolder.sendReply();

        return true;
    }

    @Override
    public int getItemCount() {
        // The extra row is the reply footer, present only when status is 1.
        return ticket.status == 1 ? threadCount + 1 : threadCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits right after the threads at position threadCount, so thread positions
        // index ticket.threads directly.
        boolean isFooter = isFooterPosition(position);

        if (isFooter)
            return TYPE_FOOTER;
        else {
            if (collapsed) {
                // With 6 threads collapsed, positions 0, 4 and 5 are items, 1 is the toggle, and
                // 2 and 3 are placeholders.
                if (position == 0 || position == (threadCount - 1) || position == (threadCount - 2))
                    return  TYPE_ITEM;
                else if (position == 1)
                    return TYPE_TOGGLE;
                else
                    return TYPE_PLACEHOLDER;
            }
            else
                return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThreadHolder) {
            // Only ThreadHolders read the threads array. Empty and reply holders need no binding.
            BraroTecAPI.TicketThread tthread = ticket.threads[position];
            ThreadHolder threadHolder = (ThreadHolder) holder;
            threadHolder.senderName.setText(tthread.from);
            threadHolder.dateText.setText(tthread.created);
            threadHolder.bodyText.setText(tthread.body);
            threadHolder.replyText.setText(tthread.body);
            Bitmap bitmapDef = letterTiles.getLetterTile(tthread.from);

            bitmapDef = BitmapUtils.cropCircle(bitmapDef, 0.8f);
            threadHolder.avatarView.setImageBitmap(bitmapDef);

            // The last two threads always show the reply layout, and any other row shows it only
            // when it is the tapped row. In that expanded state, bodyText holds the created time
            // and dateText is hidden.
            if (expandedPosition != position &&	position != (threadCount - 1) && position != (threadCount - 2)) {
                threadHolder.replyLayout.setVisibility(View.GONE);
                threadHolder.dateText.setVisibility(View.VISIBLE);
            }
            else {
                threadHolder.replyLayout.setVisibility(View.VISIBLE);
                threadHolder.dateText.setVisibility(View.GONE);
                threadHolder.bodyText.setText(tthread.created);
            }
        }
        else if (holder instanceof ToggleHolder) {
            ToggleHolder toggleHolder = (ToggleHolder)holder;

            // Shows how many threads the collapsed view leaves out. For example, 6 threads give
            // "3", covering rows 1 to 3.
            toggleHolder.toggleButton.setText(Integer.toString((threadCount - 3)));
            toggleHolder.toggleButton.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_detail_rv_footer, parent, false);
            // Keeps the latest footer holder so that the menu's send action can reach its text
            // box.
            replyHolder = new ReplyHolder(view);
            viewHolder =  replyHolder;
        }
        else if (viewType == TYPE_PLACEHOLDER || viewType == TYPE_TOGGLE) {
            // The toggle has its own view type, so its holder is only reused at the toggle row.
            if (viewType == TYPE_TOGGLE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_details_rv_hidden_message, parent, false);
                hiddenPending = 0;
                viewHolder =  new ToggleHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_details_rv_empty_view, parent, false);
                viewHolder =  new EmptyHolder(view);
            }
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_details_rv_list_item, parent, false);
            viewHolder = new ThreadHolder(view);
        }

        return viewHolder;
    }

    private boolean isFooterPosition(int position) {
        return position == threadCount;
    }

    /**
     * Notifies every thread row but not the footer. This makes the list ask getItemViewType again,
     * so rows switch between full items, the toggle and placeholders.
     */
    public void toggleCollapsed() {
        collapsed ^= true;
        for(int i=0; i<threadCount; i++)
            notifyItemChanged(i);
    }

    public int getExpandedPosition() {
        return expandedPosition;
    }
}
