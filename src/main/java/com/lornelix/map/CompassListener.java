/*
 * Turns compass heading readings into the rotation angle of a RotateZoomImageView. start registers
 * for the orientation sensor at UI rate and turns the view's rotation on. stop unregisters and
 * turns rotation off. The state field makes a repeated call of either one do nothing. Each reading
 * is blended with the view's current angle, so the map turns gradually instead of jumping.
 */
package com.lornelix.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lornelix.logging.Log;

class CompassListener implements SensorEventListener {
    private static final String TAG = "CompassListener";
    private enum CompassState { ACTIVE, INACTIVE }
    /**
     * Smoothing weight: the new angle is ((P-1)·previous + reading)/P, so 2 gives a plain average
     * of the two angles.
     */
    private static final float COMPASS_PREDICT = 2;

    private RotateZoomImageView view;
    private SensorManager sensorManager;
    private CompassState state;

    public CompassListener(RotateZoomImageView view) {
        this.view = view;
        this.sensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        this.state = CompassState.INACTIVE;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] is the azimuth in degrees reported by the orientation sensor.
        float azimuth = sensorEvent.values[0];
        float prevA = view.getRotationAngle();

        // average across the 0/360 boundary
        if (azimuth - prevA > 180) {
            azimuth -= 360;
        } else if (prevA - azimuth > 180) {
            azimuth += 360;
        }

        // Example: with previous 350 and reading 10, the reading is shifted to 370 and the result
        // is 360; with previous 10 and reading 350, the reading is shifted to -10 and the result
        // is 0.
        float newA = (prevA * (COMPASS_PREDICT - 1) + azimuth) / COMPASS_PREDICT;
        // A negative blend falls back to the raw reading. Example: previous 5 and reading 350
        // (shifted to -10) average to -2.5, so 350 is used.
        if (newA < 0) {
            newA = sensorEvent.values[0];
        }
        view.setRotationAngle(newA);
    }

    public void start() {
        if (state == CompassState.INACTIVE) {
            final Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION /*3*/);
            if (compass != null) {
                sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.i(TAG, "compass does not supported");
            }
            state = CompassState.ACTIVE;
            view.setRotationEnabled(true);
        }
    }

    public void stop() {
        if (state == CompassState.ACTIVE) {
            sensorManager.unregisterListener(this);
            state = CompassState.INACTIVE;
            view.setRotationEnabled(false);
        }
    }

    public boolean isSupported() {
        final Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION /*3*/);
        return compass != null;
    }
}
