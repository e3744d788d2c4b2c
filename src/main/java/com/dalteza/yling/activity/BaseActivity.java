/*
 * Base activity that sets window flags to keep the screen on and show it over the lock screen. It
 * also hides the soft keyboard when a touch lands outside the focused text field, and sends the
 * task to the background on Back while the main fragment is showing. Each down event is checked
 * before normal dispatch, and hiding the keyboard never consumes the touch.
 */
package com.dalteza.yling.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalteza.yling.util.common.LogUtil;

public class BaseActivity extends AppCompatActivity {
    private static LogUtil log = new LogUtil("BaseActivity", LogUtil.LogLevel.V);
    /*
     * 隐藏软键盘
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 判断当前点击位置是否可以隐藏输入框
     * 
     * @param v  点击所在的view
     * @param event  触摸事件
     * @return 是否需要隐藏软键盘
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only a focused EditText can trigger hiding; a null or any other view leaves the keyboard
        // as it is.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            // Only the vertical band is tested and both bounds are strict: with top 100 and height
            // 50, rawY 120 keeps the keyboard while rawY 150 or 300 hides it.
            if (event.getRawY() > top && event.getRawY() < bottom) {
                // 点击位置在输入框的纵向范围内，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 保持屏幕常亮，锁屏时显示并点亮屏幕、解除锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
        // Window features must be requested before any content is added, so content views should
        // be set only after super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log.debug("onKeyDown keyCode: "+keyCode);
        // This compares the current fragment to the main fragment by reference; on that screen
        // Back keeps the activity alive in the background and consumes the event.
        if(keyCode == KeyEvent.KEYCODE_BACK && MainActivity.getFragment() == MainActivity.mainFragment){
            this.moveTaskToBack(true);
            return true;
        }  else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
