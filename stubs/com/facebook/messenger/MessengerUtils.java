// Stand-in for the Messenger SDK (com.facebook.messenger): hands the image to the Messenger app with
// an intent, as that app receives it.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public final class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_NAME).setType(params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
