// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0xf228;
    /** What the VK app answers when asked to sign in. */
    public static final String ACTION_SDK_AUTH = "com.vkontakte.android.action.SDK_AUTH";

    /** The VK API address. */
    public static String apiUrl = "https://api.vk.com";

    private static SharedPreferences prefs;
    private static VKAccessToken token;

    public static void initialize(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vk_sdk", Context.MODE_PRIVATE);
        token = VKAccessToken.load(prefs);
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static VKAccessToken getAccessToken() {
        return token;
    }

    /** Asks the VK app to sign in; its answer comes back through onActivityResult. */
    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(ACTION_SDK_AUTH).setPackage("com.vkontakte.android")
                .putExtra("scope", TextUtils.join(",", scope));
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) return false;
        String accessToken = data == null ? null : data.getStringExtra(VKAccessToken.ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            token = new VKAccessToken(accessToken, data.getStringExtra(VKAccessToken.USER_ID));
            token.save(prefs);
            callback.onResult(token);
        } else {
            String message = data == null ? null : data.getStringExtra("error");
            callback.onError(new VKError(VKError.VK_CANCELED, message != null ? message : "Login canceled"));
        }
        return true;
    }
}
