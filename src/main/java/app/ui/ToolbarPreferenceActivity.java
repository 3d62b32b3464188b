package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brarotec.android.R;

/**
 * A Preferences Activity with a toolbar
 */
public class ToolbarPreferenceActivity extends PreferenceActivity
{
    /**
     * Adds a toolbar to the dialog of a nested preference screen
     *
     * @param preferenceScreen
     *      Preference screen
     */
    public void addDialogToolbar(final PreferenceScreen preferenceScreen) {
        /**
         * Dialog from argument
         */
        final Dialog dialog = preferenceScreen.getDialog();

        /**
         * Parent layout around the list view of the dialog
         */
        final LinearLayout parent = (LinearLayout)dialog.findViewById(android.R.id.list).getParent();

        /**
         * Inflate the toolbar
         */
        final Toolbar toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, parent, false);

        /**
         * Add the toolbar to the parent at position 0
         */
        parent.addView(toolbar, 0);

        /**
         * Set toolbar title
         */
        toolbar.setTitle(preferenceScreen.getTitle());

        /**
         * Navigation click listener
         */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Navigation on a nested screen dismisses only its dialog and returns to the parent
            // list, not the activity.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Creates AppCompat widgets on pre-Lollipop devices when the default lookup returns no view
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        /**
         * Check if the default works
         */
        View result = super.onCreateView(name, context, attrs);

        /**
         * Default view found (so return that)
         */
        if (result != null) return result;

        /**
         * Lollipop and later need no compat widgets
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return result;

        // Only these five tags are replaced, and only pre-Lollipop. Any other unresolved tag
        // returns null and is left to the remaining inflater lookups.
        switch(name) {
            /**
             * Edittext
             */
            case "EditText":
                // The activity, not the passed context, becomes the widget's context.
                return new AppCompatEditText(this, attrs);

            /**
             * Spinner list
             */
            case "Spinner":
                return new AppCompatSpinner(this, attrs);

            /**
             * Checkbox view
             */
            case "CheckBox":
                return new AppCompatCheckBox(this, attrs);

            /**
             * Radio buttons
             */
            case "RadioButton":
                return new AppCompatRadioButton(this, attrs);

            /**
             * Checked text view
             */
            case "CheckedTextView":
                return new AppCompatCheckedTextView(this, attrs);
        }

        // Null here: the name matched none of the cases above.
        return result;
    }

    /**
     * View patcher
     *
     * @param savedInstanceState
     *      Bundle
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Runs after super so that the preference list already exists. The list's
        // great-grandparent must be a LinearLayout, or the cast below fails.
        super.onPostCreate(savedInstanceState);

        /**
         * The content layout sits three levels above the list view
         */
        final LinearLayout content = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();

        /**
         * Inflate the toolbar
         */
        final Toolbar toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, content, false);

        /**
         * Add the toolbar at the top of the view
         */
        content.addView(toolbar, 0);

        /**
         * Finish activity on click
         */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-level toolbar closes the whole activity, unlike nested screens, which
                // only close their dialog.
                finish();
            }
        });
    }

    /**
     * Screen tree click handler
     *
     * @param preferenceScreen
     *      Preference screem
     *
     * @param preference
     *      Preference
     *
     * @return boolean
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Always returns false, whatever super returns.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // Only nested PreferenceScreen items get a toolbar. addDialogToolbar reads their dialog,
        // so it relies on that dialog existing by this call.
        if (preference instanceof PreferenceScreen) addDialogToolbar((PreferenceScreen)preference);
        return false;
    }
}
