package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the form-post client's request, which no registry serves, handing the real work to
 * OkHttp: PostRequestBuilder collects the form fields, getAsString(listener) sends the POST
 * asynchronously with the client given to AndroidNetworking.initialize and answers on the main
 * thread.
 */
public class ANRequest {
    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(0, String.valueOf(e))));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                int code = response.code();
                response.close();
                main.post(() -> {
                    if (code >= 200 && code < 300) {
                        listener.onResponse(body);
                    } else {
                        listener.onError(new ANError(code, body));
                    }
                });
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        /** A single request at a time goes out here, so the priority changes nothing. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).post(form.build()).build());
        }
    }
}
