// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk;

import android.content.SharedPreferences;

public class VKAccessToken {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";

    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    void save(SharedPreferences prefs) {
        if (prefs != null) prefs.edit().putString(ACCESS_TOKEN, accessToken).putString(USER_ID, userId).apply();
    }

    static VKAccessToken load(SharedPreferences prefs) {
        String token = prefs.getString(ACCESS_TOKEN, null);
        return token == null ? null : new VKAccessToken(token, prefs.getString(USER_ID, null));
    }
}
