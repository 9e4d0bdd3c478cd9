// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
    /** Name and value pairs; a null value is left out. */
    public static VKParameters from(Object... args) {
        VKParameters params = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i + 1] != null) params.put(String.valueOf(args[i]), args[i + 1]);
        }
        return params;
    }
}
