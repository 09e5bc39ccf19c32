package com.webapp.core;

/**
 * WebappView's onFinishListener: told once whether the page loaded (ok) or failed.
 */
public interface Callback {
    void callback(WebappView webappView, boolean ok);
}
