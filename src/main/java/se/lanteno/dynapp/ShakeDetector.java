/*
 * Detects shakes from accelerometer readings and calls an OnShakeListener when one is seen. start2
 * and stop register and unregister the sensor listener on short-lived threads. running and
 * registered are guarded by one lock, so a stop issued before a pending start's thread runs
 * cancels that start. Readings are sampled at most about every 100 ms and compared with the
 * previous sample to estimate movement.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener{
            /**
             * Starting at 0 makes the first reading pass the 100 ms check with a huge elapsed
             * time, so its speed is near zero and it only seeds the last values.
             */
            private long lastUpdate = 0;
            private float last_x;
            private float last_y;
            private float last_z;

            private OnShakeListener listener = null;

private Context context;

private final Object lock = new Object();
private boolean running = false;
private boolean registered = false;

public ShakeDetector(Context context) {
    super();
    this.context = context;
}

public void setListener(OnShakeListener listener) {
    this.listener = listener;
}

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {

}

public void start2(){
    synchronized (lock) { running = true; }
    new Thread(new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
            if (!running || registered) return;
            SensorManager senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (senAccelerometer!=null){
                // Records whether registration succeeded, so a failed or sensorless start leaves
                // registered false and a later start2 can try again.
                registered = senSensorManager.registerListener(ShakeDetector.this, senAccelerometer , SensorManager.SENSOR_DELAY_GAME);
            }
            }
        }
    }).start();
}

public void stop(){
    synchronized (lock) { running = false; }
    new Thread(new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
            // A start2 issued after this stop makes the thread skip unregistering.
            if (running) return;
            SensorManager senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            senSensorManager.unregisterListener(ShakeDetector.this);
            registered = false;
            }
        }
    }).start();

}

@Override
public void onSensorChanged(SensorEvent event) {

    Sensor mySensor = event.sensor;

    if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long curTime = System.currentTimeMillis();

        // Readings 100 ms or less after the last sample are dropped without updating the stored
        // values.
        if ((curTime - lastUpdate) > 100) {

            long diffTime = (curTime - lastUpdate);
            lastUpdate = curTime;

            // The change in the sum of the three axes is scaled by 10000 over the elapsed ms. A
            // change of 5.2 over 100 ms gives 520, and a change of 40 over 100 ms gives exactly
            // 4000, which still does not count. Movements on two axes in opposite directions
            // cancel out.
            float speed = Math.abs(x + y + z - last_x - last_y - last_z)
                    / diffTime * 10000;

            if (speed > 4000) {
                if(listener != null) listener.onShake();
            }
            last_x = x;
            last_y = y;
            last_z = z;
        }
    }
}

/**
 * Callback for a detected shake; it is called on the thread that delivers sensor events.
 */
public interface OnShakeListener{
    public void onShake();
}
}
