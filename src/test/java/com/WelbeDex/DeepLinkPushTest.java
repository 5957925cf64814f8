/*
 * Checks how incoming intents become web view URLs. Browsable com.WelbeDex.call intents turn their
 * string extras into shop query strings. Launcher intents carry a PUSH_RECEIVE_EVENT JSON whose u
 * field holds a nested news id. Pushes are also delivered through the notification extension class
 * that the manifest meta-data names, both while the app reports itself in front and while its
 * process is cached. Each test starts its own activity through App and compares the last loaded
 * URL. The last test checks the device cookie that push registration sets.
 */
package com.WelbeDex;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.pushwoosh.notification.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkPushTest {
    static final String LIST = "https://www.arcadia-shop.example/mobile/list_titles.asp?";
    static final String NEWS = "https://www.arcadia-shop.example/mobile/index.asp?news_id=";

    /**
     * Reads extras as alternating key, value pairs, so call("artikel_id", "4711") adds one extra;
     * an odd argument count reads past the array and throws ArrayIndexOutOfBoundsException.
     */
    static Intent call(String... extras) {
        Intent intent = new Intent("com.WelbeDex.call").addCategory(Intent.CATEGORY_BROWSABLE);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * The payload goes under the same PUSH_RECEIVE_EVENT extra that startActivityForPushMessage
     * fills, as one JSON string.
     */
    static Intent push(String json) {
        return App.launcher().putExtra("PUSH_RECEIVE_EVENT", json);
    }

    /** The push service's part: the extension that the manifest names, as it would create it. */
    static neuepush extension() throws Exception {
        ApplicationInfo app = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo("com.WelbeDex", PackageManager.GET_META_DATA);
        String name = app.metaData.getString("com.pushwoosh.notification_service_extension");
        // The class is loaded by the name in the meta-data, so the manifest entry itself is
        // tested; the cast fails if that class is not neuepush.
        return (neuepush) Class.forName(name).getConstructor().newInstance();
    }

    static PushMessage message(String u) {
        Bundle data = new Bundle();
        data.putString("u", u);
        // toJson later turns this bundle into {"u": ...}, the same outer shape that push() builds
        // by hand.
        return new PushMessage(data);
    }

    @Test
    public void deepLinkAtLaunchLoadsSearchWithClickIds() throws Exception {
        Intent intent = call("suchstring", "rote Schuhe", "gclid", "g1", "fbclid", "f2");
        WelbeDexActivity activity = App.launch(intent);
        // The space in rote Schuhe is expected as +, and the click ids follow the search term in
        // the order they were put in.
        assertEquals(LIST + "suchstring=rote+Schuhe&gclid=g1&fbclid=f2", App.loaded(activity));
        // The consumed extras must be gone from the activity's intent after handling.
        assertFalse(activity.getIntent().hasExtra("suchstring"));
    }

    @Test
    public void deepLinkAsNewIntentReachesRunningActivity() throws Exception {
        ActivityController<?> controller = App.start(App.launcher());
        WelbeDexActivity activity = (WelbeDexActivity) controller.get();

        // newIntent delivers to the activity that is already running, so the same web view is
        // checked after each deep link.
        controller.newIntent(call("artikel_id", "4711"));
        assertEquals(LIST + "artikel_id=4711", App.loaded(activity));

        controller.newIntent(call("aktion_nav", "frage_antworten", "kommt_von_artikel_id", "12", "antwort_auf", "3"));
        // The question-and-answer link goes to index.asp, not to list_titles.asp like the product
        // links.
        assertEquals("https://www.arcadia-shop.example/mobile/index.asp?aktion_nav=frage_antworten"
                + "&kommt_von_artikel_id=12&antwort_auf=3", App.loaded(activity));

        controller.newIntent(call("produktfamilie_id", "8", "typ", "neu"));
        assertEquals(LIST + "produktfamilie_id=8&typ=neu", App.loaded(activity));
        assertFalse(activity.getIntent().hasExtra("typ"));
    }

    @Test
    public void incompleteDeepLinksAreNotHandled() throws Exception {
        // An empty gclid is expected to be left out instead of appearing as gclid= in the URL.
        assertEquals(LIST + "artikel_id=5", App.loaded(App.launch(call("artikel_id", "5", "gclid", ""))));
        // Here aktion_nav is antworten and antwort_auf is empty, and home is expected.
        assertEquals(App.HOME, App.loaded(App.launch(
                call("aktion_nav", "antworten", "kommt_von_artikel_id", "12", "antwort_auf", ""))));
        // All three fields are filled, but aktion_nav is fragen rather than frage_antworten, so
        // home is still expected.
        assertEquals(App.HOME, App.loaded(App.launch(
                call("aktion_nav", "fragen", "kommt_von_artikel_id", "12", "antwort_auf", "3"))));
    }

    @Test
    public void openedPushLoadsNewsAtLaunchAndAsNewIntent() throws Exception {
        // The payload is encoded twice: u is itself a JSON string that unescapes to
        // {"news_id":17}, which gives index.asp?news_id=17.
        ActivityController<?> controller = App.start(push("{\"u\":\"{\\\"news_id\\\":17}\"}"));
        WelbeDexActivity activity = (WelbeDexActivity) controller.get();
        assertEquals(NEWS + "17", App.loaded(activity));

        controller.newIntent(push("{\"u\":\"{\\\"news_id\\\":18}\"}"));
        assertEquals(NEWS + "18", App.loaded(activity));
    }

    @Test
    public void malformedPushFallsBackHome() throws Exception {
        // u is not valid JSON, so the activity is expected to load the home page rather than fail.
        assertEquals(App.HOME, App.loaded(App.launch(push("{\"u\":\"kein json\"}"))));
    }

    @Test
    public void pushInFrontReachesTheWebView() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        // false tells the push service to still show the notification, while the page change is
        // delivered separately.
        assertFalse(extension().onMessageReceived(message("{\"news_id\":21}")));
        // The URL change arrives through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWS + "21", App.loaded(activity));
    }

    @Test
    public void pushInBackgroundLeavesThePage() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        // Replaces the process list with one entry for the app at IMPORTANCE_CACHED, so
        // isAppOnForeground finds the app and returns false.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.WelbeDex", 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
        assertFalse(extension().onMessageReceived(message("{\"news_id\":23}")));
        shadowOf(Looper.getMainLooper()).idle();
        // With the app in the background, the web view keeps the home page.
        assertEquals(App.HOME, App.loaded(activity));
    }

    @Test
    public void openedNotificationStartsTheAppAtTheNews() throws Exception {
        App.launch(App.launcher());
        // The message becomes {"u":"{\"news_id\":22}"} under PUSH_RECEIVE_EVENT on a launcher
        // intent. The recorded intent is then launched as a new activity.
        extension().startActivityForPushMessage(message("{\"news_id\":22}"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.hasExtra("PUSH_RECEIVE_EVENT"));
        assertEquals(NEWS + "22", App.loaded(App.launch(started)));
    }

    @Test
    public void registrationSetsTheDeviceCookie() throws Exception {
        App.launch(App.launcher());
        String cookie = CookieManager.getInstance().getCookie("https://www.arcadia-shop.example");
        // Registration answers at once, so the cookie exists right after launch. The cookie is
        // passed as the failure message so that a mismatch shows its value.
        assertTrue(cookie, cookie.matches("go_android_apid=AV2:.+"));
    }
}
