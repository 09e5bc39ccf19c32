/*
 * Creates the BaseProxyActivity screen named in the intent, links it to this activity, and
 * forwards onCreate, onResume, onPause, onDestroy and back to it. A screen's own view, intent and
 * string calls go through this host.
 */
package com.ralrelor.core;

import android.os.Bundle;

import com.valretro.common.activity.CommonBaseActivity;

/**
 * The manifest's host for BaseProxyActivity screens: the extra "screen" names the screen class.
 */
public class ProxyHostActivity extends CommonBaseActivity {

    static final String EXTRA_SCREEN = "screen";

    private BaseProxyActivity screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The screen class is loaded by name and built with its no-argument constructor, so
            // each screen needs one that can be reached; any reflection failure stops creation
            // with an IllegalStateException.
            screen = (BaseProxyActivity) Class.forName(getIntent().getStringExtra(EXTRA_SCREEN))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The host must be set before the screen's onCreate, because setContentView, getIntent and
        // findViewById in the screen all go through it.
        screen.activity = this;
        screen.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screen.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screen.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        screen.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the screen alone; unless the screen overrides onBackPressed, it finishes
        // this host.
        screen.onBackPressed();
    }
}
