/*
 * Starts a plain Thread that runs the given Runnable and returns it already started; also hands
 * out new, empty Binder objects.
 */
package app.overlay;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

public class ThreadLauncher {
	public ThreadLauncher(Context context, boolean new_version)
	{
		
	}
	
	public static Thread startThread(final Runnable r)
	{
		final Thread td = new Thread() {
			@Override
			public void run() { r.run(); }
		};
		td.start();
		return td;
	}
	
	public IBinder createBinder() { return new Binder(); }
}
