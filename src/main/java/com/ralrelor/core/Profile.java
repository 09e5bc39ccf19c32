package com.ralrelor.core;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;

/**
 * The user's purchase state.
 */
public class Profile {

    /**
     * Whether the user bought pro (stored key "pro"). No purchase flow exists and no main code
     * writes the key, so this answers false; only a test may store true.
     */
    public static boolean isPro(Context context) {
        return KeyValueUtil.getBoolean("pro", false);
    }
}
