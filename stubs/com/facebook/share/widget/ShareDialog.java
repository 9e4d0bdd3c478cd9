// Stand-in for the Facebook SDK (com.facebook): no sign-in or Graph API here; the share dialog hands
// the photo to the Facebook app with an intent, as that app receives it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public static boolean canShow(Class<?> contentType) {
        return FacebookSdk.isInitialized() && contentType == SharePhotoContent.class;
    }

    public static void show(Activity activity, SharePhotoContent content) {
        SharePhoto photo = content.photos.get(0);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(FACEBOOK_PACKAGE)
                .putExtra(Intent.EXTRA_STREAM, photo.imageUrl)
                .putExtra(Intent.EXTRA_TEXT, photo.caption)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
