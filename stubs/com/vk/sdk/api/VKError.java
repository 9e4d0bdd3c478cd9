// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api;

public class VKError {
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
