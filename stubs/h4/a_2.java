package h4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the minified form-post client that no registry serves, handing the real work to
 * OkHttp: a(context, client) keeps the client, b(url) starts a form POST, s(key, value) adds a
 * field, u(priority) sets the priority, t() builds it and o(listener) sends it asynchronously,
 * answering on the main thread.
 */
public class a_2 {
    private static OkHttpClient client = new OkHttpClient();
    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();
    private j4.e_2 priority = j4.e_2.LOW;

    private a_2(String url) {
        this.url = url;
    }

    public static void a(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static a_2 b(String url) {
        return new a_2(url);
    }

    public a_2 s(String key, String value) {
        form.add(key, value == null ? "" : value);
        return this;
    }

    public a_2 u(j4.e_2 priority) {
        this.priority = priority;
        return this;
    }

    public a_2 t() {
        return this;
    }

    public void o(m4.e_2 listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.a(new l4.a_2(0, String.valueOf(e))));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                int code = response.code();
                response.close();
                main.post(() -> {
                    if (code >= 200 && code < 300) {
                        listener.b(body);
                    } else {
                        listener.a(new l4.a_2(code, body));
                    }
                });
            }
        });
    }
}
