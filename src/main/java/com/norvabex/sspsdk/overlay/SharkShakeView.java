package com.norvabex.sspsdk.overlay;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.RomUtils;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * Full screen shake overlay for reward ads.
 */
class SharkShakeView implements Overlay {
    private final View rootView;
    private final ShakeDetector detector;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor gyroscope;
    private final Sensor magnetometer;
    /**
     * registered tracks whether the detector is attached to the sensors. destroyed only ever goes
     * from false to true, and once set it blocks any later registration.
     */
    private boolean registered = false;
    private boolean destroyed = false;
    private OverlayListener clickListener;

    /**
     * Inflates the overlay into the given parent and fills it from the ad. Sensors are only looked
     * up here; nothing listens until show or resume.
     */
    SharkShakeView(ViewGroup rootView, AdItem adItem, int shakeType, String shakeContent) {
        this.rootView = LayoutInflater.from(rootView.getContext())
                .inflate(R.layout.qy_layout_reward_full_shark_view, rootView, false);
        // The view is inflated with attachToRoot false, so it is added here with MATCH_PARENT in
        // both directions, replacing the layout's own params.
        rootView.addView(this.rootView, new ViewGroup.LayoutParams(-1, -1));

        QYNiceImageView appIcon = this.rootView.findViewById(R.id.qy_reward_shark_app_icon);
        ViewUtils.setRoundCorners(appIcon, ViewUtils.dpToPx(rootView.getContext(), 10.0F));
        appIcon.loadImage(adItem.getAppIcon());

        ((TextView) this.rootView.findViewById(R.id.qy_reward_shark_app_name)).setText(adItem.getAppName());
        ((TextView) this.rootView.findViewById(R.id.qy_reward_shark_title)).setText(adItem.getCreativeObject().optString("title"));

        if (shakeType == 1) {
            if (TextUtils.isEmpty(shakeContent)) {
                // Only type 1 sets the button title, falling back to this text when no content is
                // given.
                shakeContent = "可以提前领取到奖励哦~";
            }
            ((TextView) this.rootView.findViewById(R.id.qy_reward_shark_button_title)).setText(shakeContent);
        }

        detector = new ShakeDetector();
        sensorManager = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without that sensor type.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // If not default shake, then set 4s auto dismiss.
        if (shakeType != -1) {
            // This task is never removed, so destroy still runs 4000 ms later even if it was
            // already called. A repeated destroy finds nothing registered and no parent.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroy();
                }
            }, 4000);
        }

        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickBean clickBean = new ClickBean.ClickBeanBuilder().setAction(AdClickArea.LAYER_GRAPHIC)
                        .setView(v).setTag(CommonUtils.describeViewRect(v)).build();
                if (clickListener != null) {
                    clickListener.onAdClick(clickBean);
                }
            }
        });
    }

    /**
     * Resets the detector first, so the angle baseline comes from the first reading after
     * registration.
     */
    private void registerSensors() {
        if (!registered && !destroyed) {
            detector.reset();
            SensorManager sensorManager = this.sensorManager;
            sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(detector, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(detector, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        registered = true;
    }

    @Override
    public void setListener(OverlayListener listener) {
        this.clickListener = listener;
    }

    @Override
    public synchronized void show() {
        registerSensors();
    }

    @Override
    public synchronized void resume() {
        registerSensors();
    }

    @Override
    public synchronized void pause() {
        if (registered) {
            // One unregister call detaches the detector from all three sensors.
            sensorManager.unregisterListener(detector);
            detector.reset();
            registered = false;
        }
    }

    @Override
    public synchronized void destroy() {
        // Set before unregistering, so a later show or resume cannot register the detector again.
        destroyed = true;
        if (registered) {
            sensorManager.unregisterListener(detector);
            detector.reset();
            registered = false;
        }

        if (rootView != null) {
            ViewGroup parentView = (ViewGroup) rootView.getParent();
            if (parentView != null) {
                parentView.removeView(rootView);
            }
        }
    }

    static void notifyShake(SharkShakeView overlay) {
        if (overlay.clickListener != null) {
            ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                    .setView(overlay.rootView).setAction(AdClickArea.SHAKE).build();
            overlay.clickListener.onAdClick(clickBean);
        }
    }

    /**
     * Compares device tilt against the first accelerometer reading since the last reset. Gyroscope
     * and magnetometer events are ignored.
     */
    class ShakeDetector implements SensorEventListener {
        private float angleA = Float.MAX_VALUE;
        private float angleB = Float.MAX_VALUE;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // This is the angle between the device z axis and the measured vector. Lying flat
                // (0, 0, 9.8) gives 0 degrees; upright (0, 9.8, 0) gives 90.
                float angle = (float) Math.toDegrees((float) Math.acos(z / Math.sqrt(x * x + y * y + z * z)));
                // Float.MAX_VALUE marks an unset angle. Only the first reading becomes the
                // baseline; each later one replaces angleB.
                if (angleA == Float.MAX_VALUE) {
                    angleA = angle;
                } else {
                    angleB = angle;
                }
                // A change of more than 20 degrees from the baseline counts, e.g. 5 to 30 degrees.
                // After it is reported, the next reading becomes a new baseline.
                boolean shaking = angleA != Float.MAX_VALUE && angleB != Float.MAX_VALUE && Math.abs(angleB - angleA) > 20F;
                if (shaking) {
                    reset();
                    RomUtils.vibrate();
                    SharkShakeView.notifyShake(SharkShakeView.this);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // ignored
        }

        /**
         * Clears both angles so the next reading becomes a new baseline.
         */
        public void reset() {
            angleA = Float.MAX_VALUE;
            angleB = Float.MAX_VALUE;
        }
    }
}
