// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api;

import org.json.JSONObject;

public abstract class VKParser {
    /** Turns the whole answer into the request's model. */
    public abstract Object createModel(JSONObject object);
}
