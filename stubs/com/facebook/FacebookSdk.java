// Stand-in for the Facebook SDK (com.facebook): no sign-in or Graph API here; the share dialog hands
// the photo to the Facebook app with an intent, as that app receives it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    private static Context applicationContext;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
