/*
 * Hosts the welcome and verification fragments in one container and routes back presses and
 * activity results to them. onCreate picks the first fragment from the "type" extra, and a link
 * click on the welcome screen stacks verification on top. onActivityResult forwards results to the
 * first visible ActivityResultFragment.
 */
package com.galvolia.uihelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import app.credentials.helper.R;
import app.credentials.helper.VerificationFragment;
import app.credentials.WelcomeFragment;
import app.credentials.helper.util.ActivityResultFragment;

import java.util.List;

public class LoginActivity extends AppCompatActivity implements WelcomeFragment.OnLinkClickListener {
    public final int loginRequestCode = 111;
    static {
        // Lets AppCompat use vector drawables from resources; the static block runs once when the
        // class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onLinkClicked(final Uri url) {
        // The clicked URL is not read. The fragment is added with a back stack entry so
        // popBackStack can later remove it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, new VerificationFragment(), "verification").addToBackStack(null).commit();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        List<Fragment> fragments =  getSupportFragmentManager().getFragments();
        // Stops after the first visible ActivityResultFragment, so only one fragment receives the
        // result.
        for (Fragment fragment : fragments) {
            if (fragment instanceof ActivityResultFragment && fragment.isVisible()) {
                ((ActivityResultFragment)fragment).handleActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        //The user has pressed the back button
        if(0 == getSupportFragmentManager().getBackStackEntryCount()) {
            finish();
        } else {
            List<Fragment> fragments =  getSupportFragmentManager().getFragments();
            for(Fragment fragment : fragments) {
                // A visible VerificationFragment handles back itself, and nothing is popped.
                if (fragment instanceof VerificationFragment && fragment.isVisible()) {
                    ((VerificationFragment)fragment).handleBack();
                    return;
                }
            }

            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_login);

        int type = 0;
        Bundle bundle = getIntent().getExtras();
        if(null != bundle) {
            type = bundle.getInt("type", 0);
        }

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragments and adding again would stack duplicates. Type 0, which is also the default
        // when there are no extras, shows welcome; any other value opens verification directly.
        if (null == savedInstanceState) {
            if(0 == type)
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, new WelcomeFragment(), "welcome").commit();
            else getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, new VerificationFragment(), "verification").addToBackStack(null).commit();
        }
    }

}
