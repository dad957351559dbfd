package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the form-post client's entry point, which no registry serves: initialize(context,
 * client) keeps the OkHttp client that every request is sent with, post(url) starts a form POST.
 */
public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
