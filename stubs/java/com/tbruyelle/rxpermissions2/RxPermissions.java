// Stand-in for the RxPermissions helper: only the construction and logging switch the app
// uses; neither has any effect here.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

public class RxPermissions {
    public RxPermissions(Activity activity) {
    }

    public void setLogging(boolean logging) {
    }
}
