// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;

public abstract class VKApiBase {
    /** The group the methods belong to, e.g. "docs" for docs.getUploadServer. */
    protected abstract String getMethodsGroup();

    protected VKRequest prepareRequest(String methodName, VKParameters parameters) {
        return prepareRequest(methodName, parameters, null);
    }

    protected VKRequest prepareRequest(String methodName, VKParameters parameters, VKParser parser) {
        return new VKRequest(getMethodsGroup() + "." + methodName, parameters, parser);
    }
}
