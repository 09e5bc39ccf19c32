package com.webapp.core;

/**
 * Hears a WebappView handed out by WebappViewPool.
 */
public interface OnWebappViewListener {

    /** The view starts loading its webapp. */
    void onLoad(WebappView webappView);

    /** The view is ready (ok) or failed to load. */
    void onFinish(WebappView webappView, boolean ok);
}
