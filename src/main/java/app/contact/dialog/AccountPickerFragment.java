/*
 * Lets the user pick an email from the device's accounts and reports the choice through
 * AccountSelectListener. onCreateView reads the optional arguments, then loadAccounts fills
 * AccountAdapter with the valid TYPE_GOOGLE accounts, then one TYPE_FACEBOOK account when allowed,
 * and last the otherEmailLabel row. A tap on a row passes its name and type to the listener and
 * dismisses the dialog, and onDismiss pops this fragment from a FragmentNavigator host.
 */
package app.contact.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.widget.DividerItemDecoration;
import app.util.AppUtils;

import com.brarotec.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for picking an account email.  Optional arguments set the dialog title, a description
 * and the label of the "other email" entry.
 */
public class AccountPickerFragment extends BaseDialogFragment{
    public static final String TAG = "AccountsListFragment";

    /**
     * Row types: onBindViewHolder picks each row's icon from its type, and the click listener
     * passes the type on, so callers can tell the TYPE_EMAIL row, whose name is otherEmailLabel
     * rather than an address, from real accounts.
     */
    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_GOOGLE= 1;
    public static final int TYPE_FACEBOOK=2;

    public RecyclerView recyclerView;
    public static final String ARG_TITLE = "title";
    public static final String ARG_DESCRIPTION = "description";
    public static final String ARG_OTHER = "other";

    public AccountSelectListener listener=null;
    public AccountAdapter adapter=null;
    public int selectedIndex=0;
    /**
     * Overwritten from ARG_OTHER when the arguments bundle holds it.
     */
    public String otherEmailLabel="Use Other Email";

    /**
     * Pops the fragment only when the host activity implements FragmentNavigator; any other host
     * is left alone.
     */
    private void notifyHost(){
        final Activity activity=getActivity();
        if(activity instanceof FragmentNavigator){
            ((FragmentNavigator) getActivity()).popFragment();
        }
    }
    private void loadAccounts(){
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        adapter=new AccountAdapter(getActivity());
        String facebookAccount=null;
        final Account[] accounts=AccountManager.get(getActivity()).getAccounts();
        // Find the first valid Facebook account name, if any
        for(final Account account:accounts){
            // The name is trimmed before validation and the trimmed form is kept; because of the
            // break, only the first matching account is used.
            if(!AppUtils.isValidEmailTrimmed(account.name.trim())){
                continue;
            }
            if(account.type.equals("com.facebook.auth.login")){
                new StringBuilder("Account: ").append(account.name).append(" ").append(account.type).toString();
                facebookAccount=account.name.trim();
                break;
            }
        }
        // The second pass adds every valid account of the TYPE_GOOGLE type in the order
        // AccountManager returns them, so these rows come before the TYPE_FACEBOOK and TYPE_EMAIL
        // rows.
        for(final Account account:accounts){
            final String name=account.name.trim();
            if(!AppUtils.isValidEmailTrimmed(name)){
                continue;
            }
            if(account.type.equals("com.google")){
                name.equals(facebookAccount);
                adapter.addItem(name, TYPE_GOOGLE);
            }
        }
        // The TYPE_FACEBOOK row is added only when AppUtils.supportsAudioSession() is true and the
        // first pass found a name; TextUtils.isEmpty also covers the null left when none was
        // found.
        if(AppUtils.supportsAudioSession()){
            if(!TextUtils.isEmpty(facebookAccount)){
                adapter.addItem(facebookAccount, TYPE_FACEBOOK);
            }
        }
        // The TYPE_EMAIL row is always added last, so the list is never empty; with two valid
        // TYPE_GOOGLE accounts and a TYPE_FACEBOOK account on a device where
        // supportsAudioSession() is true, the list has four rows.
        adapter.addItem(otherEmailLabel, TYPE_EMAIL);
        recyclerView.setAdapter(adapter);
    }
    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
        /**
         * Resolved once in the constructor; backgroundResId then gives every row the theme's
         * selectable background for touch feedback.
         */
        public final TypedValue typedValue = new TypedValue();
        public int backgroundResId;
        public Context context;


