/*
 * Detects device shakes for the whole process and hands each one to a single registered
 * ShakeCallback, the one whose view's center is closest to the screen center. getInstance()
 * returns the singleton, created on first use. addCallback registers the sensor listeners when the
 * first callback arrives, and removeCallback, or a dispatch that leaves the list empty,
 * unregisters them. OrientationTracker keeps the min and max of azimuth, pitch and roll from
 * accelerometer and magnetometer readings. ShakeListener counts accelerometer peaks only while
 * that tracker reports real rotation, and resets the tracker after each peak. windowMs, threshold
 * and requiredCount tune detection; configure() changes them and resetDefaults() restores them.
 */
package com.norvabex.sspsdk.component.interaction;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;

import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.RomUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ShakeManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ShakeManager instance;

    public static ShakeManager getInstance() {
        if (instance == null) {
            synchronized (ShakeManager.class) {
                if (instance == null) {
                    instance = new ShakeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both sensors feed this one listener. Each event updates its own copy of the readings, then
     * orientation is recomputed from the latest pair and the running ranges widen.
     */
    public static class OrientationTracker implements SensorEventListener {
        private final float[] accelValues = new float[3];
        private final float[] magValues = new float[3];
        private final float[] rotationMatrix = new float[9];
        private final float[] orientationAngles = new float[3];
        private float minAzimuth = Float.MAX_VALUE;
        private float maxAzimuth = -Float.MAX_VALUE;
        private float minPitch = Float.MAX_VALUE;
        private float maxPitch = -Float.MAX_VALUE;
        private float minRoll = Float.MAX_VALUE;
        private float maxRoll = -Float.MAX_VALUE;

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, accelValues, 0, accelValues.length);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, magValues, 0, magValues.length);
                    break;
            }

            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            minAzimuth = Math.min(orientationAngles[0], minAzimuth);
            maxAzimuth = Math.max(orientationAngles[0], maxAzimuth);
            minPitch = Math.min(orientationAngles[1], minPitch);
            maxPitch = Math.max(orientationAngles[1], maxPitch);
            minRoll = Math.min(orientationAngles[2], minRoll);
            maxRoll = Math.max(orientationAngles[2], maxRoll);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void reset() {
            minAzimuth = Float.MAX_VALUE;
            maxAzimuth = -Float.MAX_VALUE;
            minPitch = Float.MAX_VALUE;
            maxPitch = -Float.MAX_VALUE;
            minRoll = Float.MAX_VALUE;
            maxRoll = -Float.MAX_VALUE;
        }

        /**
         * getOrientation gives radians, so 0.46 is about 26°; a range wider than that on any axis
         * since the last reset counts as movement. Before any sample arrives, the sentinel values
         * make this return false.
         */
        public boolean isMoving() {
            final float epsilon = 0.46f;
            if (minAzimuth == Float.MAX_VALUE || maxAzimuth == -Float.MAX_VALUE) {
                return false;
            }

            if (maxAzimuth - minAzimuth > epsilon) {
                return true;
            }

            if (maxPitch - minPitch > epsilon) {
                return true;
            }

            return maxRoll - minRoll > epsilon;
        }
    }

    /**
     * An inner, non-static class: it reads threshold, windowMs, requiredCount, orientationTracker
     * and dispatching from the enclosing manager.
     */
    public class ShakeListener implements SensorEventListener {
        /**
         * lastAxis is 0 for none, 1 for X and 2 for Y; lastX and lastY hold the last counted peak
         * on each axis.
         */
        private float lastX = 0, lastY = 0;
        private int lastAxis = 0;
        /**
         * Event timestamps of counted peaks, in nanoseconds; cleared at each check, so the list
         * holds at most requiredCount entries.
         */
        private final ArrayList<Long> timestamps = new ArrayList<>(32);
        private long lastTriggerTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive during a dispatch are dropped, so a callback cannot be
            // re-entered.
            if (dispatching) return;

            if (!detectShake(event)) return;

            try {
                dispatching = true;
                // Exceptions thrown by the callback are swallowed so the listener keeps running,
                // and finally always clears the flag.
                dispatchToNearest(ShakeManager.this);
            } catch (Throwable ignore) {
            } finally {
                dispatching = false;
            }
        }

        private boolean detectShake(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return false;
            if (!orientationTracker.isMoving()) return false;
            float curX = event.values[0];
            float curY = event.values[1];
            boolean added = false;

            // A peak counts when its magnitude reaches threshold and it either reverses sign from
            // the last X peak or follows a peak on the other axis. Repeated same-sign readings are
            // ignored, so holding the phone tilted does not count. X is checked first, and a Y
            // peak counts only when X did not.
            if (Math.abs(curX) >= threshold && (curX * lastX <= 0 || lastAxis != 1)) {
                lastAxis = 1;
                lastX = curX;
                timestamps.add(event.timestamp);
                added = true;
                // Resetting the tracker means the next peak also needs fresh rotation of more than
                // 0.46 rad.
                orientationTracker.reset();
            } else if (Math.abs(curY) >= threshold && (curY * lastY <= 0 || lastAxis != 2)) {
                lastAxis = 2;
                lastY = curY;
                timestamps.add(event.timestamp);
                added = true;
                orientationTracker.reset();
            }

            // Example with the defaults (requiredCount 2, windowMs 1000): peaks at 0.2 s and 0.9 s
            // give a deltaT of 0.7 s, which is a shake. Peaks at 0.2 s and 1.5 s are not, and the
            // 1.5 s peak is kept to start the next window. With requiredCount 1, any counted peak
            // is a shake because deltaT is 0.
            if (added && timestamps.size() >= requiredCount) {
                long deltaT = timestamps.get(timestamps.size() - 1) - timestamps.get(timestamps.size() - requiredCount);
                // Timestamps are in nanoseconds
                boolean isShake = deltaT < 1000000L * windowMs;
                timestamps.clear();
                if (isShake) {
                    lastX = 0;
                    lastY = 0;
                    lastAxis = 0;

                    // A shake within five seconds of the last reported one is suppressed, but the
                    // peak state is still cleared.
                    if (lastTriggerTime != 0 && event.timestamp - lastTriggerTime < 1000000000l * 5) {
                        isShake = false;
                    } else {
                        lastTriggerTime = event.timestamp;
                    }
                } else {
                    timestamps.add(event.timestamp);
                }
                return isShake;
            } else {
                return false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    private final ShakeListener shakeListener = new ShakeListener();
    private final OrientationTracker orientationTracker = new OrientationTracker();
    /**
     * Set only around a dispatch; addCallback clears it when it registers the sensors again.
     */
    volatile private boolean dispatching = false;
    private boolean registered = false;
    /**
     * Guarded by the manager's monitor, because addCallback, removeCallback and dispatchToNearest
     * all synchronize on this instance.
     */
    final private List<ShakeCallback> callbacks = new LinkedList<>();
    private int windowMs = 1000;
    /**
     * The defaults match resetDefaults(): a 1000 ms window, a threshold of 12 in accelerometer
     * units (m/s²), and two peaks.
     */
    private float threshold = 12.0f;
    private int requiredCount = 2;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magneticSensor;

    private ShakeManager() {
        final Context context = AppContext.getAppContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Unregisters both listeners and clears the orientation ranges once no callbacks remain; both
     * callers hold the monitor.
     */
    private void stopIfIdle() {
        if (callbacks.isEmpty() && registered) {
            sensorManager.unregisterListener(orientationTracker);
            sensorManager.unregisterListener(shakeListener);
            orientationTracker.reset();
            registered = false;
        }
    }

    /**
     * Picks the callback whose view center is nearest the center of the screen, using the system
     * display metrics, and removes entries that have no view. On a tie the earlier entry wins,
     * because the comparison is strict.
     */
    static void dispatchToNearest(ShakeManager manager) {
        synchronized (manager) {
            final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            int cx = dm.widthPixels / 2;
            int cy = dm.heightPixels / 2;

            double minDist = Double.MAX_VALUE;
            ShakeCallback nearest = null;
            int total = manager.callbacks.size();

            for (Iterator<ShakeCallback> it = manager.callbacks.iterator(); it.hasNext(); ) {
                ShakeCallback callback = it.next();
                if (callback == null || callback.getView() == null) {
                    it.remove();
                    continue;
                }

                int[] loc = new int[2];
                callback.getView().getLocationOnScreen(loc);
                // Example: on a 1080×1920 screen the center is (540, 960); a 300×200 view at (390,
                // 860) has its center at (540, 960), a distance of 0.
                int ecx = loc[0] + callback.getView().getWidth() / 2;
                int ecy = loc[1] + callback.getView().getHeight() / 2;
                double dist = Math.hypot(ecx - cx, ecy - cy);
                if (dist < minDist) {
                    minDist = dist;
                    nearest = callback;
                }
            }

            if (nearest != null) {
                RomUtils.vibrate();
                nearest.onShake();
            }
            // If removing stale entries emptied the list, the sensors are released here.
            manager.stopIfIdle();
        }
    }

    public synchronized void addCallback(ShakeCallback callback) {
        if (callback == null) return;
        // Duplicates are ignored, so each callback has at most one entry.
        if (callbacks.contains(callback)) return;
        callbacks.add(callback);

        if (!registered) {
            dispatching = false;
            orientationTracker.reset();
            // The accelerometer feeds both listeners, while the magnetometer feeds only the
            // tracker, for orientation.
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(orientationTracker, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(orientationTracker, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        registered = true;
    }

    public synchronized void removeCallback(ShakeCallback callback) {
        if (callback == null) return;
        callbacks.remove(callback);
        stopIfIdle();
    }

    /**
     * interval is in milliseconds and requiredCount is raised to at least 1; new values apply from
     * the next sensor event.
     */
    public void configure(int interval, float threshold, int requiredCount) {
        this.windowMs = interval;
        this.requiredCount = Math.max(requiredCount, 1);
        this.threshold = threshold;
    }

    public void resetDefaults() {
        windowMs = 1000;
        threshold = 12.0f;
        requiredCount = 2;
    }
}
