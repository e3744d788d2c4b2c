// Stand-in for the iFlytek speech service's error report: a code and a readable description.
package com.iflytek.cloud;

public class SpeechError {
    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? description + "(错误码:" + code + ")" : description;
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
