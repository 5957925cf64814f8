/*
 * Declares the app's Application class with an empty onCreate hook.
 */
package com.WelbeDex;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
    }
}
