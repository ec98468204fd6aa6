/*
 * Shows a twist-the-phone prompt: a square TwistProgressView with a phone icon on top of it that
 * swings ±30°. A rotation-vector listener turns the device's change in azimuth into arc progress.
 * It calls TwistListener.onTwist once the accumulated turn reaches triggerAngle degrees. Sensing
 * and the swing animation run only while two flags are both set: active, which start() sets and
 * stop() clears, and visible, which the VisibilityTracker callback drives. Attaching to the window
 * or gaining focus starts visibility tracking, and detaching or losing focus unregisters the
 * sensor and stops tracking. A trigger calls stop(), so start() must be called again to re-arm the
 * view.
 */
package com.norvabex.sspsdk.component.interaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.RomUtils;
import com.norvabex.sspsdk.util.VisibilityTracker;

public class QyTwistView extends ConstraintLayout implements Playable {

    /**
     * Adds up the change in azimuth across sensor events, so a turn that crosses the ±180° seam
     * keeps accumulating; startSensing clears this state through reset() each time sensing begins.
     */
    private final class RotationListener implements SensorEventListener {
        private float accumulatedAngle = 0f;
        private float lastAngle = 0f;
        private boolean initialized = false;

        void reset() {
            accumulatedAngle = 0f;
            lastAngle = 0f;
            initialized = false;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                return;
            }

            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // orientation[0] is the azimuth in radians, roughly -π..π, so currentAngle lies in
            // about -180..180 degrees.
            float currentAngle = (float) Math.toDegrees(orientation[0]);

            // The first event only sets the baseline and gives a delta of zero, so the starting
            // heading never counts as a twist.
            if (!initialized) {
                lastAngle = currentAngle;
                initialized = true;
            }

            // Calculate shortest angular distance (handles 360° wrap-around)
            float delta = currentAngle - lastAngle;
            // Example: lastAngle 170 and currentAngle -170 give a raw delta of -340, which is
            // corrected to +20, the real short turn across the seam.
            if (delta > 180f) {
                delta -= 360f;
            } else if (delta < -180f) {
                delta += 360f;
            }
            accumulatedAngle += delta;
            lastAngle = currentAngle;

            // Progress is signed. With triggerAngle 40, an accumulated -20° gives -0.5, which
            // TwistProgressView draws as a 25° sweep counterclockwise from the top.
            progressView.setProgress(accumulatedAngle % 360f / triggerAngle);
            // A twist in either direction can trigger, and the int cast truncates, so 39.9° does
            // not count at a trigger of 40. stop() runs first so later events are dropped and the
            // callback fires once per start(). With no listener set the check never passes and
            // sensing continues.
            if ((int) Math.abs(accumulatedAngle) >= triggerAngle && listener != null) {
                stop();
                RomUtils.vibrate();
                listener.onTwist();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private final RotationListener rotationListener = new RotationListener();
    private TwistProgressView progressView;
    private ImageView phoneIcon;
    private AnimatorSet rotateAnimator;

    /**
     * Degrees of accumulated azimuth change needed to trigger; it also scales progress, so
     * reaching it maps to 1.0.
     */
    private int triggerAngle = 40;
    /**
     * Used as the track and icon tint and as the color painted over the track as progress; read
     * from the qy_twist_view styleable, defaulting to white and gray.
     */
    private int color;
    private int coverColor;

    private TwistListener listener;
    private VisibilityTracker visibilityTracker;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * registered records whether rotationListener is registered, which keeps starting and stopping
     * sensing idempotent; sensing needs both active and visible.
     */
    private boolean registered = false;
    private boolean active = false;
    private boolean visible = false;

    public QyTwistView(@NonNull Context context) {
        this(context, null);
    }

    public QyTwistView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QyTwistView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews();
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.qy_twist_view);
        try {
            color = array.getColor(R.styleable.qy_twist_view_qy_color, Color.WHITE);
            coverColor = array.getColor(R.styleable.qy_twist_view_qy_cover_color, Color.GRAY);
        } finally {
            array.recycle();
        }
    }

