/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: the result of
 * initialisation.
 */
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {

    /** The stand-in has no mediation adapters, so the map is empty. */
    public Map<String, Object> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
