// Stands in for the analytics SDK (UMeng analytics and a feedback service, neither of which can be
// had here): it keeps what each service was configured with and counts the feedback screens asked
// for, as there is no feedback screen to open.
package com.ximalaya.baby.dataanalyse;

import android.app.Application;
import android.content.Context;

public class AnalyticsSdk {
    private static String[] sUMengConfig;
    private static Application sFeedbackApplication;
    private static String[] sFeedbackConfig;
    private static int sFeedbackOpens;

    public static void initUMeng(Context context, String appKey, String appSecret, String channel) {
        sUMengConfig = new String[] {appKey, appSecret, channel};
    }

    public static void initFeedback(Application application, String appKey, String appSecret) {
        sFeedbackApplication = application;
        sFeedbackConfig = new String[] {appKey, appSecret};
    }

    /** Feedback opens only once it was initialised. */
    public static void openFeedback() {
        if (sFeedbackApplication != null) {
            sFeedbackOpens++;
        }
    }

    /** {appKey, appSecret, channel}, or null before initUMeng. */
    public static String[] getUMengConfig() {
        return sUMengConfig;
    }

    /** {appKey, appSecret}, or null before initFeedback. */
    public static String[] getFeedbackConfig() {
        return sFeedbackConfig;
    }

    public static int getFeedbackOpens() {
        return sFeedbackOpens;
    }
}
