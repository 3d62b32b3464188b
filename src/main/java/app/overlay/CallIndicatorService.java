package app.overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotec.android.R;

/**
 * Service that adds an overlay window over other apps as soon as it is created. It cannot be
 * bound.
 */
public class CallIndicatorService extends Service {

	public LayoutInflater layoutInflater;
	public View indicatorView;
	public TextView statusText;
	public Button indicatorButton;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Toast.makeText(this.getBaseContext(), "onCreate", Toast.LENGTH_LONG).show();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		
		// The window is sized to its content. TYPE_SYSTEM_ALERT needs the system alert
		// window permission. Since the window is not focusable and not touch-modal, touches
		// outside it go to the windows behind, and it gets them only as ACTION_OUTSIDE.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT,
			    WindowManager.LayoutParams.WRAP_CONTENT,
			    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
			    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    PixelFormat.TRANSLUCENT
			  );
		
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; 
		
		params.setTitle("Load Average");
		
		// We are setting the View now
		layoutInflater = (LayoutInflater) getBaseContext()
		        .getSystemService(LAYOUT_INFLATER_SERVICE);
		

		// Inflated with no parent, so the window's size and placement come from params.
		indicatorView = layoutInflater.inflate(R.layout.callindicator, null);
		statusText= (TextView) indicatorView.findViewById(R.id.status);
		
		indicatorView.setOnClickListener(new View.OnClickListener()
		{
		      @Override
		      public void onClick(View v) {
		    	  statusText.setText("yes you click me ");
		      }
		   });
		 

		wm.addView(indicatorView, params);
	}
	
	@Override
	public void onDestroy() {
		if (indicatorView != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(indicatorView);
			indicatorView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Null means bindService clients get no interface, so this service is only usable through
		// startService.
		return null;
	}

}
