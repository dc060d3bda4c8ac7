/*
 * Forwards every sensor reading to the service's onOrientationSensor and ignores accuracy changes.
 */
package com.zennolin.ProfileScheduler;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorChangeListener implements SensorEventListener {

    /**
     * Receives each event; it is held for the listener's whole lifetime.
     */
    final PSService service;

    SensorChangeListener(PSService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        service.onOrientationSensor(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
