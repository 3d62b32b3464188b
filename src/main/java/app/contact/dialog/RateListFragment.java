/*
 * Lets the user pick a country from a list and then shows that country's call rates in the same
 * RecyclerView. A tap on a country row shows the progress dialog and asks BraroTecAPI for that
 * country's rates. The reply arrives through the callback field at onResponseCallback, which fills
 * a RateAdapter and swaps it in for the country adapter. A back press while rates are shown swaps
 * the country list back in. The views must be set in onCreateView before initList runs, and
 * progressDialog must exist before any row is tapped.
 */
package app.contact.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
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

import app.ui.widget.DividerItemDecoration;
import app.util.DialogUtils;
import app.util.PhoneUtils;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.ArrayList;
import java.util.List;

public class RateListFragment extends BaseFragment
{
	public static final String TABNAME = "Rates";
	
	private final String TAG = "RateListFragment";
	private RecyclerView 	recyclerView;
	private CountryAdapter 	countryAdapter = null;
	private RateAdapter		rateAdapter = null;
	/**
	 * True only while the rate list is attached; onBackPressed uses it to decide whether to
	 * consume the back press.
	 */
	private boolean			hasResults = false;
	private View			countryLayout;
	private TextView		headerText;
	/**
	 * Row to scroll to when the country list is shown again, kept five rows above the chosen
	 * country and floored at 0.
	 */
	private int	 			selectedPosition = 0;
	/**
	 * Record count of the last rate response; RateAdapter reads it to choose the destination
	 * label.
	 */
	private long			recordCount = 0;
	/**
	 * Created in onCreateView, shown when a country is tapped, and dismissed on response, back
	 * press or view destruction.
	 */
	private ProgressDialog 	progressDialog = null;

	public RateListFragment() { }

	public interface RecordListener
	{
		public void onRecord(String value, String label);
	}

