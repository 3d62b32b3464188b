/*
 * Shows a scrolling list of 30 contact names drawn at random, with repeats allowed, from
 * SampleContacts.names. onCreateView inflates the layout and hands its RecyclerView to setupList,
 * which attaches a linear layout manager and a ContactAdapter over the sample. The adapter
 * inflates one row per name and gives each row the theme's selectable background. Its view holder
 * keeps the row's avatar and name views.
 */
package app.contact.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarotec.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ContactListFragment extends BaseFragment {
    /**
     * Gives the list a vertical linear layout and a fresh adapter. The sample is drawn again each
     * time the view is created, so the names and their order change after every recreation.
     */
    private void setupList(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        ContactAdapter adapter = new ContactAdapter(getActivity(),  randomSample(SampleContacts.names, 30));
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.contact_list, container, false);
        setupList((RecyclerView) view.findViewById(R.id.recyclerview));
        return view;
    }

    /**
     * Draws amount entries independently, so names can repeat; for example, 30 draws from 10 names
     * must repeat some. With amount 0 the list is empty, and an empty array with a positive amount
     * makes nextInt(0) throw IllegalArgumentException.
     */
    private List<String> randomSample(String[] array, int amount) {
        ArrayList<String> list = new ArrayList<>(amount);
        Random random = new Random();
        while (list.size() < amount) {
            list.add(array[random.nextInt(array.length)]);
        }
        return list;
    }


    public static class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

        public final TypedValue backgroundValue = new TypedValue();
        public int backgroundResId;

        public List<String> contacts;

        /**
         * Resolving with resolveRefs set to true follows theme references, so resourceId names the
         * drawable that onCreateViewHolder applies to every row for touch feedback.
         */
        public ContactAdapter(Context context, List<String> contacts) {
            // Obtain the selectableItemBackground attribute associated with the list item theme
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
            backgroundResId = backgroundValue.resourceId;
            this.contacts = contacts;
        }

        public String getContact(int pos) {
            return contacts.get(pos);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
            v.setBackgroundResource(backgroundResId);
            return new ContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            holder.contact = contacts.get(position);
            holder.nameView.setText(contacts.get(position));
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        public static class ContactViewHolder extends RecyclerView.ViewHolder {
            public String contact;
            public final View root;
            public final ImageView avatar;
            public final TextView nameView;

            public ContactViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                // The name view is looked up by the platform id text1, so the item layout must
                // give its label that id.
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + nameView.getText();
            }
        }
    }
}
