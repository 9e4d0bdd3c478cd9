// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiCommunity {
    public int id;
    public String name;
    public String photo_50;
    public String photo_100;
    public String photo_200;

    public VKApiCommunity(JSONObject from) {
        id = from.optInt("id");
        name = from.optString("name");
        photo_50 = from.optString("photo_50");
        photo_100 = from.optString("photo_100");
        photo_200 = from.optString("photo_200");
    }
}
