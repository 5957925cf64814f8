/*
 * Checks what the user sees on start. A progress dialog with a German title and message shows
 * while the home page loads. If ConnectivityManager reports no active network, a toast appears and
 * only about:blank loads. The dialog and the activity title then follow the WebChromeClient
 * callbacks.
 */
package com.WelbeDex;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentShowsProgressAndLoadsHome() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        ProgressDialog progress = activity.webView.progress;
        assertTrue(progress.isShowing());
        assertEquals("Lade Daten...", shadowOf(progress).getMessage().toString());
        assertEquals("Bitte warten", shadowOf(progress).getTitle().toString());
        assertEquals(App.HOME, App.loaded(activity));
        // Only prints the URL to the test output; it asserts nothing.
        System.out.println("loaded: " + App.loaded(activity));
    }

    @Test
    public void withoutNetworkToastsAndLoadsOnlyBlank() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline. It is set before launch so the activity sees no
        // network while it starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelbeDexActivity activity = App.launch(App.launcher());
        assertEquals("Keine Internetverbindung vorhanden!", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", App.loaded(activity));
    }

    @Test
    public void progressAndTitleFollowThePage() throws Exception {
        WelbeDexActivity activity = App.launch(App.launcher());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        chrome.onProgressChanged(activity.webView, 40);
        // At 40 percent the message switches to an English progress text in place of the German
        // start message.
        assertEquals("Loading... (40%)", shadowOf(activity.webView.progress).getMessage().toString());
        assertTrue(activity.webView.progress.isShowing());
        chrome.onProgressChanged(activity.webView, 100);
        // Reaching 100 dismisses the dialog.
        assertFalse(activity.webView.progress.isShowing());
        chrome.onReceivedTitle(activity.webView, "Neuheiten");
        // The page title becomes the activity title.
        assertEquals("Neuheiten", activity.getTitle().toString());
    }
}
