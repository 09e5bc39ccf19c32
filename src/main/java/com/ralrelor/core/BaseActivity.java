package com.ralrelor.core;

import com.valretro.common.activity.CommonBaseActivity;

/**
 * The app's own activities extend this.
 */
public class BaseActivity extends CommonBaseActivity {
}
