/*
 * AppCompat activity base that registers each instance with the UiManager singleton on creation
 * and removes it from that manager's activity stack on destruction.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.config.UiManager;

/**
 * Themed AppCompat Activity
 */
public class ThemedActivity extends AppCompatActivity
{
    /**
     * Class constructor
     */
    public ThemedActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiManager.getInstance().onActivityAttached(this);
    }

    @Override
    protected void onDestroy() {
        UiManager.getInstance().activityStack.remove(this);
        super.onDestroy();
    }
}
