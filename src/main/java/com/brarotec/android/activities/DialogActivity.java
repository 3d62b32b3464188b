/*
 * Runs GenericActivity's fragment hosting unchanged, except that both a back press and popFragment
 * finish the activity rather than consulting a Cancelable fragment.
 */
package com.brarotec.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.contact.dialog.FragmentNavigator;

import java.util.List;

public class DialogActivity extends GenericActivity implements FragmentNavigator {
    public static final Class dialogClass = DialogActivity.class;

    @Override
    public List<Class> getBackStack() {
        return null;
    }
    @Override
    public void popFragment(){
        finish();
    }

    @Override
    public void showFragment(Fragment fragment, Class navigatedTo, boolean addToStack) {}

    @Override
    public void onBackPressed() {

        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
}
