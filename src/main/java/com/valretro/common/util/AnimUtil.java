package com.valretro.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimUtil {

    /** Runs the animation resource on the view; the listener may be null. */
    public static void anim(View view, int animRes, Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /** Same as fadeIn(view, ms, true, listener). */
    public static void fadeIn(View view, long ms, Animation.AnimationListener listener) {
        fadeIn(view, ms, true, listener);
    }

    /**
     * Fades the view in over ms milliseconds.
     * @param changeVisibility true: the view is made VISIBLE before the fade starts; false: the
     *                         caller manages the view's visibility itself
     */
    public static void fadeIn(View view, long ms, boolean changeVisibility, Animation.AnimationListener listener) {
        if (changeVisibility) {
            view.setVisibility(View.VISIBLE);
        }
        fade(view, 0f, 1f, ms, null, listener);
    }

    /** Same as fadeOut(view, ms, true, listener). */
    public static void fadeOut(View view, long ms, Animation.AnimationListener listener) {
        fadeOut(view, ms, true, listener);
    }

    /**
     * Fades the view out over ms milliseconds.
     * @param changeVisibility true: the view is set GONE when the fade ends (before the
     *                         listener's onAnimationEnd); false: the caller manages the view's
     *                         visibility itself
     */
    public static void fadeOut(View view, long ms, boolean changeVisibility, Animation.AnimationListener listener) {
        fade(view, 1f, 0f, ms, changeVisibility ? view : null, listener);
    }

    private static void fade(View view, float from, float to, long ms, final View hideAtEnd,
                             final Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ms);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) listener.onAnimationStart(a);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (hideAtEnd != null) hideAtEnd.setVisibility(View.GONE);
                if (listener != null) listener.onAnimationEnd(a);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) listener.onAnimationRepeat(a);
            }
        });
        view.startAnimation(animation);
    }
}
