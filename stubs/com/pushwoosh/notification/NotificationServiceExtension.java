// Stand-in for the push SDK's notification service extension (com.pushwoosh), which is not served in the
// version that this app calls. The app names its subclass in the manifest; the push service hands it each push.
package com.pushwoosh.notification;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceExtension {

    // return false to show the notification, true to prevent it
    public boolean onMessageReceived(PushMessage message) {
        return false;
    }

    // called when the notification is opened: starts the app with the push
    protected void startActivityForPushMessage(PushMessage message) {
        Context context = getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PUSH_RECEIVE_EVENT", message.toJson().toString());
        context.startActivity(intent);
    }

    protected boolean isAppOnForeground() {
        Context context = getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    protected Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
