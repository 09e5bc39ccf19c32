package com.ralrelor.webapp;

import com.valretro.common.activity.CommonBaseActivity;
import com.webapp.activity.WebappActivity;

/**
 * Entry paths of the web app modules on the webapp host; the part after '#' selects the route.
 */
public class Webapp {
    public static final String Module_Live_Url = "/webapp/ralrelor/index.html#/live";
    public static final String Module_Video_Url = "/webapp/ralrelor/index.html#/video";
    public static final String Module_More_Url = "/webapp/ralrelor/index.html#/more";
    public static final String Module_Game_Url = "/webapp/ralrelor/index.html#/game";

    /** The module's url on the webapp host that the stored setting names. */
    public static String moduleUrl(String module) {
        return RalrelorWebappSpi.getWebappHost() + module;
    }

    public static void open(CommonBaseActivity activity, String url) {
        // isScreen is false, so no FLAG_ACTIVITY_NEW_TASK is set and the caller's task is used.
        WebappActivity.openUrl(activity, url, false);
    }
}
