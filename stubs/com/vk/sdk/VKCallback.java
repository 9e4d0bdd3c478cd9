// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T res);

    void onError(VKError error);
}
