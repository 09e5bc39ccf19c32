package com.ralrelor.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.juicer.core.ViewModel;

/**
 * A screen that is not an Activity: ProxyHostActivity creates it from the intent that
 * {@link #createIntent} builds, hands it itself and forwards its life cycle and back to it.
 */
public abstract class BaseProxyActivity {

    /** The host, set by ProxyHostActivity before onCreate. */
    CommonBaseActivity activity;

    /**
     * An intent that opens the screen class in ProxyHostActivity.
     */
    public static Intent createIntent(Context context, Class<? extends BaseProxyActivity> screen) {
        Intent intent = new Intent(context, ProxyHostActivity.class);
        intent.putExtra(ProxyHostActivity.EXTRA_SCREEN, screen.getName());
        return intent;
    }

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    /**
     * Back finishes the host unless a screen overrides it.
     */
    protected void onBackPressed() {
        activity.finish();
    }

    /**
     * Shows the layout in the host; its click: tags call this screen's public methods.
     */
    public void setContentView(int layout) {
        ViewModel vm = new ViewModel(activity, layout);
        vm.setClickModel(this);
        activity.setContentView(vm.getRootView());
    }

    public <T extends View> T getView(int id, Class<T> clazz) {
        return clazz.cast(activity.findViewById(id));
    }

    public <T extends View> T findViewById(int id) {
        return activity.findViewById(id);
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    public Context getContext() {
        return activity;
    }

    public CommonBaseActivity getActivity() {
        return activity;
    }
}