	/**
	 * Binds the PhoneUtils country array and colours the row at selectedIndex with the primary
	 * colour. A tap on a row starts the rate request.
	 */
	public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder>
	{
		private PhoneUtils.Country[] 	countries;
		private List<String>	  		names;
		private final TypedValue 		outValue = new TypedValue();
		private int 					backgroundRes;
		/**
		 * A codeResId of 0 or less means the code view is never looked up, coloured or filled.
		 */
		private int						layoutRes, nameResId, codeResId;
		private int						selectedIndex;
		private Context					context;

		/**
		 * Resolves the theme's selectableItemBackground once; its resource id becomes the
		 * background of every inflated row.
		 */
		public CountryAdapter(Context context, int layoutRes, int nameResId, int codeResId)
		{
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
			backgroundRes = outValue.resourceId;
			this.layoutRes = layoutRes;
			this.nameResId = nameResId;
			this.codeResId = codeResId;
			this.context = context;
			countries = PhoneUtils.getCountryList();
			// Read once here; nothing in this adapter changes it later, so tapping a country does
			// not move the highlight.
			selectedIndex = PhoneUtils.getLastCountryIndex();
		}

		public String getCountryCode(int position)
		{
			// Country code as a plain decimal string, e.g. code 44 gives "44"; the binder adds the
			// "+" for display.
			return Integer.toString(countries[position].code);
		}

		public String getCountryName(int position)
		{
			return countries[position].name;
		}
		
		@Override
		public int getItemCount()
		{
			return countries.length;
		}

		@Override
        public void onBindViewHolder(final CountryViewHolder holder, final int position)
		{
			int color = ContextCompat.getColor(getActivity(), R.color.myPrimaryColor);
            // A negative selectedIndex highlights no row, because the second check fails for every
            // position.
            if (position == selectedIndex && selectedIndex >= 0)
            {
                holder.nameView.setTextColor(color);
                if (codeResId > 0) holder.codeView.setTextColor(color);
            }
            else
            {
            	holder.nameView.setTextColor(Color.BLACK);
                if (codeResId > 0) holder.codeView.setTextColor(Color.BLACK);
            }
            // The click listener reads these values back through the view tag, so they must be set
            // on every bind to match the reused row.
            holder.countryName = countries[position].name;
            holder.countryCode = getCountryCode(position);
            holder.countryId   = countries[position].code;
			holder.nameView.setText(countries[position].name);
            if (codeResId > 0) holder.codeView.setText("+" + getCountryCode(position));
            holder.position = position;
            holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CountryViewHolder holder = (CountryViewHolder) v.getTag();
					// Scroll target five rows above the tapped row, e.g. position 20 gives 15 and
					// position 3 gives -2, clamped to 0.
					selectedPosition = position - 5;
					if (selectedPosition < 0) selectedPosition = 0;
					headerText.setText(holder.countryName + " Rates");
					// The dialog stays up until onResponseCallback or onBackPressed dismisses it.
					progressDialog.show();
					BraroTecAPI.getInstance().get_countryrate (holder.countryId,
															  holder.countryCode,
															  callback);
				}
			});
        }

		@Override
		public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            view.setBackgroundResource(backgroundRes);
            return new CountryViewHolder(view, nameResId, codeResId);
        }
		
		public class CountryViewHolder extends RecyclerView.ViewHolder
		{
			public TextView 	nameView;
			public TextView 	codeView;
			public View 		itemView;
            public String 		countryName;
            public String 		countryCode;
            public int			position;
            public long			countryId;

			public CountryViewHolder(View view, int nameResId, int codeResId) 
			{
	            super(view);
	            itemView = view;
	            // Lets the click listener get the holder back from the clicked view through
	            // getTag.
	            itemView.setTag(this);
	            if (nameResId > 0) nameView = (TextView)view.findViewById(nameResId);
	            if (codeResId > 0) codeView = (TextView)view.findViewById(codeResId);
	        }
		}

		public int getSelectedIndex()
		{
			return selectedIndex;
		}
	}

	/**
	 * Holds the destination/rate pairs that onResponseCallback appends for one country.
	 */
	public class RateAdapter extends RecyclerView.Adapter<RateAdapter.RateViewHolder>
	{
		public class Rate
		{
			public Rate(String destination, double rate)
			{
				this.destination = destination;
				this.rate 		 = rate;
			}
			public String destination;
			public double rate;
		}

		private final TypedValue 		outValue = new TypedValue();
		private int 					backgroundRes;
		private Context					context;
		private List<Rate> rates = new ArrayList<Rate>();

		public RateAdapter(Context context)
		{
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
			backgroundRes = outValue.resourceId;
			this.context = context;
		}

		/**
		 * Sends no change notification; onResponseCallback detaches this adapter before clearing
		 * it and attaches it again afterwards.
		 */
		public void clear()
		{
			rates.clear();
		}

		@Override
		public int getItemCount()
		{
			return rates.size();
		}

		public void addRate(String destination, double rate)
		{
			rates.add(new Rate(destination, rate));
		}

		@Override
		public RateViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_rate_item, parent, false);
			view.setBackgroundResource(backgroundRes);
			return new RateViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RateViewHolder holder, final int position)
		{
			Rate rate = rates.get(position);

			// With at most one record, the single destination gets " (Anywhere)" added to its
			// name.
			if (recordCount > 1)
			{
				holder.nameView.setText(rate.destination);
			}
			else
			{
				holder.nameView.setText(rate.destination + " (Anywhere)");
			}

			// A rate of 1.5 is shown as "1.5 cents/min".
			holder.rateView.setText(String.valueOf(rate.rate) + " cents/min");
		}

		public class RateViewHolder extends RecyclerView.ViewHolder
		{
			public TextView nameView;
			public TextView rateView;

			public RateViewHolder(View view)
			{
				super(view);
				nameView = (TextView)view.findViewById(R.id.country_name);
				rateView = (TextView)view.findViewById(R.id.country_rate);
			}
		}
	}

	/**
	 * Shared by every rate request; each reply goes to onResponseCallback.
	 */
	private BraroTecAPI.ResponseCallback callback = new BraroTecAPI.ResponseCallback()
	{
		@Override
		public void onResponse(final BraroTecAPI.Response response)
		{
			onResponseCallback(response);
		}
	};

	public void onResponseCallback(final BraroTecAPI.Response response)
	{
		// The dialog is dismissed before the early returns, so it also closes on a null response
		// or a detached fragment.
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (response == null) return;

		FragmentActivity activity = getActivity();
		if (activity == null) return;

		// A "CONNFAIL" result shows the connection error and leaves the country list in place; any
		// other result is treated as a rate list.
		if (response.result.equals("CONNFAIL"))
		{
			DialogUtils.showConnectionError(activity);
		}
		else
		{
			// The adapter is detached before clearing and refilling, so the RecyclerView never
			// binds the half-filled list.
			recyclerView.setAdapter(null);
			if (rateAdapter == null)
			{
				rateAdapter = new RateAdapter(activity);
			}
			rateAdapter.clear();
			// Reads reccount entries from records, so records must hold at least that many.
			for (int i = 0; i < response.reccount; i++)
			{
				rateAdapter.addRate(response.records[i].destination, response.records[i].rate);
			}
			// Set before the adapter is attached, so binding uses the new count for the
			// "(Anywhere)" choice.
			recordCount = response.reccount;
			hasResults = true;
			countryLayout.setVisibility(View.VISIBLE);
			recyclerView.setAdapter(rateAdapter);
		}
	}

	/**
	 * Sets up the layout manager, animator and divider once, builds the country adapter, and
	 * starts five rows above the last used country.
	 */
	private void initList()
	{
		LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration (new DividerItemDecoration(getActivity(), null));

		countryAdapter = new CountryAdapter(getActivity(), 
										    R.layout.country_list_item,
								 		    R.id.country_name,
								 		    R.id.country_code);

		selectedPosition = countryAdapter.getSelectedIndex() - 5;
		if (selectedPosition < 0) selectedPosition = 0;
		resetList();
	}

	/**
	 * Sets rateAdapter to null, so the next response builds a new adapter; the rates header is
	 * hidden again.
	 */
	private void resetList()
	{
		hasResults = false;
		recyclerView.setAdapter(countryAdapter);
		recyclerView.scrollToPosition(selectedPosition);
		rateAdapter = null;
		countryLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onBackPressed()
	{
		// A pending request's dialog is closed on every back press, even when the press is not
		// consumed.
		if (progressDialog.isShowing()) progressDialog.dismiss();
		// Returns true when the press only left the rate list; false lets the caller handle back.
		if (hasResults)
		{
			resetList();
			return true;
		}
		return false;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.rate_list, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		countryLayout = view.findViewById(R.id.countryLayout);
		headerText = (TextView)view.findViewById(R.id.country);
		// Must run after recyclerView and countryLayout are found, because resetList uses both.
		initList();
		progressDialog = DialogUtils.createProgressDialog(getActivity(), "Fetching Rates...");
		return view;
	}
	
	@Override
    public void onResume()
	{
        super.onResume();
        // On each resume, passes this fragment and its class to the navigator, when one is set.
        if (navigator != null)
        {
        	navigator.showFragment (this, RateListFragment.class, true);
        }
    }

	@Override
	public void onDestroyView()
	{
		// Checked for null because the dialog is only created in onCreateView.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroyView();
	}
}
