// Stand-in for the iFlytek speech service's result codes (only the codes the app uses).
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21002;

    private ErrorCode() {
    }
}
