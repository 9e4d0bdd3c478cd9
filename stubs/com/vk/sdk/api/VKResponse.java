// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final JSONObject json;
    public final String responseString;
    public final Object parsedModel;

    public VKResponse(JSONObject json, String responseString, Object parsedModel) {
        this.json = json;
        this.responseString = responseString;
        this.parsedModel = parsedModel;
    }
}
