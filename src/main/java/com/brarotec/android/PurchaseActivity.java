/*
 * Shows the user's credit balance, an optional message passed in the starting intent, and buttons
 * to refresh purchases or buy more. A refresh hides its button, shows a progress marker and hands
 * PurchaseHandler to dataStore.refreshPurchases. Any message that handler gets runs UpdateTask,
 * which redraws the bar through getActionBarHelper and so restores the idle state. onDestroy drops
 * the handler and calls dataStore.release with 10.
 */
package com.brarotec.android;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppUtils;

public class PurchaseActivity extends BraroTecBaseUiActivity implements View.OnClickListener
{
    public static final int DEFAULT_TYPE = 1;

    public static String EXTRA_MESSAGE = "message";

    public String message = "";

    private Handler handler = null;

    /**
     * Built with the instance, so it can be run from PurchaseHandler at any time after
     * construction.
     */
    Runnable updateTask = new UpdateTask(this);

    @Override
	protected void onCreate( final Bundle savedInstanceState ) 
    { 
		super.onCreate( savedInstanceState );

		super.setScreenId( 33 );

		setContentView( R.layout.purchase_screen );

        ((ImageButton)findViewById( R.id.refresh_purchases ) ).setOnClickListener( this );
        ((Button)findViewById( R.id.add_more_stickers_button ) ).setOnClickListener( this );

        // Created on the main thread without a Looper argument, so its messages are handled on the
        // UI thread where views may be changed.
        handler = new PurchaseHandler( this );
        message = getIntent().getStringExtra( EXTRA_MESSAGE );
        // From here on message is never null; an absent extra becomes the empty string and hides
        // the message view.
        if( message == null ) message = "";

        final View messageView = findViewById( R.id.errorMsg );

        // show the message, if any
        if( message.length() == 0 )
        {
            messageView.setVisibility( View.GONE );
        }
        else
        {
            ((TextView)messageView).setText( message );
            messageView.setVisibility( View.VISIBLE );
        }
        // Sets the bar to its idle state: credits shown, refresh visible, progress hidden.
        getActionBarHelper();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler = null;
        dataStore.release((short) 10);
    }

    final void getActionBarHelper()
    {
        // Credits are divided by 100 for display: 250 shows as "$ 2.5", since Float.toString drops
        // the trailing zero.
        String money = "$ "+Float.toString( rms.getCredits() /100f );

        findViewById( R.id.topbar_purchase_in_progress ).setVisibility( View.INVISIBLE );
        findViewById( R.id.refresh_purchases ).setVisibility( View.VISIBLE );
        ((TextView)findViewById( R.id.sticker_credits ) ).setText( money );

        // Only on API 11 to 13 is the credits text placed left of the refresh button. If the
        // layout params are not RelativeLayout ones, the cast fails and the layout is left
        // unchanged.
        if( Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14)
        {
            try
            {
                final RelativeLayout.LayoutParams params =
                    ( RelativeLayout.LayoutParams )findViewById( R.id.sticker_credits ).getLayoutParams();
                
                params.addRule( RelativeLayout.LEFT_OF, R.id.refresh_purchases );
                findViewById( R.id.sticker_credits ).setLayoutParams( params );
            }catch (Exception e) {
                
            }
        }
    }

    public void onClick( final View v )
    {
        final int id = v.getId();
        if( id == R.id.refresh_purchases )
        {
            // refresh button click
            v.setVisibility( View.INVISIBLE );
            findViewById( R.id.topbar_purchase_in_progress ).setVisibility( View.VISIBLE );
            dataStore.refreshPurchases( handler );
        }
        else if( id == R.id.add_more_stickers_button )
        {
            AppUtils.startPurchase( this, dataStore, rms );
        }
    }

    /** Redraws the credits bar. */
    static class UpdateTask implements Runnable {
        final PurchaseActivity activity;

        UpdateTask(PurchaseActivity activity) {
            this.activity = activity;
        }

        public void run() {
            activity.getActionBarHelper();
        }
    }

    /** Gets the refresh result and restores the idle credits bar. */
    static class PurchaseHandler extends Handler {
        final PurchaseActivity activity;

        PurchaseHandler(PurchaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // The message's contents are ignored; any message simply redraws the bar.
            activity.updateTask.run();
        }
    }
}
