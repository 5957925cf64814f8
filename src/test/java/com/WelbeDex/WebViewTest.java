/*
 * Drives the web view's clients in a launched activity. It covers which links stay in the view and
 * which go to other apps, the fallback when no app can take a link, and the return to the shop
 * after a Facebook popup closes. It also covers full-screen video, the back key, JavaScript
 * dialogs, the Android bridge and geolocation prompts. The last test checks how the lifecycle
 * holds back pages pushed through neuepush.updateLiveData. Each test launches its own activity and
 * calls the callbacks on the clients from the web view's Robolectric shadow directly, without
 * loading real pages.
 */
package com.WelbeDex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    static final String PAGE = "https://www.arcadia-shop.example/mobile/artikel.asp?id=1";

    @Test
    public void linksStayOrGoToTheirApps() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the web view keeps the URL; shop pages over https and http both stay, as
        // does the Facebook close-popup page.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, PAGE));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://www.arcadia-shop.example/"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.facebook.com/plugins/close_popup.php"));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Instagram links go to the Instagram app through the package set on the intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.instagram.com/arcadia"));
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());

        // mailto links leave the web view as ACTION_VIEW with the address unchanged.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:info@arcadia-shop.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@arcadia-shop.example", mail.getDataString());
    }

    @Test
    public void linksWithoutAnAppStayOrFallBack() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        // With checkActivities(true), starting an activity that nothing resolves throws, which
        // stands for no app being installed for the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // With no app for wa.me, the link stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://wa.me/4912345"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fwww.arcadia-shop.example%2Fscan;end"));
        assertEquals("https://www.arcadia-shop.example/scan", App.loaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closedFacebookPopupReturnsToShop() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Three pages finish in order: a shop page, a blank page, then the Facebook close-popup
        // URL with a query.
        client.onPageFinished(activity.webView, PAGE);
        client.onPageFinished(activity.webView, "about:blank");
        client.onPageFinished(activity.webView, "https://www.facebook.com/plugins/close_popup.php?version=1");
        // Closing the popup loads the android_v6 index page. last_known_url still holds the shop
        // page, so neither about:blank nor the Facebook URL replaced it.
        assertEquals("https://www.arcadia-shop.example/android_v6/index.asp", App.loaded(activity));
        assertEquals(PAGE, activity.webView.last_known_url);
    }

    @Test
    public void fullscreenVideoShowsAndHides() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        HTML5WebView web = activity.webView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        // Showing the custom view hides the web view with GONE.
        chrome.onShowCustomView(video, () -> { });
        assertTrue(web.inCustomView());
        assertTrue(video.isShown());
        assertEquals(View.GONE, web.getVisibility());

        // hideCustomView reverses this and also hides the fullscreen container.
        web.hideCustomView();
        assertFalse(web.inCustomView());
        assertFalse(video.isShown());
        assertTrue(web.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_custom_content).getVisibility());
        // While a video buffers, the chrome client supplies a ProgressBar.
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
    }

    @Test
    public void backKeyGoesBackInHistory() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        // Two history entries give the web view one page to go back to.
        shadowOf(activity.webView).pushEntryToHistory(App.HOME);
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press goes back one page and consumes the key.
        assertTrue(activity.webView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        // With no history left, the second press returns false and goBack is not called again, so
        // the key is left to the activity.
        assertFalse(activity.webView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void pageDialogsConfirmOrCancel() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        // The receiver does nothing; the outcome is read through getResult and the shadow instead.
        JsResult alertResult = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(activity.webView, PAGE, "Gespeichert", alertResult));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Arcadia Alert", shadowOf(alert).getTitle().toString());
        assertEquals("Gespeichert", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click is handled through the main looper, so the looper is idled
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alertResult.getResult());

        JsResult confirmResult = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(activity.webView, PAGE, "Löschen?", confirmResult));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Arcadia Confirm", shadowOf(confirm).getTitle().toString());
        // The negative button must cancel the confirm dialog's result.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirmResult).wasCancelled());
    }

    @Test
    public void pageBridgeShowsToast() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        // Page scripts reach the app through an object registered under the JavaScript name
        // Android.
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("Android");
        Method showToast = bridge.getClass().getMethod("showToast", String.class);
        // Only methods annotated with @JavascriptInterface are exposed to page scripts on current
        // Android versions, so the annotation is required.
        assertTrue(showToast.isAnnotationPresent(JavascriptInterface.class));
        showToast.invoke(bridge, "In den Warenkorb gelegt");
        assertEquals("In den Warenkorb gelegt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationPromptIsGrantedToTheShopOnly() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        List<Object> granted = new ArrayList<>();
        // Each call appends origin, allow and retain, so the two prompts give six entries in call
        // order.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain));
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, callback);
        // This origin only begins with the shop host string, and it is expected to be refused.
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.arcadia-shop.example.other.example/", callback);
        // The shop origin gets allow true and retain false; the other origin gets false and false.
        assertEquals(Arrays.asList(PAGE, true, false, "https://www.arcadia-shop.example.other.example/", false, false), granted);
    }

    @Test
    public void lifecycleGatesPushedPages() throws Exception {
        ActivityController<?> controller = App.start(App.launcher());
        WelbeDexActivity activity = (WelbeDexActivity) controller.get();
        // Pause and stop drop the activity to the CREATED state.
        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        neuepush.updateLiveData(PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The page pushed while stopped is not loaded even after idling, so home stays.
        assertEquals(App.HOME, App.loaded(activity));

        // After restart and resume, the held page is delivered and loaded without a second push.
        controller.restart().resume();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(PAGE, App.loaded(activity));
    }
}
