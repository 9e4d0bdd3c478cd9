// Stand-in for the Facebook SDK (com.facebook): no sign-in or Graph API here; the share dialog hands
// the photo to the Facebook app with an intent, as that app receives it.
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
    public final String caption;
    public final Uri imageUrl;

    private SharePhoto(Builder builder) {
        caption = builder.caption;
        imageUrl = builder.imageUrl;
    }

    public static final class Builder {
        private String caption;
        private Uri imageUrl;

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
