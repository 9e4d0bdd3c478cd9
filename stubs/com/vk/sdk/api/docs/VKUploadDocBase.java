// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api.docs;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Uploads a document: asks for an upload address, posts the file there, then saves it. */
public abstract class VKUploadDocBase extends VKRequest {
    private final File file;

    public VKUploadDocBase(File doc) {
        super("docs.save", null, null);
        file = doc;
    }

    /** The request that answers with the upload_url. */
    protected abstract VKRequest getServerRequest();

    @Override
    public VKResponse execute() throws Failure {
        String uploadUrl = getServerRequest().execute().json.optJSONObject("response").optString("upload_url");
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
                .build();
        String uploaded = readJson(post(uploadUrl, body)).optString("file");
        return new VKRequest(methodName, VKParameters.from("file", uploaded), null).execute();
    }
}