    private void initViews() {
        progressView = new TwistProgressView(getContext());
        progressView.setId(R.id.qy_twist_progress);
        progressView.setColors(color, coverColor);
        // A size of 0x0 with parent constraints means match-constraints, so with the 1:1 ratio the
        // progress view becomes the largest centered square that fits.
        LayoutParams progressViewLayoutParams = new LayoutParams(0, 0);
        progressViewLayoutParams.dimensionRatio = "1:1";
        progressViewLayoutParams.topToTop = LayoutParams.PARENT_ID;
        progressViewLayoutParams.bottomToBottom = LayoutParams.PARENT_ID;
        progressViewLayoutParams.leftToLeft = LayoutParams.PARENT_ID;
        progressViewLayoutParams.rightToRight = LayoutParams.PARENT_ID;
        addView(progressView, progressViewLayoutParams);

        phoneIcon = new ImageView(getContext());
        phoneIcon.setImageResource(R.drawable.qy_phone);
        phoneIcon.setId(R.id.qy_twist_phone_icon);
        phoneIcon.setColorFilter(this.color);
        LayoutParams phoneLayoutParams = new LayoutParams(0, 0);
        // This is only the starting ratio; onLayout sets the icon's real size and top margin from
        // the progress view's width.
        phoneLayoutParams.dimensionRatio = "4:6";
        phoneLayoutParams.topToTop = R.id.qy_twist_progress;
        phoneLayoutParams.leftToLeft = R.id.qy_twist_progress;
        phoneLayoutParams.rightToRight = R.id.qy_twist_progress;
        addView(phoneIcon, phoneLayoutParams);

        // Each swing goes from 0 to ±30° and back. setDuration on the set gives each child 1000
        // ms, so one right-then-left cycle takes two seconds.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(phoneIcon, "rotation", 0, 30, 0);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(phoneIcon, "rotation", 0, -30, 0);
        rotateAnimator = new AnimatorSet();
        rotateAnimator.playSequentially(oa1, oa2);
        rotateAnimator.setDuration(1000);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() reports a cancel and then an end. This flag stops onAnimationEnd from
            // restarting a cancelled loop, while a normal end restarts it for an endless swing.
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animation) {
                canceled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    rotateAnimator.start();
                }
            }
        });
        // The sensor handles come from the application context, not the view's, and are looked up
        // once here.
        sensorManager = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    private void startSensing() {
        // Runs only after start() and when nothing is registered yet, so a repeated visible
        // callback does not reset progress in the middle of a twist.
        if (active && !registered) {
            rotationListener.reset();
            rotateAnimator.start();
            sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
        }
    }

    private void stopSensing() {
        if (registered) {
            rotateAnimator.cancel();
            sensorManager.unregisterListener(rotationListener);
            registered = false;
        }
    }

    private void startVisibilityTracking() {
        // Created once and reused; both onAttachedToWindow and focus gain call start on it.
        if (visibilityTracker == null) {
            visibilityTracker = new VisibilityTracker(this, 1.0f, 200);
        }
        visibilityTracker.start(visibilityListener);
    }

    private final VisibilityTracker.VisibilityCallback visibilityListener = new VisibilityTracker.VisibilityCallback() {
        @Override
        public void onVisible() {
            visible = true;
            startSensing();
        }

        @Override
        public void onInvisible() {
            visible = false;
            stopSensing();
        }
    };

    public void setListener(TwistListener listener) {
        this.listener = listener;
    }

    public void setTriggerAngle(int triggerAngle) {
        this.triggerAngle = triggerAngle;
    }

    @Override
    public void stop() {
        active = false;
        stopSensing();
    }

    @Override
    public void start() {
        active = true;
        if (visible) {
            startSensing();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus or window visibility pauses sensing but leaves active set, so sensing
        // resumes on the next focus gain once the tracker reports visible again.
        if (hasWindowFocus && getWindowVisibility() == VISIBLE) {
            startVisibilityTracking();
        } else {
            stopSensing();
            if (visibilityTracker != null) {
                visibilityTracker.stop();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startVisibilityTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSensing();
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes the icon from the measured square: a 200 px progress view gives an 80×120 px icon,
        // pushed down 60 px from its top.
        LayoutParams lp = (LayoutParams) phoneIcon.getLayoutParams();
        int size = progressView.getMeasuredWidth();
        lp.setMargins(0, (int) (size * 0.3), 0, 0);
        lp.width = (int) (size * 0.4);
        lp.height = (int) (size * 0.6);
        phoneIcon.setLayoutParams(lp);
    }
}
