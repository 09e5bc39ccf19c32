package com.ralrelor.webapp;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappSpi;

/**
 * The app's WebappSpi: release mode, the version list on the webapp host that a stored setting
 * names, and RalrelorPlusNative so pages reach both PlusNative's and RalrelorPlusNative's invokers.
 */
public class RalrelorWebappSpi implements WebappSpi {
    /** KeyValueUtil key of the webapp host's base url, serving the version list and the modules. */
    public static final String WebappHostKey = "webapp_host";

    public static String getWebappHost() {
        return KeyValueUtil.getString(WebappHostKey, "https://webapp.example");
    }

    @Override
    public boolean isDev() {
        return false;
    }

    @Override
    public String getVersionPackageUrl(Context context) {
        return getWebappHost() + "/webapp/version.json";
    }

    @Override
    public PlusNative getPlusNative() {
        return new RalrelorPlusNative();
    }
}
