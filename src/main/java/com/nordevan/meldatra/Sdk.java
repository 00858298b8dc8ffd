/*
 * Holds a static reference to an Activity. getContext returns null until initContext is called, as
 * MainActivity.onCreate does, and afterwards returns the latest activity passed in.
 */
package com.nordevan.meldatra;

import android.app.Activity;

public class Sdk {

    private static Activity activity;
    private static Sdk sdk = new Sdk();

    public static Sdk getInstance() {
        return sdk;
    }

    public static void initContext(Activity activity) {
        Sdk.activity = activity;
    }

    public static Activity getContext() {
        return activity;
    }

}
