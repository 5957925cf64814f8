/*
 * Receives Pushwoosh messages and turns their news_id into a site URL for the activity. A static
 * MutableLiveData, set when the activity constructs an instance, is shared with the instances the
 * library creates through the no-argument constructor. Both foreground arrivals and notification
 * opens go through handlePush, which posts the URL for WelbeDexActivity's observer to load.
 */
package com.WelbeDex;

import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class neuepush extends NotificationServiceExtension {
    
    private static MutableLiveData<String> myLiveData;

    public neuepush() {}

    public neuepush(MutableLiveData<String> liveData) {
        neuepush.myLiveData = liveData;
    }

    /**
     * Does nothing until an activity has supplied the LiveData. postValue may be called from any
     * thread, and only the last of several quick posts is delivered.
     */
    public static void updateLiveData(String message) {
        if (myLiveData != null) {
            myLiveData.postValue(message); 
        }
    }

    @Override
    public boolean onMessageReceived(PushMessage message) {
        System.out.println("KESTREL ALARM onMessageReceived: ");

        // In the foreground, the payload is parsed on the main looper. Both branches return false,
        // so the library still shows the notification.
        if (isAppOnForeground())
        {
            Handler mainHandler = new Handler( getApplicationContext().getMainLooper());
            mainHandler.post(
                () -> handlePush(message));
            return false;
        }
        // return false to show notification, true to prevent it
        return false;
    }

    //Called on notification open
    @Override
    protected void startActivityForPushMessage(PushMessage message) {
        // Runs the default launch first, then posts the news URL.
        super.startActivityForPushMessage(message);
        handlePush(message);
    }

    private void handlePush(PushMessage message) 
    {
        try
        {
            JSONObject notification = new JSONObject(message.toJson().toString());

            // u holds nested JSON; a missing u or news_id ends in the catch, and nothing is
            // posted.
            JSONObject extras_andy = new JSONObject(notification.getString("u"));
            int extras_andy_newsid_int = extras_andy.getInt("news_id");
            
            updateLiveData("https://www.arcadia-shop.example/mobile/index.asp?news_id=" + String.valueOf(extras_andy_newsid_int));

        }
        catch (JSONException e){
            System.out.println("KESTREL ALARM loaded JSONException");
        }
    }
}
