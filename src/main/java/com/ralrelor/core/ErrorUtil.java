package com.ralrelor.core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ErrorUtil {

    /**
     * Logs the error and tells the user briefly. Call on the main thread.
     */
    public static void reportError(Context context, Throwable e) {
        Log.e("ErrorUtil", String.valueOf(e.getMessage()), e);
        Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
