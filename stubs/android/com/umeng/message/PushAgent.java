package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK, which no public registry serves. Enabling contacts no push
 * service.
 */
public class PushAgent {
    private static final PushAgent instance = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return instance;
    }

    public void enable() {
    }
}
