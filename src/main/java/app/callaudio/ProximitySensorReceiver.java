/*
 * Turns proximity sensor readings into near or far events for any number of listeners. One shared
 * instance registers with the sensor manager when the first listener is added and unregisters when
 * the last is removed. Each reading is compared with a threshold, and listeners are notified only
 * when the near state flips.
 */
package app.callaudio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.util.Logger;

import com.brarotec.android.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Proximity sensor receiver
 */
public class ProximitySensorReceiver implements SensorEventListener {

    public static final String TAG = "ProximityReceiver";
    public static interface ProximityListener {
        public void onProximityChanged (boolean near);
    }

    // Receiver can work with multiple listeners
    static public List<ProximityListener> listeners;
    static public SensorManager sensorManager;
    static public Sensor proximitySensor;
    /**
     * Last reported state; a notification fires only when a reading flips it.
     */
    static public boolean near = false;
    /**
     * Distance below which the reading counts as near. When the sensor's maximum range is at most
     * this value, it is lowered to the range minus 0.1; for example a range of 1.0 gives 0.9, so a
     * reading at the maximum still counts as far.
     */
    static public float threshold = 2f;
    static public Context context;
    public static ProximitySensorReceiver instance;

    /**
     * Overwrites every static field, including replacing the listener list with an empty one.
     */
    public ProximitySensorReceiver (Context context_) {
        instance = this;
        listeners = new ArrayList <>();
        context = context_;
        sensorManager = (SensorManager) context_.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Creates the instance on first use with the application context.
     */
    public static ProximitySensorReceiver getInstance () {
        if (instance != null) {
            return instance;
        }
        return new ProximitySensorReceiver(MainApplication.getAppContext());
    }

    /**
     * Unregisters from the sensor once the list is empty.
     */
    public static void removeListener (ProximityListener listener) {
        getInstance();

        listeners.remove (listener);
        if (listeners.size () == 0) {
            sensorManager.unregisterListener(instance);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null) return;

        float max = event.sensor.getMaximumRange();
        String msg = "Sensor max range" + max;
        if (max <= threshold) {
            threshold = (float) (max- 0.1);
        }

        float distance = event.values[0];
        msg = Logger.begin ("onSensorChanged() -> ").
                append ("Values: length(").append(event.values.length).append ("), ").
                append(Arrays.toString(event.values)).toString();

        if (distance < threshold) {
            if (!near) {
                near = true;
                notifyListeners(true);
            }
        }
        else {
            if (near) {
                near = false;
                notifyListeners(false);
            }
        }
    }

    private void notifyListeners(boolean near) {
        if (listeners.size() == 0) return;

        for (ProximityListener listener : listeners) {
            listener.onProximityChanged(near);
        }
    }

    /**
     * Registers with the sensor only when the list is empty, so further listeners share one
     * registration at normal delay.
     */
    public static void addListener (ProximityListener listener) {
        getInstance();
        if (listeners.size() == 0) {
            sensorManager.registerListener(instance, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL
            );
        }
        listeners.add (listener);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
