package app.credentials.helper.util;

import android.content.Intent;

import app.credentials.BaseFragment;

/**
 * A credential screen that gets the activity results its host forwards (LoginActivity passes
 * them to the visible one).
 */
public class ActivityResultFragment extends BaseFragment {
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
