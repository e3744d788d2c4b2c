/*
 * Starts and stops endless scale and rotate animations on views. Two static flags record whether
 * the last call of each kind was a start or a stop. The flags are shared across all views:
 * stopping any view clears its flag, even while another view still animates.
 */
package com.dalteza.yling.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * 话筒波纹（缩放）与加载图标（旋转）动画。
 */
public class ViewAnimationUtils {

    private static boolean scaleRunning = false;
    private static boolean rotateRunning = false;

    /** 重复缩放，表示正在听 */
    public static void startScale(View view) {
        // The view grows from 1.0 to 1.3 around its centre. With REVERSE, one 600 ms leg grows and
        // the next shrinks, so a full pulse takes 1200 ms.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
        scaleRunning = true;
    }

    public static void stopScale(View view) {
        // clearAnimation removes whatever animation the view has, so on a view that is rotating
        // this also stops the rotation without clearing rotateRunning.
        view.clearAnimation();
        scaleRunning = false;
    }

    /** 显示加载图标并重复旋转 */
    public static void startRotate(View view) {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        // The linear interpolator keeps the speed constant at 360 degrees per 1000 ms, so repeats
        // join without slowing.
        animation.setInterpolator(new LinearInterpolator());
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        rotateRunning = true;
    }

    public static void stopRotate(View view) {
        view.clearAnimation();
        // INVISIBLE hides the icon but keeps its layout space.
        view.setVisibility(View.INVISIBLE);
        rotateRunning = false;
    }

    public static boolean isScaleRunning() {
        return scaleRunning;
    }

    public static boolean isRotateRunning() {
        return rotateRunning;
    }
}
