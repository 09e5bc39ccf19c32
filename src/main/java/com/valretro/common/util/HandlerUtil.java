package com.valretro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

    private static Handler handler;

    public interface Handle {
        void updateUI(Object... args);
    }

    /** Sets up the main-thread handler; calling it again does nothing. */
    public static synchronized void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /** Posts handle.updateUI(args) to the main thread; callable from any thread. */
    public static void updateUI(Context context, final Handle handle, final Object... args) {
        init();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handle.updateUI(args);
            }
        });
    }
}
