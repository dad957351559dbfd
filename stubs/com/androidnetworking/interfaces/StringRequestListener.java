package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for the form-post client's string listener: onResponse(body) on an HTTP success,
 * onError(error) otherwise, both on the main thread.
 */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
