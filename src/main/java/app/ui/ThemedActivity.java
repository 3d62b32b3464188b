package app.ui;

import android.support.v7.app.AppCompatActivity;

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
}
