/*
 * Provides back navigation shared by the app's fragments: a click listener and a swipe-right
 * gesture, both of which call the activity's onBackPressed. onAttach builds a GestureDetector
 * driven by FlingListener. Subclasses attach TouchListener to their views so touch events reach
 * that detector, which means TouchListener only works after onAttach has run.
 */
package com.dalteza.yling.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalteza.yling.util.common.LogUtil;

public class BaseFragment extends Fragment
{
    private static LogUtil logger = new LogUtil("BaseFragment", LogUtil.LogLevel.V);

    private GestureDetector gestureDetector;
    /**
     * Zero means the width has not been measured yet; it is filled from the display on the first
     * fling and reused after that.
     */
    private int screenWidth = 0;

    protected View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getActivity().onBackPressed();
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.gestureDetector = new GestureDetector(getActivity(), new FlingListener());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @SuppressLint("ClickableViewAccessibility")
    class TouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return gestureDetector.onTouchEvent(event);
        }
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            // Returning false leaves the down event unconsumed, so the view underneath still
            // handles its own clicks and scrolling.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (screenWidth == 0)
            {
                screenWidth = metrics.widthPixels;
            }

            try
            {
                // Only a rightward swipe counts. On a 1080 px wide screen it must travel more than
                // 162 px in x, drift less than 162 px in y, and move faster than 216 px per second
                // horizontally.
                if (end.getX() - start.getX() > screenWidth * 0.15)
                {
                    if (Math.abs(end.getY() - start.getY()) < screenWidth * 0.15)
                    {
                        if (Math.abs(velocityX) > screenWidth * 0.2)
                        {
                            getActivity().onBackPressed();
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            catch (Exception e)
            {
                logger.warn("onFling null");
                return false;
            }
        }
    }
}
