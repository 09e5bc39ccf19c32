package com.ralrelor.core;

import android.content.Context;

/**
 * The user's purchase state.
 */
public class Profile {

    /**
     * Whether the user bought pro. No purchase flow exists, so nobody is pro: this answers unpaid.
     */
    public static boolean isPro(Context context) {
        return false;
    }
}
