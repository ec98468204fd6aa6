/*
 * Static helpers for screen metrics, density conversion, window styling, touch areas and an
 * animated click hint drawn over an ad container. Most methods stand alone and only read the given
 * Context or View. showClickHint and cancelAndRemove share one rule: each animated view keeps its
 * AnimatorSet in its tag, so the list that showClickHint returns can later be given to
 * cancelAndRemove to stop and detach the overlay.
 */
package com.norvabex.sspsdk.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.ad.item.Size;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewUtils
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ViewUtils {

    /**
     * Display height
     *
     * @param context context
     * @return display height
     */
    public static int getScreenHeight(@NonNull Context context) {
        // Comes from the resources' display metrics, which can leave out system bar areas;
        // getRealScreenHeight reads the physical display instead.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Display width
     *
     * @param context context
     * @return display width
     */
    public static int getScreenWidth(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp to px
     *
     * @param context context
     * @param dip     dp
     * @return px
     */
    public static int dpToPx(@NonNull Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input. For
        // example, 24dp at density 2.75 gives 66.0 + 0.5, which becomes 66, while 10dp at density
        // 1.5 gives 15.5, which becomes 15. Negative input is truncated toward zero.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * px to dp
     *
     * @param context context
     * @param px      px
     * @return dp
     */
    public static int pxToDp(@NonNull Context context, float px) {
        // Same rounding in the other direction: 100px at density 3 gives 33.83, which becomes 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * snap to density
     *
     * @param context context
     * @param px      px
     * @return px plus a density-dependent rounding offset
     */
    public static float snapToDensity(@NonNull Context context, float px) {
        float densityScale = context.getResources().getDisplayMetrics().density;
        // At density 2 and px 14 this is (28 + 0.5) / 2 + 0.5 = 14.75, the text size showClickHint
        // passes as DIP.
        return (px * densityScale + 0.5f) / densityScale + 0.5f;
    }

    /**
     * get activity
     *
     * @param context context
     * @return activity
     */
    public static Activity getActivity(@NonNull Context context) {
        // Returns null for a null context and also when the wrapper chain ends in a context that
        // is neither an Activity nor a ContextWrapper.
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Recurses through nested wrappers until it reaches an Activity or a context that is
            // not a wrapper.
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * enter immersive full-screen mode with a black status bar
     *
     * @param activity activity
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        //noinspection deprecation
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The window must draw the system bar backgrounds itself, or the status bar color set next
        // has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        // Display cutout mode only exists from Android P; setting short edges lets the full-screen
        // layout reach into a notch on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }


    /**
     * get real screen height
     *
     * @param context context
     * @return real screen height
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            // No window manager means no display to measure, so 0 is returned rather than a
            // guessed height.
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            // Real metrics include system decoration areas, so this can be taller than
            // getScreenHeight.
            display.getRealMetrics(dm);
        } else {
            display.getMetrics(dm);
        }
        return dm.heightPixels;
    }

    /**
     * get status bar height
     *
     * @param context context
     * @return status bar height
     */
    public static int getStatusBarHeight(Context context) {
        // Three sources are tried in order: window insets on R and above, a reflective inset read
        // on M to Q, then the platform status_bar_height dimension, and finally a fixed 24dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                // Gets all external insets.
                WindowInsets windowInsets = metrics.getWindowInsets();
                // Ignoring visibility reports the bar's height even while it is hidden, for
                // example after immersive mode is entered.
                Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
                return insets.top;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A failed lookup or call, or a result that is not an Integer, falls through to the
            // resource lookup below.
            try {
                Class<?> windowInsetsClass = Class.forName("android.view.WindowInsets");
                Method getSystemWindowInsetTopMethod = windowInsetsClass.getMethod("getSystemWindowInsetTop");
                Object obj = getSystemWindowInsetTopMethod.invoke(null);
                if (obj instanceof Integer) {
                    return (int) obj;
                }
            } catch (Exception e) {
                // Ignore this exception;
            }
        }
        // Also reached on R and above when the window manager is null.
        int statusBarHeightResId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightResId > 0) {
            return context.getResources().getDimensionPixelSize(statusBarHeightResId);
        }
        // Last resort when the platform dimension is not found; about 72px at density 3.
        return ViewUtils.dpToPx(context, 24);
    }

    /**
     * set round corners
     *
     * @param view   view
     * @param radius radius
     */
    public static void setRoundCorners(View view, final float radius) {
        // Below Lollipop there are no outlines, so the view is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rect is rebuilt from the current size each time an outline is requested,
                    // so the rounding follows later size changes.
                    Rect mRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(mRect, radius);
                }
            });
            view.setClipToOutline(true);
        }
    }

    /**
     * expand touch area
     *
     * @param hotView hot view
     * @param left    left
     * @param top     top
     * @param right   right
     * @param bottom  bottom
     */
    public static void expandTouchArea(final View hotView, final int left, final int top, final int right, final int bottom) {
        if (hotView == null) {
            return;
        }
        // Posted so the hit rect is read after layout; before layout it would be empty.
        hotView.post(new Runnable() {
            @Override
            public void run() {
                View parentView = (View) hotView.getParent();
                if (parentView == null) {
                    return;
                }
                Rect bounds = new Rect();
                // The hit rect is in the parent's coordinates, which is what TouchDelegate
                // expects.
                hotView.getHitRect(bounds);
                // Each margin grows the rect outward. A hit rect of (100, 100, 200, 150) with 20
                // on every side becomes (80, 80, 220, 170).
                bounds.left -= left;
                bounds.top -= top;
                bounds.right += right;
                bounds.bottom += bottom;
                // A parent holds one TouchDelegate, so this replaces any delegate set earlier on
                // the same parent.
                parentView.setTouchDelegate(new TouchDelegate(bounds, hotView));
            }
        });
    }

    /**
     * Cancel the running animator set stored in each view's tag and optionally detach the views.
     *
     * @param viewList     views to handle
     * @param shouldRemove whether to remove the views from their parents
     */
    public static void cancelAndRemove(List<View> viewList, boolean shouldRemove) {
        // A null or empty list is a no-op.
        if (viewList == null || viewList.size() == 0) {
            return;
        }
        for (View view : viewList) {
            if (view != null && view.getTag() instanceof AnimatorSet) {
                AnimatorSet animatorSet = (AnimatorSet) view.getTag();
                if (animatorSet.isRunning()) {
                    // Cancelling an Animator also delivers onAnimationEnd. For the ripple set from
                    // showClickHint, that end listener removes the whole overlay.
                    animatorSet.cancel();
                }
            }
            // Views without a parent are skipped, so the same list can be passed more than once.
            if (shouldRemove && view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * show animation at touch position for interactive ad
     *
     * @param container       container
     * @param touchPoint      touch point
     * @param rippleSize      ripple size
     * @param handClickSize   hand click size
     * @param backgroundColor background color
     * @param guideText       guide text
     * @param repeatCount     repeat count, infinite if not positive
     * @return view list
     */
    public static List<View> showClickHint(ViewGroup container, Point touchPoint, Size rippleSize, Size handClickSize, @ColorInt final int backgroundColor,
                                           String guideText, final int repeatCount) {
        // The transparent full-size overlay holds every hint view. Removing it from the container
        // removes the whole hint.
        final FrameLayout flAnimCover = new FrameLayout(container.getContext());
        flAnimCover.setBackgroundColor(Color.TRANSPARENT);
        container.addView(flAnimCover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        List<View> viewList = new ArrayList<>();
        ImageView ivRipple = new ImageView(container.getContext());
        FrameLayout.LayoutParams rippleParams = new FrameLayout.LayoutParams(rippleSize.getWidth(), rippleSize.getHeight());
        // Centers the ripple on the touch point: a 200-wide ripple at x = 540 gets a left margin
        // of 440.
        rippleParams.setMargins(touchPoint.x - rippleSize.getWidth() / 2, touchPoint.y - rippleSize.getHeight() / 2, 0, 0);
        ivRipple.setImageResource(R.drawable.qy_click_ripple);
        ivRipple.setAlpha(0f);
        ImageView ivHand = new ImageView(container.getContext());
        final FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(handClickSize.getWidth(), handClickSize.getHeight());
        // Offsets the hand's top-left by one fifteenth of its size above and left of the touch
        // point. A 150px hand gets a 10px offset.
        handParams.setMargins(touchPoint.x - handClickSize.getWidth() / 15, touchPoint.y - handClickSize.getHeight() / 15, 0, 0);
        ivHand.setImageResource(R.drawable.qy_click_hand);
        final View vAnimBack = new View(container.getContext());
        // A 1x1 view at the center, later scaled up to the container's size to spread the
        // background color outward.
        FrameLayout.LayoutParams vAnimBackParams = new FrameLayout.LayoutParams(1, 1);
        vAnimBackParams.gravity = Gravity.CENTER;
        vAnimBack.setBackgroundColor(backgroundColor);
        // The returned list is ordered overlay, ripple, hand, background, then guide text if
        // present.
        viewList.add(flAnimCover);
        flAnimCover.addView(ivRipple, rippleParams);
        viewList.add(ivRipple);
        flAnimCover.addView(ivHand, handParams);
        viewList.add(ivHand);
        flAnimCover.addView(vAnimBack, vAnimBackParams);
        viewList.add(vAnimBack);
        // The guide text is added only when text is given.
        if (!TextUtils.isEmpty(guideText)) {
            TextView guideTextView = new TextView(container.getContext());
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Puts the text 20dp below the hand's bottom edge. At touch y = 800, hand height 150
            // and density 3, the top margin is 1010.
            textParams.setMargins(0, touchPoint.y + handClickSize.getHeight() + ViewUtils.dpToPx(container.getContext(), 20), 0, 0);
            guideTextView.setText(guideText);
            guideTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(container.getContext(), 14));
            guideTextView.setTextColor(Color.WHITE);
            flAnimCover.addView(guideTextView, textParams);
            viewList.add(guideTextView);
        }

        // hand anim
        ObjectAnimator handScaleAnimX = ObjectAnimator.ofFloat(ivHand, "scaleX", 1.0f, 1.0f, 0.80f, 1.0f, 1.0f);
        // Five evenly spaced key values put the 0.8 press at the 500ms mark of each 1000ms cycle.
        ObjectAnimator handScaleAnimY = ObjectAnimator.ofFloat(ivHand, "scaleY", 1.0f, 1.0f, 0.80f, 1.0f, 1.0f);
        ObjectAnimator rippleScaleAnimX = ObjectAnimator.ofFloat(ivRipple, "scaleX", 0.8f, 2.0f);
        ObjectAnimator rippleScaleAnimY = ObjectAnimator.ofFloat(ivRipple, "scaleY", 0.8f, 2.0f);
        ObjectAnimator rippleAlphaAnim = ObjectAnimator.ofFloat(ivRipple, "alpha", 1.0f, 0.0f);
        // Scale targets are read from the container's current size. If the container has not been
        // laid out yet, both are 0 and the background view stays at scale 0.
        ObjectAnimator scaleAnimDiaX = ObjectAnimator.ofFloat(vAnimBack, "scaleX", 0f, container.getWidth());
        ObjectAnimator scaleAnimDiaY = ObjectAnimator.ofFloat(vAnimBack, "scaleY", 0f, container.getHeight());
        // A positive count n means n total plays, so the repeat count is n - 1; for example, 3
        // gives 2 repeats. Zero or below repeats forever.
        handScaleAnimX.setRepeatCount(repeatCount > 0 ? repeatCount - 1 : ValueAnimator.INFINITE);
        handScaleAnimX.setDuration(1000);
        handScaleAnimY.setRepeatCount(repeatCount > 0 ? repeatCount - 1 : ValueAnimator.INFINITE);
        handScaleAnimY.setDuration(1000);
        rippleScaleAnimX.setRepeatCount(repeatCount > 0 ? repeatCount - 1 : ValueAnimator.INFINITE);
        rippleScaleAnimX.setDuration(1000);
        rippleScaleAnimY.setRepeatCount(repeatCount > 0 ? repeatCount - 1 : ValueAnimator.INFINITE);
        rippleScaleAnimY.setDuration(1000);
        rippleAlphaAnim.setRepeatCount(repeatCount > 0 ? repeatCount - 1 : ValueAnimator.INFINITE);
        rippleAlphaAnim.setDuration(1000);
        // The background spread plays once, over 400ms, with no repeat.
        scaleAnimDiaX.setDuration(400);
        scaleAnimDiaY.setDuration(400);
        final AnimatorSet handAnimSet = new AnimatorSet();
        handAnimSet.play(handScaleAnimX).with(handScaleAnimY);
        // Storing each set in its view's tag is what lets cancelAndRemove find and cancel it.
        ivHand.setTag(handAnimSet);
        final AnimatorSet rippleAnimSet = new AnimatorSet();
        rippleAnimSet.play(rippleScaleAnimX).with(rippleScaleAnimY).with(rippleAlphaAnim);
        // The 500ms delay starts each ripple when the hand reaches its 0.8 press.
        rippleAnimSet.setStartDelay(500);
        ivRipple.setTag(rippleAnimSet);
        rippleAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // The ripple set outlasts the hand, ending at 500 + n * 1000ms, so its end removes the
            // whole overlay. With an infinite count this only happens after a cancel.
            @Override
            public void onAnimationEnd(Animator animator) {
                flAnimCover.removeAllViews();
                if (flAnimCover.getParent() != null) {
                    ((ViewGroup) flAnimCover.getParent()).removeView(flAnimCover);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // background anim
        final AnimatorSet scaleAnimDiaSet = new AnimatorSet();
        scaleAnimDiaSet.play(scaleAnimDiaX).with(scaleAnimDiaY);
        vAnimBack.setTag(scaleAnimDiaSet);
        scaleAnimDiaSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the spread finishes, the overlay takes the color itself and the scaled view
                // is removed.
                flAnimCover.setBackgroundColor(backgroundColor);
                if (vAnimBack.getParent() != null) {
                    ((ViewGroup) vAnimBack.getParent()).removeView(vAnimBack);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // All three sets start together; the ripple waits out its own delay.
        scaleAnimDiaSet.start();
        rippleAnimSet.start();
        handAnimSet.start();
        return viewList;
    }

    /**
     * Set text color recursive
     * @param view      The view to be modified by text
     * @param textColor Text color value
     */
    public static void setTextColorRecursive(View view, @ColorInt int textColor) {
        // Groups are checked first, so every descendant TextView is reached at any depth.
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; ++i) {
                setTextColorRecursive(viewGroup.getChildAt(i), textColor);
            }
        }else if(view instanceof TextView){
            TextView textView = (TextView)view;
            // Only TextView and its subclasses are recolored; other leaf views are left unchanged.
            textView.setTextColor(textColor);
        }
    }

    /**
     * Judge the view is visible on screen:
     *   determine whether itself and every parent view is visible.
     *
     * @param view View
     * @return true if it is visible on screen, otherwise false.
     */
    public static boolean isVisibleOnScreen(View view) {
        // A null view counts as not visible.
        if (view == null) {
            return false;
        }

        View selfOrParent = view;
        while (selfOrParent != null) {
            // Only visibility flags are checked; alpha, size, position and attachment are not
            // considered.
            if (selfOrParent.getVisibility() != View.VISIBLE) {
                return false;
            }
            ViewParent parent = selfOrParent.getParent();
            // The walk stops at the first parent that is not a View, such as the root of the view
            // hierarchy. A chain of all VISIBLE views returns true.
            if (!(parent instanceof View)) {
                break;
            }
            selfOrParent = (View) parent;
        }
        return true;
    }
}
