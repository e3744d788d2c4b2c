// Stand-in for the iFlytek speech service's entry point. Whether the speech component counts
// as installed is up to the run (setComponentInstalled); its download address is on this
// machine.
package com.iflytek.cloud;

import android.content.Context;

import com.dalteza.yling.constants.ApiConfig;

public class SpeechUtility {
    /** Download address of the speech component, on this machine. */
    public static final String COMPONENT_URL = ApiConfig.BASE_URL + "/speech-component.apk";

    private static SpeechUtility utility;
    private static volatile boolean componentInstalled = true;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        return utility;
    }

    /** The utility made by createUtility, or null before that. */
    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public String getComponentUrl() {
        return COMPONENT_URL;
    }

    /** Hand-off: a run decides whether the speech component is installed (default true). */
    public static void setComponentInstalled(boolean installed) {
        componentInstalled = installed;
    }

    static boolean isComponentInstalled() {
        return componentInstalled;
    }
}
