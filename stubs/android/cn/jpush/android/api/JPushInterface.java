package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the JPush SDK, which no public registry serves. It keeps the alias the app
 * registers; no push service is contacted, so no push ever arrives.
 */
public class JPushInterface {
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static String alias;

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, Object callback) {
        JPushInterface.alias = alias;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
