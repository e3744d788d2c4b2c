// Stand-in for the iFlytek speech service's engine start-up callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
