package com.ralrelor;

import android.content.Context;

import com.ralrelor.core.Profile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: makes the user pro, which the app itself never does. Use it with
 * {@code @Config(shadows = PaidProfile.class, instrumentedPackages = "com.ralrelor.core")}.
 */
@Implements(Profile.class)
public class PaidProfile {
    public static boolean paid;

    @Implementation
    protected static boolean isPro(Context context) {
        return paid;
    }
}
