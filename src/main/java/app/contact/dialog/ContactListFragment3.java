/*
 * Shows phone contacts from a list of BraroTecAPI.ContactInfo in a RecyclerView, and reacts to
 * taps according to the mode read from the fragment arguments. In view mode, a tap on a row or its
 * photo reports the contact to the host activity, while the call button or a long press places a
 * call through UiManager. In pick mode, rows toggle a checkbox, and checked phone numbers are
 * collected in checkedContacts. onAttach must succeed first because the listeners assume the host
 * is an OnContactsInteractionListener. onCreate builds the ImageLoader that the scroll listener
 * pauses and onPause resumes. filterContacts stores the trimmed query, which the adapter uses to
 * highlight the matching part of each name.
 */
package app.contact.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Logger;
import app.config.UiManager;
import app.contacts.ContactsManager;
import app.ui.widget.DividerItemDecoration;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.ImageLoader;
import app.util.LetterTileProvider;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.widget.ThumbImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactListFragment3 extends BaseFragment implements TextCallback
{
    /**
     * Mode values read from the "mode" argument in onCreate; MODE_PICK switches rows to checkboxes
     * and allocates checkedContacts.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_PICK = 1;
    public static final int MODE_SELECT_ALL = 3;

    public String TAG = "ContactsBraroTecFragment";

    /**
     * Shared value stored for every checked number; only the keys of checkedContacts are ever
     * read.
     */
    public final Integer checkedValue = new Integer(1);
    public int mode = MODE_VIEW;
    public Boolean multiSelect = false;
    public String cancelLabel = "Cancel";
    public String okLabel = "Ok";
    public String initialQuery = null;
    public String pendingQuery = null;

    public String emptyMessage = "No matching contacts!!";

    public RecyclerView recyclerView = null;
    public TextView emptyView = null;


    public Cursor cursor = null;
    public boolean searchMode = false;
    public ContactAdapter adapter = null;
    public String query = "";
    public int scrollPosition = 0;
    public boolean flagUnused = false;
    /**
     * Window width in pixels
     */
    public int screenWidth;


    public boolean resizePhotos = true;
    public float photoScale = 0.8F;
    public boolean showPhotos = true;

    /**
     * Set to null here and not assigned in this class; the adapter works from its own contacts
     * list.
     */
    public MatrixCursor filterCursor = null;


    public ImageLoader photoLoader;
    public LetterTileProvider letterTileProvider;
    public int thumbSize;


    public boolean keepQuery = false;

    /**
     * Keyed by phone number; allocated only in MODE_PICK, so it stays null in other modes.
     */
    public HashMap<String,Integer> checkedContacts;



    /**
     * The cast fails fast at attach time, so the later listener.onContactSelected call can rely on
     * the host type.
     */
    @Override public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (OnContactsInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+ " must implement OnContactsInteractionListener");
        }

    }

    @Override public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // keepQuery is false unless changed before onCreate; onSaveInstanceState writes the same
        // "query" key under that same condition.
        if (keepQuery && savedInstanceState!=null)
        {
            query = savedInstanceState.getString("query");
        }

        Bundle args = getArguments();

        if (args!=null)
        {
            // -1 marks a missing argument, so the default MODE_VIEW stays unless "mode" was
            // supplied.
            int tMode = args.getInt("mode" ,-1);
            if (tMode != -1)
                mode = tMode;
        }

        if (MODE_PICK==mode )
        {
            checkedContacts = new HashMap<String, Integer>(16);
        }

        screenWidth = DisplayUtils.getScreenWidth(getActivity());
        // Thumbnails are sized from the screen width; for example, 1080 px at scale 0.8 gives 864.
        thumbSize = (int)(screenWidth *photoScale);
        photoLoader = new ImageLoader(getActivity(), thumbSize)
        {
            // The loader hands back the key and URIs as Objects; they are cast back and routed to
            // loadPhoto with the loader's own size.
            @Override public Bitmap processBitmap(final Object name ,final Object photoUri ,final Object fallbackUri)
            {
                return loadPhoto((String)name, (android.net.Uri)photoUri, (Uri)fallbackUri, getImageSize());
            }

            @Override public void onImageLoaded(final ImageView imageView ,final Bitmap bitmap)
            {
                ((ThumbImageView)imageView).setImageBitmap(bitmap);
            }
        }
        ;

        letterTileProvider = new LetterTileProvider(getActivity(), getResources().getDimensionPixelSize(R.dimen.letter_tile_size));
        // The placeholder gets the same circular crop as loaded photos, so a row does not change
        // shape when its photo arrives.
        Bitmap placeHolderBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_contact_picture_holo_light);
        placeHolderBitmap = BitmapUtils.cropCircle(placeHolderBitmap, photoScale);

        photoLoader.setLoadingBitmap(placeHolderBitmap);
        photoLoader.setImageCache(getActivity().getSupportFragmentManager(), 0.1f);

    }

    @Override public View onCreateView(final LayoutInflater inflater ,final ViewGroup container ,final Bundle savedInstanceState)
    {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.contact_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        emptyView = (TextView) view.findViewById(R.id.emptyview);

        adapter = new ContactAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // Dragging pauses the loader, and idle or settling resumes it, so image work waits
            // until the finger leaves the list.
            @Override public void onScrollStateChanged(final RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // Pause image loading while the list is being dragged
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    getPhotoLoader(ContactListFragment3.this).setPauseWork(true);
                }
                else
                {
                    getPhotoLoader(ContactListFragment3.this).setPauseWork(false);
                }
            }

            @Override public void onScrolled(final RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

            }
        });


        return view;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens the system contact editor with an insert intent; the new contact is not fed
            // back here.
            case R.id.menu_add_contact:
                {
                    Intent i = new Intent(Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_URI);
                    startActivity(i);
                    break;
                }
            case R.id.menu_search:
                {
                    // The search key is forwarded to the activity only when AppUtils reports that
                    // fragments are unsupported.
                    if (!AppUtils.supportsFragments())
                    {
                        getActivity().onSearchRequested();
                    }
                    break;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause()
    {
        super.onPause();
        // Clears any pause left by a drag, so image loading cannot stay blocked after the fragment
        // leaves the screen.
        photoLoader.setPauseWork(false);
    }

    @Override public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (keepQuery && !TextUtils.isEmpty(query))
        {
            outState.putString("query", query);
        }
    }


    @Override public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes are reported only when the host is a FragmentNavigator.
        if (listener2 != null)
        {
            listener2.showFragment(this ,ContactListFragment3.class, isVisibleToUser);
        }
    }

    /**
     * The static helpers take the fragment explicitly; the anonymous listeners and the inner
     * adapter reach fragment state and actions through them.
     */
    public static void handleCallClick(final ContactListFragment3 fragment, final View view)
    {
        fragment.notifyContactSelected(view);
    }

    public static void callFromHolder(final ContactListFragment3 fragment, final ContactAdapter.ContactViewHolder tag)
    {
        fragment.placeCall(tag);
    }

    public static View.OnClickListener getCallButtonListener(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.callButtonListener;
    }

    public static HashMap getCheckedContacts(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.checkedContacts;
    }

    public static Integer getCheckedValue(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.checkedValue;
    }

    public static String getQuery(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.query;
    }

    public static float getPhotoScale(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.photoScale;
    }

    public static boolean getResizePhotos(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.resizePhotos;
    }

    public static ImageLoader getPhotoLoader(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.photoLoader;
    }

    public static LetterTileProvider getLetterTileProvider(final ContactListFragment3 contactListFragment3)
    {
        return contactListFragment3.letterTileProvider;
    }



    private void placeCall(ContactAdapter.ContactViewHolder vh)
    {
        // The row's phone, name, id and type come from the holder filled in onBindViewHolder; -1L
        // is passed as the fixed fifth argument.
        UiManager.getInstance().startCall(getActivity(), vh.phone, vh.name, vh.contactId, -1L, vh.type);
    }

    private void notifyContactSelected(final View view)
    {
        // The clicked view must carry its ContactViewHolder as tag; onBindViewHolder sets that tag
        // on mainLayout and photoView.
        ContactAdapter.ContactViewHolder viewHolder = (ContactAdapter.ContactViewHolder)view.getTag();
        listener.onContactSelected(viewHolder.contactId ,viewHolder.name ,viewHolder.phone ,viewHolder.type);
    }

    private Bitmap loadPhoto(final String imageKey ,final android.net.Uri photoUri ,final Uri fallbackUri ,final int imageSize)
    {

        // When the fragment is no longer attached there is no activity to take a content resolver
        // from, so null is returned instead.
        if (!isAdded() || getActivity() == null)
        {
            return null;
        }

        // With resizing, the photo is loaded at thumbSize and cropped to a circle; otherwise it is
        // loaded at the size the loader asked for, uncropped.
        if (resizePhotos)
        {
            Bitmap thumbnail = BitmapUtils.loadContactPhoto(getActivity().getContentResolver(), imageKey, photoUri, fallbackUri, thumbSize);
            return BitmapUtils.cropCircle(thumbnail, photoScale);
        }

        return BitmapUtils.loadContactPhoto(getActivity().getContentResolver(), imageKey, photoUri, fallbackUri, imageSize);
    }

    @Override public void filterContacts(final String newQuery)
    {
        // Trimming means "ann " after "ann" compares equal, so the method returns early and does
        // nothing.
        String trimmedNewQuery = newQuery.trim();

        // Normalises a null query to "" so the equals check below cannot throw.
        if (TextUtils.isEmpty(query))
        {
            query = "";
        }

        boolean isClear = TextUtils.isEmpty(trimmedNewQuery);

        if (query.equals(trimmedNewQuery))
        {
            return;
        }

        Logger.log("Searching contacts: ", trimmedNewQuery);

        query = trimmedNewQuery;

        // Only an empty query changes the list, by removing every row; a non-empty query takes
        // effect through the highlight when rows are next bound.
        if (isClear)
            adapter.setContacts(null);

    }

    /**
     * Of these methods, this fragment calls only onContactSelected.
     */
    public interface OnContactsInteractionListener
    {
        public void onAddContactRequested();
        public void onContactSelected(long contactId ,String contactName ,String phone ,int phoneType );
        public void onContactUriSelected(Uri contactUri);
    }

    /**
     * Set on each row's call button, so a tap there places a call rather than selecting the
     * contact.
     */
    public View.OnClickListener contactClickListener = new View.OnClickListener()
    {
            @Override
            public void onClick(final View v)
            {

                ContactAdapter.ContactViewHolder tag = (ContactAdapter.ContactViewHolder) v.getTag();
                callFromHolder(ContactListFragment3.this, tag);


            }
    };

    public OnContactsInteractionListener listener;

    /**
     * Set on the photo outside pick mode; the photo's tag is its holder, so the tap reports that
     * contact to the host.
     */
    public View.OnClickListener callButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            handleCallClick(ContactListFragment3.this,v);
        }
    };


    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>
    {
        public TextAppearanceSpan highlightSpan;
        public TextAppearanceSpan boldSpan;
        public AlphabetIndexer indexer;
        public LayoutInflater inflater;

        public List<BraroTecAPI.ContactInfo> contacts = null;

        /**
         * The checkbox tag is the row's phone number, so rows with the same number share one key
         * and toggle the same entry.
         */
        @SuppressLint("test") public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                String tag = (String)buttonView.getTag();

                if (isChecked)
                {
                    getCheckedContacts(ContactListFragment3.this).put(tag,getCheckedValue(ContactListFragment3.this));
                }
                else
                {
                    getCheckedContacts(ContactListFragment3.this).remove(tag);
                }

            }
        };


        /**
         * Both spans use the searchTextHiglight style; only highlightSpan is applied in
         * onBindViewHolder.
         */
        public ContactAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            highlightSpan = new TextAppearanceSpan(ContactListFragment3.this.getActivity(), R.style.searchTextHiglight);
            boldSpan = new TextAppearanceSpan(ContactListFragment3.this.getActivity(), R.style.searchTextHiglight);
        }


        /**
         * Case-insensitive search in the default locale; it returns -1 for an empty query or no
         * match. For example, "Mary Ann" with the query "ann" gives 5.
         */
        private int indexOfQuery(String text)
        {
            int index = -1;
            if (!TextUtils.isEmpty(getQuery(ContactListFragment3.this)))
            {
                index = text.toLowerCase(Locale.getDefault()).indexOf(getQuery(ContactListFragment3.this).toLowerCase(Locale.getDefault()));
            }
            return index;
        }

        @Override
        public int getItemCount()
        {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public ContactViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {

            View itemLayout = inflater.inflate(R.layout.contact_list_item_expandable, parent, false);
            // The holder fixes its mode when it is created, choosing between the call button and
            // the checkbox for its whole life.
            ContactViewHolder vh = new ContactViewHolder(itemLayout, mode);
            itemLayout.setTag(vh);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ContactViewHolder viewHolder, final int pos)
        {
            // contacts is non-null here because getItemCount reports 0 rows while it is null.
            BraroTecAPI.ContactInfo ci = contacts.get(pos);

            if (!ci.lookupdone)
            {
                // Only unresolved entries trigger a lookup by number suffix; the return value is
                // not used in this method.
                ContactsManager.findContactBySuffix(ci.phone);
            }

            String phoneMatch = ci.photouri;
            String name = ci.name;
            String number = ci.phone;

            // Tagging the views with their holder lets the shared listeners get the row's data
            // back from the clicked view.
            viewHolder.mainLayout.setTag(viewHolder);
            viewHolder.mainLayout.setOnClickListener(checkBoxClickListener);
            viewHolder.mainLayout.setOnLongClickListener(longClickListener);

            viewHolder.callButton.setTag(viewHolder);
            viewHolder.callButton.setOnClickListener(ContactListFragment3.this.contactClickListener);
            viewHolder.name= name;

            viewHolder.phone = number;


                int phoneType = 0;
                viewHolder.type = phoneType;
                // With type 0 (custom) the given label "Other" is used, so a row reads like
                // "5550100 (O)": the number plus the label's first letter.
                CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, "Other");

                String label = "";

                viewHolder.displayLabel = label;
                viewHolder.phoneView.setText(number + Logger.wrap(" (").append(phoneLabel.charAt(0)).append(")").toString());

                if (mode == MODE_PICK)
                {
                    viewHolder.checkBox.setTag(number);
                    // The listener is detached before setChecked so that restoring a recycled
                    // row's state does not write into checkedContacts.
                    viewHolder.checkBox.setOnCheckedChangeListener(null);

                    // Checked state is rebuilt from the map by number, because recycled checkboxes
                    // keep the previous row's state.
                    viewHolder.checkBox.setChecked(checkedContacts!=null ? (getCheckedContacts(ContactListFragment3.this).get(number)!=null)  : false);
                    viewHolder.checkBox.setOnCheckedChangeListener(checkChangeListener);

                }

            // Bind the name.
            int matchStart = indexOfQuery(name);
            if (matchStart == -1)
            {
                viewHolder.nameView.setText(name);

                if (!TextUtils.isEmpty(query))
                {
                    //no match
                }
            }
            else
            { //Calculate the match
                final SpannableString highlightedName = new SpannableString(name);

                // The span covers the query's length from the match start; for "Mary Ann" and
                // "ann" that is 5 to 8.
                highlightedName.setSpan(highlightSpan, matchStart, matchStart + getQuery(ContactListFragment3.this).length(), 0);
                viewHolder.nameView.setText(highlightedName);
            }

            // Bind the letter tile as the contact photo.
            viewHolder.photoUri = null;
            viewHolder.contactId = ci.id;

            viewHolder.photoView.setTag(viewHolder);

            if (mode != MODE_PICK)
            {
                viewHolder.photoView.setOnClickListener(ContactListFragment3.getCallButtonListener(ContactListFragment3.this));
            }

            // The photo is always a letter tile built from the name, cropped to a circle only when
            // resizePhotos is set.
            if (resizePhotos)
            {
                viewHolder.photoView.setImageBitmap(BitmapUtils.cropCircle(letterTileProvider.getLetterTile(ci.name), photoScale));
            }
            else
            {
                Bitmap letterTile = letterTileProvider.getLetterTile(ci.name);
                viewHolder.photoView.setImageBitmap(letterTile);

            }


        }





        public void setContacts(final List<BraroTecAPI.ContactInfo> contacts)
        {
            // The old count is captured before the list is replaced, so that clearing, for
            // example, 12 rows removes exactly positions 0 to 11.
            int oldCount = getItemCount();
            this.contacts = contacts;

            if (this.contacts!=null)
            {
                this.notifyDataSetChanged();
            }
            else
            {
                this.notifyItemRangeRemoved(0, oldCount);
            }
        }


        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            public final View itemView;
            public int type = 0;

            public int mode = MODE_VIEW;

            public String name;
            public String phone;
            public String displayLabel;
            public long contactId = 0;
            public View actionsView;

            public CheckBox checkBox;
            public ThumbImageView photoView;
            public ImageButton callButton;
            public TextView nameView;
            public TextView phoneView;
            public View mainLayout;
            public Uri photoUri;

            /**
             * Looks up the row's views by id. The actions view is hidden when present, and pick
             * mode swaps the call button for the checkbox.
             */
            public ContactViewHolder(View view, int mode)
            {
                super(view);
                itemView = view;
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
                phoneView = (TextView) itemView.findViewById(android.R.id.text2);
                photoView = (ThumbImageView)itemView.findViewById(android.R.id.icon);
                callButton = (ImageButton)itemView.findViewById(R.id.callcontact);
                checkBox = (CheckBox)itemView.findViewById(R.id.checkbox);

                actionsView = itemView.findViewById(android.support.v4.R.id.actions);
                mainLayout = itemView.findViewById(R.id.mainlayout);

                if (actionsView != null)
                {
                    actionsView.setVisibility(View.GONE);
                }

                name = "";
                phone = "";

                this.mode = mode;

                if (this.mode == MODE_PICK)
                {
                    callButton.setVisibility(View.GONE);
                    checkBox.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Set on every row's main area. In pick mode performClick toggles the checkbox, which fires
     * checkChangeListener; otherwise the tap selects the contact.
     */
    public View.OnClickListener checkBoxClickListener = new View.OnClickListener()
    {
        @Override public void onClick(final View v)
        {
            ContactAdapter.ContactViewHolder tag = (ContactAdapter.ContactViewHolder) v.getTag();
            if (mode == MODE_PICK)
                tag.checkBox.performClick();
            else
            {
                handleCallClick(ContactListFragment3.this, v);
            }

        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {

        @Override public boolean onLongClick(final View v)
        {
            ContactAdapter.ContactViewHolder tag = (ContactAdapter.ContactViewHolder) v.getTag();
            // Returning false in pick mode leaves the long press unconsumed; otherwise it places a
            // call and consumes the event.
            if (mode == MODE_PICK)
                return false;
            else
            {
                callFromHolder(ContactListFragment3.this, tag);
                return true;
            }

        }
    };

}
