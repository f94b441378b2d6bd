/*
 * Records when the platform's one-shot significant-motion sensor last fired and reports the
 * elapsed time since then. The constructor looks up the sensor. RegisterSignificantMotionListener
 * arms the trigger, and each onTrigger stamps the time and re-arms it. If the sensor still cannot
 * be found at registration, the manager is marked invalid for good. From then on, registration
 * does nothing and queries return 1.
 */
package com.intel.authenticate.core.controllers;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.intel.authenticate.utils.MfaLog;

public class SignificantMotionManager {

    /**
     * An inner class, but it reaches its manager through the explicitly passed reference.
     */
    class TriggerListener extends TriggerEventListener {
        private SignificantMotionManager _significantMotionManager;

        TriggerListener(SignificantMotionManager motionProvider) {
            super();
            _significantMotionManager = motionProvider;
        }

        @Override
        public void onTrigger(TriggerEvent event) {
            _significantMotionManager.SetLastSignificantEvent();
            // The TriggerListener automatically unregister itself per the documentation,
            // requiring renew to re-register
            _significantMotionManager._sensorManager.requestTriggerSensor(this,_significantMotionManager._significantMotionSensor);
        }

    }

    /**
     * Wall-clock milliseconds of the last trigger. 0 means no trigger has been seen yet.
     */
    private long lastMotionEvent = 0;
    private SensorManager _sensorManager;
    private Sensor _significantMotionSensor;
    /**
     * Set to false only when no sensor exists, and never reset to true.
     */
    private boolean isValid = true;
    private TriggerListener _triggerListener;

    public SignificantMotionManager(SensorManager sensorManager) {
        super();
        _triggerListener = new TriggerListener(this);
        _sensorManager = sensorManager;
        _significantMotionSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    public void RegisterSignificantMotionListener() {
        if (!isValid) {
            return;
        }
        MfaLog.i("Register for Significant motion");
        // Retries the lookup in case the constructor got null.
        if (_significantMotionSensor==null) {
            _significantMotionSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (_significantMotionSensor==null) {
                isValid = false;
                return;
            }
        }
        _sensorManager.requestTriggerSensor(_triggerListener,_significantMotionSensor);
    }

    private void SetLastSignificantEvent() {
        if (isValid) {
            lastMotionEvent = System.currentTimeMillis();
        }
    }

    /**
     * Returns 1 when no sensor is available and 0 before any trigger. Otherwise it returns
     * milliseconds since the last trigger, so an event 1500 ms ago gives 1500.
     */
    public int GetLastSignificantEvent() {
        if (!isValid) {
            return 1;// no usable motion sensor: report a non-zero value so callers can proceed
        }
        if (lastMotionEvent==0) {
            return 0;
        }
        // Clamps gaps longer than Integer.MAX_VALUE ms (about 24.8 days), which the int cast below
        // would otherwise wrap to a wrong value.
        if (System.currentTimeMillis() - lastMotionEvent > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)(System.currentTimeMillis() - lastMotionEvent);
    }
}
