/*
 * Launches the app as the system would: the intent is resolved against the manifest, and the
 * matching activity is built and driven to resumed through Robolectric. Tests pass launcher() or a
 * hand-built intent to start() or launch(), then read the last URL the web view loaded with
 * loaded().
 */
package com.WelbeDex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would: the intent resolved against the manifest. */
class App {
    static final String HOME = "https://www.arcadia-shop.example/mobile/";

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.WelbeDex");
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static WelbeDexActivity launch(Intent intent) throws Exception {
        // The cast throws ClassCastException if the intent resolves to any activity other than
        // WelbeDexActivity.
        return (WelbeDexActivity) start(intent).get();
    }

    static String loaded(WelbeDexActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }
}
