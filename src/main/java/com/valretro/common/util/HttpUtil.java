package com.valretro.common.util;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

/** Requests through android-async-http. */
public class HttpUtil {

    public interface HttpResponse {
        /** @param body the response text, "" when there is none (as for HEAD) */
        void onSuccess(String url, Header[] headers, String body);

        void onFailed(String message, Throwable throwable);
    }

    /**
     * A HEAD request for url. Called on a Looper thread, the answer comes on that thread; called
     * from a plain thread (no Looper), the client answers on its own worker thread.
     */
    public static void head(Context context, final String url, final HttpResponse response) {
        // Without a Looper on this thread the handler must answer on the client's pool thread.
        // A client of its own: one client shares a single HttpContext between its requests, and
        // concurrent requests then use each other's connection ("Connection has been shut down").
        new AsyncHttpClient().head(context, url, new AsyncHttpResponseHandler(Looper.myLooper() == null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                response.onSuccess(url, headers, body == null ? "" : new String(body, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                response.onFailed("HTTP " + statusCode + " " + url, error);
            }
        });
    }
}
