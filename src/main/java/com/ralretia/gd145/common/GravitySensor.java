package com.ralretia.gd145.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and reports the tilt of the landscape screen as roll and pitch in
 * degrees, 0,0 when the phone lies flat. Events flow only between register() and unregister().
 */
public class GravitySensor implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private GravitySensorListener listener;

    public GravitySensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setOnSensorListener(GravitySensorListener listener) {
        this.listener = listener;
    }

    public void register() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor axes belong to the portrait phone. The landscape screen's right is the
        // sensor's y and its top is the sensor's -x. Lowering the right edge gives a positive
        // roll, lifting the top edge a positive pitch. For example (0, -4.9, 8.5) gives a roll of
        // about 30.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        int roll = (int) Math.toDegrees(Math.atan2(-y, Math.sqrt(x * x + z * z)));
        int pitch = (int) Math.toDegrees(Math.atan2(-x, Math.sqrt(y * y + z * z)));
        if (listener != null) {
            listener.onSensorEvent(roll, pitch);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Gets the tilt in degrees on each accelerometer event.
     */
    public interface GravitySensorListener {
        void onSensorEvent(int roll, int pitch);
    }
}
