package com.ralrelor.webapp;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappSpi;

/**
 * The app's WebappSpi: release mode, the version list url from a stored setting, and
 * RalrelorPlusNative so pages reach both PlusNative's and RalrelorPlusNative's invokers.
 */
public class RalrelorWebappSpi implements WebappSpi {
    /** KeyValueUtil key of the version list url; unset means the list on the webapp host. */
    public static final String VersionUrlKey = "webapp_version_url";

    @Override
    public boolean isDev() {
        return false;
    }

    @Override
    public String getVersionPackageUrl(Context context) {
        return KeyValueUtil.getString(VersionUrlKey, "https://webapp.example/webapp/version.json");
    }

    @Override
    public PlusNative getPlusNative() {
        return new RalrelorPlusNative();
    }
}
