/*
 * Shows the country list from PhoneUtils in a dialog, with the last used country in the primary
 * color and scrolled near the top. A tap records a scroll position five rows above it and hands
 * the name and dial code to the listener, if one is set, before dismissing. The dialog also
 * dismisses itself in onPause, and every dismissal runs onDismiss, which pops the fragment from a
 * FragmentNavigator host. A listener should be set before a tap; without one, a tap changes only
 * the stored scroll position.
 */
package app.contact.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Logger;
import app.ui.widget.DividerItemDecoration;
import app.util.PhoneUtils;

import com.brarotec.android.R;

import java.util.List;

/**
 * Dialog listing countries. A chosen country goes to the listener, and closing tells a
 * FragmentNavigator host to pop it.
 */
public class CountryPickerFragment extends BaseDialogFragment
{
    public String TAG="CountryListFragment";
    public OnCountrySelectedListener listener = null;
    public RecyclerView recyclerView;

    public CountryAdapter adapter = null;

    /**
     * Scroll target in the fragment, distinct from the adapter's selectedIndex, which marks the
     * highlighted row.
     */
    public int selectedIndex = 0;


    /**
     * Hosts that are not FragmentNavigators are not notified.
     */
    private void notifyHostCancelled()
    {
        if (getActivity() instanceof FragmentNavigator)
            ((FragmentNavigator)getActivity()).popFragment();
    }

    private void initList()
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),null));

        adapter = new CountryAdapter(getActivity(), R.layout.country_list_item, R.id.country_name, R.id.country_code);

        // Scroll so the selected country shows a few rows below the top
        selectedIndex = adapter.getSelectedIndex()-5;
        // For example, a last index of 12 scrolls to 7, while 3 would give -2 and is clamped to 0.
        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }

        bindAdapter();
    }

    private void bindAdapter()
    {
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(selectedIndex);
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        // A cancel also dismisses, so onDismiss notifies the host.
    }

    @Nullable @Override public View onCreateView(final LayoutInflater inflater ,final ViewGroup container ,final Bundle savedInstanceState)
    {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.country_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        initList();
        Dialog dialog = getDialog();
        if (dialog!=null)
        {
            dialog.setTitle("Select Country");
        }
        return view;
    }


    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        notifyHostCancelled();
    }

    @Override public void onPause()
    {
        super.onPause();
        // Closing on pause means the dialog never outlives the screen, and the dismissal also pops
        // the host via onDismiss.
        dismiss();
    }

    public interface OnCountrySelectedListener
    {
        public void onCountrySelected(String countryName, String  dialCode);
    }

    public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder>
    {

        public final TypedValue tempValue = new TypedValue();
        public int layoutRes;
        public int nameResId;
        public int codeResId;
        public int selectableBackground;

        public Context context;

        public PhoneUtils.Country[] countries;

        public List<String> countryNames;

        public int selectedIndex;




        public CountryAdapter(Context context ,int layoutId ,int nameId ,int codeId)
        {
            // Resolves the theme's selectable background to a resource id, which each new row then
            // uses as its background.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, tempValue, true);
            selectableBackground = tempValue.resourceId;
            this.layoutRes = layoutId;
            this.nameResId = nameId;
            this.codeResId = codeId;
            this.context = context;

            countries = PhoneUtils.getCountryList();
            // Index of the last used country, highlighted in onBindViewHolder; a negative value
            // highlights nothing.
            selectedIndex = PhoneUtils.getLastCountryIndex();


        }

        public String getDialCode(int pos)
        {
            // Turns the numeric code into text, for example 44 into "44"; the row shows it as
            // "+44".
            return Integer.toString(countries[pos].code);
        }

        public String getCountryName(int pos)
        {
            return countries[pos].name;
        }

        @Override
        public int getItemCount()
        {
            return countries.length;
        }

        public class CountryViewHolder extends RecyclerView.ViewHolder
        {
            public View itemView;
            public TextView nameView;
            public TextView codeView;

            public String countryName;
            public String  dialCode;
            public int position;

            public CountryViewHolder(View view ,int nameId ,int codeId)
            {
                super(view);
                itemView = view;
                itemView.setTag(this);

                // A non-positive id skips the lookup and leaves that view null; the adapter checks
                // codeResId before touching codeView, but nameView is used unconditionally.
                if (nameId > 0)
                {
                    nameView = (TextView) view.findViewById(nameId);
                }

                if (codeId > 0)
                {
                    codeView = (TextView) view.findViewById(codeId);
                }

            }
        }

        @Override
        public void onBindViewHolder(final CountryViewHolder holder ,final int position0)
        {
            int accentColor = ContextCompat.getColor(getActivity(), R.color.myPrimaryColor);

            // Both branches set the color, because a recycled row would otherwise keep the accent
            // from the row it last showed.
            if (position0 == selectedIndex && selectedIndex >=0)
            {
                holder.nameView.setTextColor(accentColor);

                if (codeResId > 0)
                {
                    holder.codeView.setTextColor(accentColor);
                }

            }
            else
            {
                holder.nameView.setTextColor(Color.BLACK);

                if (codeResId > 0)
                {
                    holder.codeView.setTextColor(Color.BLACK);
                }

            }



            holder.countryName = countries[position0].name;
            holder.dialCode = getDialCode(position0);

            holder.nameView.setText(countries[position0].name);
            if (codeResId > 0)
            {
                holder.codeView.setText(Logger.wrap("+").append(getDialCode(position0)).toString());
            }
            holder.position = position0;


            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    CountryViewHolder cvh = (CountryViewHolder) v.getTag();

                    // The scroll target is stored before the listener check, so it changes even
                    // when no listener is set.
                    CountryPickerFragment.this.selectedIndex = position0-5;
                    if (CountryPickerFragment.this.selectedIndex < 0)
                        CountryPickerFragment.this.selectedIndex = 0;

                    if (listener == null)
                        return;

                    listener.onCountrySelected(cvh.countryName ,cvh.dialCode);
                    // Dismissing triggers onDismiss, which pops this fragment from a
                    // FragmentNavigator host.
                    dismiss();
                }
            });
        }

        @Override
        public CountryViewHolder onCreateViewHolder(final ViewGroup parent ,final int viewType)
        {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            // Every row gets the themed ripple background resolved in the constructor.
            itemLayout.setBackgroundResource(selectableBackground);
            return new CountryViewHolder(itemLayout, this.nameResId, this.codeResId);
        }

        public int getSelectedIndex()
        {
            return selectedIndex;
        }
    }

}
