/*
 * Runs a listener's work on a new thread and delivers its result on the activity's main thread.
 * execute builds a CommonTask, starts it and returns it. The thread calls doInBackground and then
 * posts onPostExecute through runOnUiThread.
 */
package com.valretro.common.util;

import android.app.Activity;

public class TaskUtil {

    public interface TaskListener {
        /** Runs off the main thread; its result goes to onPostExecute. */
        Object doInBackground(CommonTask task);

        /** Runs on the main thread. */
        void onPostExecute(Object result);
    }

    /** One background run of a TaskListener. */
    public static class CommonTask extends Thread {
        private final Activity activity;
        private final TaskListener listener;

        CommonTask(Activity activity, TaskListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            // If doInBackground throws, the thread ends here and onPostExecute is never posted.
            final Object result = listener.doInBackground(this);
            // result is final so the posted Runnable can carry it to the main thread after this
            // thread's run has returned.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPostExecute(result);
                }
            });
        }
    }

    public static CommonTask execute(Activity activity, TaskListener listener) {
        CommonTask task = new CommonTask(activity, listener);
        task.start();
        return task;
    }
}
