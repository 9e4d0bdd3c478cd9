// Stand-in for the VK SDK (com.vk.sdk): sign-in and the VK API. A login result records a token;
// requests go over HTTP to VKSdk.apiUrl, a setting with VK's address as its default.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    public static final String API_VERSION = "5.92";
    private static final OkHttpClient client = new OkHttpClient();

    public final String methodName;
    private final VKParameters parameters;
    private final VKParser parser;
    private volatile Call call;
    private volatile boolean canceled;

    public VKRequest(String methodName, VKParameters parameters, VKParser parser) {
        this.methodName = methodName;
        this.parameters = parameters == null ? new VKParameters() : parameters;
        this.parser = parser;
    }

    /** Runs the request on this thread and hands the answer, or the error, to the listener. */
    public void executeSyncWithListener(VKRequestListener listener) {
        VKResponse response;
        try {
            response = execute();
        } catch (Failure failure) {
            listener.onError(failure.error);
            return;
        }
        listener.onComplete(response);
    }

    public void cancel() {
        canceled = true;
        Call current = call;
        if (current != null) current.cancel();
    }

    public VKResponse execute() throws Failure {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) form.add(VKAccessToken.ACCESS_TOKEN, token.accessToken);
        form.add("v", API_VERSION);
        String text = post(VKSdk.apiUrl + "/method/" + methodName, form.build());
        JSONObject json = readJson(text);
        return new VKResponse(json, text, parser == null ? null : parser.createModel(json));
    }

    /** Posts the body and gives the answer's text; VK's "error" answer becomes a Failure. */
    protected String post(String url, RequestBody body) throws Failure {
        if (canceled) throw new Failure(VKError.VK_CANCELED, "Canceled");
        Call current = client.newCall(new Request.Builder().url(url).post(body).build());
        call = current;
        try (okhttp3.Response response = current.execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            JSONObject error = readJson(text).optJSONObject("error");
            if (error != null) throw new Failure(error.optInt("error_code"), error.optString("error_msg"));
            return text;
        } catch (IOException e) {
            throw new Failure(VKError.VK_REQUEST_HTTP_FAILED, e.getMessage());
        } finally {
            call = null;
        }
    }

    protected static JSONObject readJson(String text) throws Failure {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Failure(VKError.VK_REQUEST_HTTP_FAILED, e.getMessage());
        }
    }

    public static class Failure extends Exception {
        final VKError error;

        Failure(int code, String message) {
            super(message);
            error = new VKError(code, message);
        }
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
