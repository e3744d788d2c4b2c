// Stand-in for the Baidu update service's description of a newer release.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
    private final int versionCode;
    private final String versionName;
    private final String changeLog;

    AppUpdateInfo(int versionCode, String versionName, String changeLog) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changeLog = changeLog;
    }

    public int getAppVersionCode() {
        return versionCode;
    }

    public String getAppVersionName() {
        return versionName;
    }

    public String getAppChangeLog() {
        return changeLog;
    }
}
