package com.jalranex.android.boldapp.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows that work is running: a spinning progress indicator over the activity's content, or a
 * rotating icon when a view (such as the refresh item) is given. The view may be null, for
 * example when the menu item's view does not exist yet; then nothing rotates.
 */
public class LoadingIconUtil {

    private static final String LOADING_TAG = "loading_icon";

    public static void startLoading(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View loading = content.findViewWithTag(LOADING_TAG);
        if (loading == null) {
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);
            progressBar.setTag(LOADING_TAG);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            content.addView(progressBar, params);
            loading = progressBar;
        }
        loading.bringToFront();
        loading.setVisibility(View.VISIBLE);
    }

    public static void startLoading(Activity activity, View view) {
        if (view == null) {
            return;
        }
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotation);
    }

    public static void stopLoading(Activity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View loading = content.findViewWithTag(LOADING_TAG);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    public static void stopLoading(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }
}