        public class AccountViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ImageView icon;
            public TextView label;
            private final Drawable defaultIcon;
            /**
             * Written on each bind so the shared click listener can find the row's item after the
             * holder is recycled.
             */
            public int position;
            public AccountViewHolder(final View item) {
                super(item);
                itemView=item;
                icon=(ImageView)item.findViewById(R.id.accounticon);
                defaultIcon=icon.getDrawable();
                label=(TextView)item.findViewById(R.id.account);
                item.setTag(this);
            }
        }

        public AccountAdapter(final Context context) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            backgroundResId = typedValue.resourceId;
            this.context = context;

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void clear(){
            items.clear();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
            view.setBackgroundResource(backgroundResId);
            return new AccountViewHolder(view);
        }

        public void addItem(final String name,final int type){
            items.add(new AccountItem(name,type));
        }

        public class AccountItem {
            public String name;
            public int type;

            public AccountItem(final String name,final int type){
                this.name=name;
                this.type=type;
            }
        }


        public List<AccountItem> items = new ArrayList<AccountItem>();


        @Override
        public void onBindViewHolder(final AccountViewHolder holder, final int position) {
            final AccountItem item=items.get(position);
            holder.label.setText(item.name);
            holder.position=position;
            holder.itemView.setOnClickListener(clickListener);
            if(item.type==TYPE_FACEBOOK){
                holder.icon.setImageResource(R.drawable.btn_facebook_normal);
            }else if(item.type==TYPE_EMAIL){
                holder.icon.setImageResource(android.R.drawable.sym_action_email);
            }else{
                // TYPE_GOOGLE rows get the layout's own icon back, because a recycled holder may
                // still show the icon set for another type.
                holder.icon.setImageDrawable(holder.defaultIcon);
            }
        }
        /**
         * One listener serves every row: it reads the holder from the view tag set in its
         * constructor, takes the item at the stored position, reports it, then calls dismiss,
         * which leads to onDismiss and notifyHost.
         */
        public View.OnClickListener clickListener=new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                final AccountViewHolder vh=(AccountViewHolder) v.getTag();
                final AccountItem item=items.get(vh.position);
                if(listener!=null){
                    listener.onAccountSelected(item.name, item.type);
                }
                dismiss();
            }
        };
    }
    public interface AccountSelectListener{
        void onAccountSelected(final String name, final int type);
    }
    public void setListener(final AccountSelectListener listener){
        this.listener=listener;
    }
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel also dismisses, so onDismiss notifies the host.
    }
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout rootView=(LinearLayout)inflater.inflate(R.layout.account_list, container, false);
        recyclerView=(RecyclerView)rootView.findViewById(R.id.recyclerview);
        final Bundle args=getArguments();
        String title=null;
        String description=null;
        if(args!=null){
            title=args.getString(ARG_TITLE);
            description=args.getString(ARG_DESCRIPTION);
            // otherEmailLabel is read here, before loadAccounts, because loadAccounts uses it as
            // the TYPE_EMAIL row text; a missing ARG_OTHER keeps the default label.
            otherEmailLabel=args.getString(ARG_OTHER, otherEmailLabel);
        }
        // A missing or empty title becomes "Select Email"; a missing or empty description leaves
        // the description view as the layout defines it.
        if(TextUtils.isEmpty(title)){
            title="Select Email";
        }
        if(!TextUtils.isEmpty(description)){
            final TextView descriptionView=(TextView)rootView.findViewById(R.id.description);
            descriptionView.setText(description);
        }
        loadAccounts();
        // getDialog() is null when the fragment is not shown as a dialog, so the title is set only
        // when a dialog exists.
        final Dialog dialog=getDialog();
        if(dialog!=null){
            dialog.setTitle(title);
        }
        return(rootView);
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        notifyHost();
    }

    @Override
    public void onPause(){
        super.onPause();
    }
}
